/*
 * Implements a single-line text input item that shows its value inline. Numeric fields are edited
 * in place, one digit or backspace per key press; other fields open a full-screen TextBox. Masked
 * fields keep the real text in rawText while the shown value is a row of stars, and getString and
 * the editor use the real text. Opening the editor remembers the screen to return to, and both
 * Done and Cancel go back there. While focused and editable, a blinking cursor glyph is drawn
 * after the text, toggled by hasAnimation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class InputField extends TextItem implements CommandListener {
   public static Command okCommand = new Command(Strings.get(242), Command.ITEM, 2);
   private int maxSize;
   private int constraints;
   /**
    * Char code 124 ('|') is the default for maskChar, which is the glyph paintContent draws as the
    * cursor.
    */
   private char defaultMaskChar = 124;
   public char maskChar;
   public boolean cursorVisible;
   private long lastBlinkTime;
   /**
    * The text size measured by the last layout, before it is padded to the minimums; paintContent
    * places the cursor from these.
    */
   private int savedWidth;
   private int savedHeight;
   public String title;
   private String rawText;
   private boolean masked;
   private boolean numeric;
   public char separator;
   private TextBox textBox;
   public boolean blinkEnabled;
   public boolean readOnly;
   private boolean enabled;

   public InputField(String msg, String text, int maxSize, int constraints) {
      this(msg, text, maxSize, constraints, null);
   }

   public InputField(String msg, String initial, int maxSize, int constraints, ChangeListener l) {
      super(msg, initial, 3, l);
      this.maskChar = this.defaultMaskChar;
      this.separator = 59;
      this.blinkEnabled = true;
      this.enabled = true;
      this.constraints = constraints;
      this.maxSize = maxSize;
      if (msg != null) {
         this.title = msg;
      } else {
         this.title = "Input";
      }

      // PASSWORD selects masked display; the real text is kept in rawText and the shown text
      // becomes stars.
      if ((TextField.PASSWORD & constraints) == TextField.PASSWORD) {
         this.masked = true;
         // setString runs only after masked is set, so the initial text goes into rawText and the
         // field shows stars.
         this.setString(initial);
      }

      // For the standard input modes, NUMERIC (2) and PHONENUMBER (3) pass this test and get
      // in-place digit entry; ANY (0), EMAILADDR (1), URL (4) and DECIMAL (5) fail the first
      // check.
      if ((2 & constraints) == 2 && (constraints & 5) != 5) {
         this.numeric = true;
      }

      // setConstraints also derives readOnly, which the editor's commands, painting and blinking
      // depend on.
      this.setConstraints(constraints);
   }

   private void createTextBox() {
      // A masked field hands the editor the real text, not the stars.
      String initial = this.masked ? this.rawText : this.value;
      this.textBox = new TextBox(this.title, initial, this.maxSize, this.constraints);
      this.textBox.addCommand(Commands.doneCommand);
      // Read-only fields get only Done, and commandAction then leaves the value unchanged.
      if (!this.readOnly) {
         this.textBox.addCommand(Commands.cancelCommand);
      }

      this.textBox.setCommandListener(this);
   }

   public String getString() {
      if (this.masked) {
         return this.rawText == null ? "" : this.rawText;
      } else {
         return this.value == null ? "" : this.value;
      }
   }

   public void setString(String newText) {
      String displayText = newText;
      // An editor that has already been created is kept in step with the real text, before any
      // masking.
      if (this.textBox != null) {
         this.textBox.setString(newText);
      }

      if (this.masked) {
         this.rawText = newText;
         // A null text leaves displayText null; getString then reports an empty string. Example:
         // "abc" stores rawText "abc" and shows "***".
         if (newText != null) {
            int len = newText.length();
            StringBuffer stars = new StringBuffer(len);

            for(int i = 0; i < len; ++i) {
               stars.append('*');
            }

            displayText = stars.toString();
         }
      }

      this.setValue(displayText);
   }

   /**
    * For a masked field this counts the stars, which are as many as the real characters, so it
    * matches the real text length.
    */
   public int getTextLength() {
      return this.value == null ? 0 : this.value.length();
   }

   public void setInputMode(int length) {
   }

   public void setConstraints(int constraints) {
      this.constraints = constraints;
      // UNEDITABLE marks the field read-only, which also hides the cursor and Cancel.
      this.readOnly = (constraints & TextField.UNEDITABLE) == TextField.UNEDITABLE;
      if (this.textBox != null) {
         this.textBox.setConstraints(constraints);
      }

   }

   /**
    * The cursor is drawn only while focused, editable and in its visible blink phase. When
    * centered, it goes half the text width plus 2 right of the midpoint of x and y (x=0, y=100,
    * savedWidth=40 gives 72). When right-aligned, its right edge is at y. Otherwise it starts 2
    * pixels after the text, counted from width.
    */
   public void paintContent(int width, int height, int x, int y, Graphics g) {
      if (this.focused && !this.readOnly) {
         super.paintContent(width, height, x, y, g);
         if (this.cursorVisible && this.focused) {
            // With a null value the font and color are set here, so the cursor glyph still uses
            // the item's style.
            if (this.value == null) {
               g.setFont(this.font);
               g.setColor(this.color);
            }

            // When the measured text is taller than one font line, the cursor moves down to the
            // last line. Example: savedHeight 30 and font height 15 add 15.
            int yOfs = height;
            if (this.savedHeight > 0) {
               yOfs = height + (this.savedHeight - this.font.getHeight());
            }

            int cursorX;
            if (this.hCentered) {
               cursorX = x + (y - x) / 2;
               cursorX = cursorX + this.savedWidth / 2 + 2;
               g.drawChar(this.maskChar, cursorX, yOfs, Graphics.TOP | Graphics.LEFT);
            } else if (this.rightAligned) {
               g.drawChar(this.maskChar, y, yOfs, Graphics.TOP | Graphics.RIGHT);
            } else {
               cursorX = width + (this.savedWidth + 2);
               g.drawChar(this.maskChar, cursorX, yOfs, Graphics.TOP | Graphics.LEFT);
            }
         }

      } else {
         super.paintContent(width, height, x, y, g);
      }
   }

   public void layoutChildren(int maxWidth, int maxHeight) {
      super.layoutChildren(maxWidth, maxHeight);
      if (this.font == null) {
         this.font = Font.getDefaultFont();
      }

      this.savedWidth = this.layoutWidth;
      this.savedHeight = this.layoutHeight;
      if (this.layoutWidth < this.minWidth) {
         this.layoutWidth = this.minWidth;
      }

      // Below minHeight, only the laid-out height grows. When the height meets minHeight but is
      // under one font line, both it and savedHeight are raised to the font height.
      if (this.layoutHeight < this.minHeight) {
         this.layoutHeight = this.minHeight;
      } else if (this.layoutHeight < this.font.getHeight()) {
         this.layoutHeight = this.font.getHeight();
         this.savedHeight = this.layoutHeight;
      }

   }

   public String getDefaultText() {
      return "textfield";
   }

   /**
    * Style attribute 28, when present, becomes the minimum height that layoutChildren enforces.
    */
   public void applyStyle(ChangeListener l) {
      super.applyStyle(l);
      if (this.font == null) {
         this.font = Font.getDefaultFont();
      }

      Integer ckColor = l.getInteger(28);
      if (ckColor != null) {
         this.minHeight = ckColor;
      }

   }

   /**
    * Flips cursorVisible at most once per 500 ms and returns true only on a flip. Unfocused,
    * read-only or non-blinking fields return false and keep their cursor state.
    */
   public boolean hasAnimation() {
      if (!this.focused) {
         return false;
      } else {
         long time = System.currentTimeMillis();
         if (this.blinkEnabled && !this.readOnly) {
            if (time - this.lastBlinkTime > 500L) {
               this.lastBlinkTime = time;
               this.cursorVisible = !this.cursorVisible;
               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   public boolean handleKey(int keyCode, int action) {
      // Direction actions are left to navigation unless they come from the matching number key (2,
      // 8, 4 or 6), and neither soft key is consumed. Only the remaining keys may edit.
      if ((action != Canvas.UP || keyCode == Canvas.KEY_NUM2) && (action != Canvas.DOWN || keyCode == Canvas.KEY_NUM8) && (action != Canvas.LEFT || keyCode == Canvas.KEY_NUM4) && (action != Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) && keyCode != ActiveMedia.LEFT_SOFT_KEY && keyCode != ActiveMedia.RIGHT_SOFT_KEY) {
         String value = this.masked ? this.rawText : this.value;
         StringBuffer newVal;
         if (this.numeric) {
            // The limit checks the shown value's length, which equals the real text length even
            // when masked.
            int len = this.value == null ? 0 : this.value.length();
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
               if (len >= this.maxSize) {
                  return true;
               } else {
                  newVal = new StringBuffer();
                  newVal.append(value == null ? "" : value);
                  // keyCode - KEY_NUM0 turns the key into its digit; for example KEY_NUM7 appends
                  // 7.
                  newVal.append(keyCode - Canvas.KEY_NUM0);
                  this.setString(newVal.toString());
                  this.repaintBounds();
                  return true;
               }
            } else if (len > 0 && (keyCode == -8 || action == Canvas.LEFT)) {
               newVal = new StringBuffer(value.substring(0, len - 1));
               this.setString(newVal.toString());
               this.repaintBounds();
               return true;
            } else {
               return false;
            }
         } else {
            // Non-numeric fields edit only in the full-screen editor, opened by a digit, backspace
            // or FIRE.
            if ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != -8 && action != Canvas.FIRE) {
               return false;
            } else {
               this.openEditor();
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * The return screen is the layout's current screen if there is one, else the screen already
    * remembered, else the item's own screen.
    */
   private void openEditor() {
      if (this.textBox == null) {
         this.createTextBox();
      }

      if (Layout.currentScreen != null) {
         this.screen = Layout.currentScreen;
      } else if (this.screen == null) {
         this.screen = this.getScreen();
      }

      Layout.show(Layout.display, this.textBox);
   }

   /**
    * Cancel resets the TextBox to the stored text, so the next opening starts from it. Done on an
    * editable field stores the TextBox text, notifies an ActionBar parent and repaints. Every
    * path, including Done on a read-only field, returns the display to the remembered screen.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command == Commands.cancelCommand) {
         this.textBox.setString(this.masked ? this.rawText : this.value);
      } else if (!this.readOnly) {
         this.setString(this.textBox.getString());
         this.setInputMode(this.getTextLength());
         if (this.parent instanceof ActionBar) {
            ((ActionBar) this.parent).notifyItemChanged(this);
         }
         this.repaintBounds();
      }

      Layout.show(Layout.display, this.screen);
   }

   public ChangeListener replaceStyle(ChangeListener style, int state) {
      // The focused field blinks its cursor through the repaint thread.
      RepaintThread.addRepaintTarget(this);
      return super.replaceStyle(style, state);
   }
}
