import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base class of all widgets: applies a style and lays out and paints an
// optional text child, background, border and image around the content
// that the subclass provides.
public abstract class Widget {

   // Set once the style object has been copied into the layout fields.
   public boolean styleSet;
   public ActiveMedia screen;
   // Style flags (alignment, anchoring, width behaviour).
   public int styleFlags;
   public String text;
   public ChangeListener style;

   public int lastX = -9999;
   public int lastY;
   public int measuredWidth;
   public int measuredHeight;
   // True once layoutContent has produced valid measurements.
   public boolean laidOut;

   // Requested minimum height; set to 1 when a command is added.
   public int minHeight;

   // Margins, etc. (all taken from the style)
   public int borderWidth;
   public int marginLeft;
   public int marginRight;
   public int marginTop;
   public int marginBottom;
   public int imagePadding;
   public int imageGap;
   public int paddingLeft;
   public int paddingRight;
   public int paddingTop;
   public int paddingBottom;
   public boolean hCentered;
   public boolean rightAligned;
   public boolean fullWidth;
   public Painter backgroundPainter;
   public BorderPainter borderPainter;

   // position within parent
   public int offsetX;
   public int offsetY;

   // size of the content area reported by the subclass or renderer
   public int layoutWidth;
   public int layoutHeight;
   public int bgWidth;
   public int bgHeight;

   public int childOffsetX;
   public int childOffsetY;
   // True when the text child is laid out beside the content instead of above it.
   private boolean childInline;
   public int lastWidth;
   public int lastHeight;

   public TextItem child;
   public Widget parent;

   // Style used instead of the one passed to replaceStyle.
   public ChangeListener overrideStyle;
   // Style given to the text child.
   public ChangeListener defaultStyle = Layout.defaultStyle;
   public int spacing, spacingX, spacingY, minWidth;

   // The command belonging to this widget, fired by handleKey.
   public Command command;

   public ActionListener listener;
   // Commands added to the screen while this widget is attached.
   public RepaintQueue commands;

   public int yOffset;
   // Optional renderer that replaces layoutChildren and paintContent.
   public FormItem renderer;

   public boolean replacingStyle;

   // Set while the widget is attached to its screen.
   public boolean attached;

   // A hidden widget is measured with zero size and not painted.
   public boolean hidden;

   // Set while the widget holds the focus of its ActionBar.
   public boolean focused;

   // saved minHeight, while hidden
   private int savedMinHeight;

   // Saved height of this widget before hiding.
   private int savedHeight;

   private String imagePath;
   private int imageWidth;
   private int imageHeight;
   private Image image;

   public Widget() {
      this(null, 0, 0, null);
   }

   public Widget(ChangeListener newStyle) {
      this(null, 0, 0, newStyle);
   }

   /**
    * Fields are set directly here; layout fields stay unset until applyStyle runs during the first
    * layoutContent.
    */
   public Widget(String label, int flags, int minHeight, ChangeListener newStyle) {
      this.style = newStyle;
      this.styleFlags = flags;
      this.minHeight = minHeight;
      if (label != null && label.length() != 0)
         setText(label);
      // With a style, styleSet stays false so the next layoutContent copies the style into the
      // layout fields.
      if (newStyle == null) {
         this.styleFlags = flags;
      }
      else {
         this.style = newStyle;
         styleSet = false;
      }
   }

   // Text used when the widget has no style object of its own.
   public abstract String getDefaultText();

   /**
    * Creates the text child on first use and reuses it afterwards. A widget that was already
    * measured is marked stale and repainted.
    */
   public void setText(String label) {
      if (this.child == null) {
         this.child = new TextItem(null, label, defaultStyle);
         this.child.parent = this;
      }
      else {
         this.child.setValue(label);
      }
      // laidOut true means the measurements are current. Clearing it forces layoutContent on
      // the next measure or paint.
      if (laidOut) {
         laidOut = false;
         relayout();
      }
   }

   public int getStyle() {
      return styleFlags;
   }

   /**
    * Only a changed value invalidates the layout, so setting the same flags again repaints
    * nothing.
    */
   public void setStyle(int newStyle) {
      if (newStyle != styleFlags) {
         styleFlags = newStyle;
         if (laidOut) {
            laidOut = false;
            relayout();
         }
      }
   }

   public int getMinHeight() {
      return this.minHeight;
   }

   public void setMinHeight(int minHeight) {
      this.minHeight = minHeight;
   }

   public ChangeListener getStyleObject() {
      return this.style;
   }

   // Apply all style fields to this widget.
   public void applyStyle(ChangeListener newStyle) {
      // Any style change makes the current measurements stale.
      this.laidOut = false;   // forces a new layout
      this.styleSet = true;
      this.style = newStyle;

      this.styleFlags = newStyle.styleFlags;
      // Bits 1 and 2 both set means centred. Bit 2 alone means right aligned. Neither means left
      // aligned.
      if ((this.styleFlags & 3) == 3) {
         this.hCentered = true;
         this.rightAligned = false;
      }
      else {
         this.hCentered = false;
         if ((this.styleFlags & 2) == 2) {
            this.rightAligned = true;
         } else
            this.rightAligned = false;
      }

      // Flag 0x800 makes layoutContent stretch measuredWidth to the full available width.
      if ((this.styleFlags & 0x800) == 0x800) {
         this.fullWidth = true;
      }
      else {
         this.fullWidth = false;
      }

      this.backgroundPainter = newStyle.backgroundPainter;
      this.borderPainter = newStyle.borderPainter;

      // The border painter's width wins over the background painter's. With neither painter the
      // border takes no space.
      if (this.borderPainter != null) {
          this.borderWidth = this.borderPainter.width;
      }
      else if (this.backgroundPainter != null) {
          this.borderWidth = this.backgroundPainter.width;
      }
      else {
          this.borderWidth = 0;
      }

      this.marginLeft = newStyle.leftMargin;
      this.marginRight = newStyle.rightMargin;
      this.marginTop = newStyle.topMargin;
      this.marginBottom = newStyle.bottomMargin;
      this.imagePadding = newStyle.imagePadding;
      this.imageGap = newStyle.imageGap;
      this.paddingLeft = newStyle.paddingLeft;
      this.paddingTop = newStyle.paddingTop;
      this.paddingRight = newStyle.paddingRight;
      this.paddingBottom = newStyle.paddingBottom;

      // The image is reloaded only when the path changes, so applying the same style again keeps
      // the loaded image.
      String nextPath = newStyle.getString(190);
      if (nextPath != null) {
          if (!nextPath.equals(this.imagePath)) {
              try {
                  this.image = Layout.loadImage(nextPath, null, true);
                  // imageWidth includes imageGap, so content starts after the image plus the gap.
                  // For example, a 16px image with gap 4 gives 20.
                  this.imageWidth = this.image.getWidth() + this.imageGap;
                  this.imageHeight = this.image.getHeight();
              }
              catch (IOException e) {
                  // On a load failure the path is cleared here but set again below, so the next
                  // style with the same path tries the load once more.
                  this.imagePath = null;
                  this.image = null;
                  this.imageWidth = 0;
                  this.imageHeight = 0;
              }
          }
      }
      else {
          this.image = null;
          this.imageWidth = 0;
          this.imageHeight = 0;
      }

      // This is stored after the load so the comparison above sees the previous path.
      this.imagePath = nextPath;
      this.defaultStyle = Layout.defaultStyle;
      if (this.child != null) {
         this.child.applyStyle(this.defaultStyle);
      }

      // Read the various attributes.

      // Override style specified?
      ChangeListener attrValue = (ChangeListener) newStyle.getAttribute(1);
      // A null attribute keeps any override style set earlier; it is never cleared here.
      if (attrValue != null) {
         this.overrideStyle = attrValue;
      }

      // Specified renderer?
      FormItem renderObj = (FormItem) newStyle.getAttribute(39);
      // A renderer of the same class is kept. A new one is used only if it accepts this widget and
      // style.
      if (renderObj != null && renderObj.acceptsItem(this, newStyle)) {
         if (this.renderer == null || this.renderer.getClass() != renderObj.getClass()) {
            try {
               // A renderer already owned by another widget is not shared; a fresh instance of its
               // class is created for this one.
               if (renderObj.owner != null) {
                  renderObj = (FormItem) renderObj.getClass().newInstance();
               }
               renderObj.owner = this;
               this.renderer = renderObj;
            } catch (Exception e) {
               // keep the current renderer
            }
         }
      }

      // Let the renderer pick up its settings from the style.
      if (this.renderer != null)
         this.renderer.setFromStyle(newStyle);
   }

   // Lays the widget out if needed and returns its measured width.
   public int measureWidth(int widthA, int widthB) {
      // Layout runs when the measurements are stale or the widget is wider than the available
      // width.
      if (!this.laidOut || this.measuredWidth > widthB)
         layoutContent(widthA, widthB);
      return this.measuredWidth;
   }

   // Lays the widget out if needed and returns its measured height.
   public int measureHeight(int width, int height) {
      // This compares measuredWidth, not measuredHeight, against the given height.
      if (!this.laidOut || this.measuredWidth > height)
         layoutContent(width, height);
      return this.measuredHeight;
   }

   public void addCommand(Command command) {
      addCommand(command, null);
   }

   // Records the command and, while attached, adds it to the screen.
   public void addCommand(Command command, ChangeListener commandStyle) {
      // The list is created lazily, so widgets without commands carry none.
      if (this.commands == null) {
         this.commands = new RepaintQueue();
      }
      // Adding a command twice is ignored, including the minHeight and screen side effects.
      if (!this.commands.contains(command)) {
         this.commands.add(command);

         // A widget holding commands needs a nonzero height.
         if (this.hidden) {
            // While hidden, the raise goes into the saved value so that showing the widget
            // restores it.
            if (this.savedMinHeight == 0)
               this.savedMinHeight = 1;
         }
         else if (this.minHeight == 0) {
            this.minHeight = 1;
         }
         // The command is forwarded only while attached; replaceStyle/onAttach handle commands
         // added earlier.
         if (this.attached) {
            ActiveMedia screen = this.getScreen();
            if (screen != null) {
               screen.addCommand(command);
            }
         }
         if (this.laidOut) {
            relayout();
         }
      }
   }

   // Redraw the entire rectangular bounds of the widget.
   public void repaintBounds() {
      repaintRegion(this.offsetX, this.offsetY, this.measuredWidth, this.measuredHeight);
      // Marks an ActionBar parent stale so it is laid out again before the next paint.
      if (parent instanceof ActionBar)
         ((ActionBar) parent).laidOut = false;
      ActiveMedia screen = getScreen();
      // Only the visible screen is repainted; repaints for other screens are dropped.
      if (screen != null && screen == Layout.currentScreen)
         screen.repaint();
   }

   // Repaints the widget including its margin, padding and border.
   public void relayout() {
      // With valid measurements, the region starts before the content origin by margin, padding
      // and border. With stale ones the whole bounds are repainted.
      if (this.laidOut)
         repaintRegion(-(this.marginLeft + this.paddingLeft + this.borderWidth),
               -(this.marginTop + this.paddingTop + this.borderWidth),
               this.measuredWidth, this.measuredHeight);
      else
         repaintBounds();
   }

   // @param x  Rectangle X coordinate (relative to this element's origin).
   // @param y  Rectangle Y coordinate.
   public void repaintRegion(int x, int y, int width, int height) {
      if (parent instanceof ActionBar)
         ((ActionBar) parent).laidOut = false;
      ActiveMedia screen = getScreen();
      // One extra row is added to the height so the bottom edge of the region is included.
      if (screen != null && screen == Layout.currentScreen)
         screen.repaint(x + getAbsoluteX(), y + getAbsoluteY(), width, height + 1);
   }

   // Marks this widget and all its ancestors for a new layout.
   public void invalidate() {
      // Ancestors must be remeasured because this widget's size may change theirs.
      for (Widget ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
         ancestor.laidOut = false;
      }
      laidOut = false;
      relayout();
   }

   /**
    * A widget's own screen wins. Otherwise the screen of the root of the parent chain is used,
    * which may be null.
    */
   public ActiveMedia getScreen() {
      if (screen != null)
         return screen;
      if (parent != null) {
         Widget runner = parent;
         while (runner.parent != null) {
            runner = runner.parent;
         }
         return runner.screen;
      }
      return null;
   }

   public void setListener(ActionListener listener) {
      this.listener = listener;
   }

   // Hands this widget to the current screen when that is a form,
   // otherwise to the widget's own screen.
   public void requestFocus() {
      ActiveMedia screen = Layout.currentScreen;
      // Focus goes to the current screen only if it is a form; otherwise the widget's own
      // screen takes it.
      if (screen == null || !(screen instanceof FormScreen)) {
         screen = getScreen();
      }
      if (screen != null) {
         screen.focus(this);
      }
   }

   // Render the item into a graphics context, given the effective left
   // position of the item (including margin).
   public void render(int dstX,
            int dstY,
            int leftX,
            int rightX,
            Graphics g) {

      if (hidden) {
         return;
      }
      int destWidth = rightX - leftX;
      // Paint lays out first when the measurements are stale or no longer fit between leftX and
      // rightX.
      if (!laidOut || destWidth < measuredWidth) {
         layoutContent(rightX - dstX, destWidth);
      }

      // Flag 0x400 here is separate from the 0x800 flag that applyStyle stores in the fullWidth
      // field.
      boolean fullWidth = (this.styleFlags & 0x400) == 0x400;

      if (this.child != null) {
         // An inline text child gets the width left after the content and gap, and the content
         // then starts to its right.
         if (this.childInline) {
            this.child.render(dstX, dstY, leftX, rightX - (this.layoutWidth + this.imageGap), g);
            dstX += this.child.measuredWidth;
            leftX += this.child.measuredWidth;
         }
         else {
            child.render(dstX, dstY, leftX, rightX, g);
            dstY += this.child.measuredHeight;
         }
      }

      // The content edges move inward by padding, border and margin. The left edge also moves past
      // the image.
      leftX += (this.paddingLeft + this.borderWidth + marginLeft) + this.imageWidth;
      rightX -= (this.paddingRight + this.borderWidth + this.marginRight);

      // Adjust start and end points to reflect the horizontal alignment.
      if (this.hCentered && destWidth > this.measuredWidth) {
         // Centring shifts by half the free space. For example, 100 available and 60 measured
         // shifts by 20.
         int anchorAdjust = (destWidth - this.measuredWidth) >> 1;
         dstX += anchorAdjust;

         if (fullWidth) {
            leftX += anchorAdjust;
            rightX -= anchorAdjust;
         }
      }
      else if (this.rightAligned && destWidth > this.measuredWidth) {
         dstX += (destWidth - this.measuredWidth);
         if (fullWidth) {
            leftX += (destWidth - this.measuredWidth);
         }
      }
      else if (fullWidth && destWidth > this.measuredWidth) {
         rightX -= (destWidth - this.measuredWidth);
      }

      // Background and border.
      int bgX = dstX + this.paddingLeft;
      int bgY = dstY + this.paddingTop;
      if (this.backgroundPainter != null) {
         this.backgroundPainter.paint(bgX, bgY + this.yOffset, this.bgWidth, this.bgHeight, g);
      }
      if (this.borderPainter != null) {
         this.borderPainter.paint(bgX, bgY + this.yOffset, this.bgWidth, this.bgHeight, g);
      }

      bgX += this.borderWidth + this.marginLeft;
      bgY += this.borderWidth + this.marginTop;
      int imageX = bgX;
      int imageY = bgY;
      int textX = bgX;
      int textY = bgY;

      // vertical anchor:
      boolean anchorVCenter = (this.styleFlags & 0x30) == 0x30;
      boolean anchorTop = !anchorVCenter && (this.styleFlags & 0x10) == 0x10;
      boolean anchorBottom = !anchorVCenter && (this.styleFlags & 0x20) == 0x20;

      // draw the image:
      if (this.image != null) {
         // When the image is shorter than the content, the image moves. Otherwise the text moves.
         // Neither moves with top anchoring.
         int imageOffset = this.imageHeight - this.layoutHeight;
         if (this.imageHeight < this.layoutHeight) {
            if (anchorBottom) {
               imageY -= imageOffset;
            }
            else if (!anchorTop) {
               imageY -= (imageOffset >> 1);  // VCENTER is default
            }
         }
         else if (!anchorTop) {
            // adjust text
            if (anchorBottom)
               textY += imageOffset;
            else
               textY += (imageOffset >> 1);
         }
         g.drawImage(this.image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
         textX += this.imageWidth;
      }

      // A renderer replaces paintContent completely.
      if (this.renderer != null) {
         this.renderer.paint(this, textX, textY, leftX, rightX, g);
      }
      else {
         paintContent(textX, textY, leftX, rightX, g);
      }
   }

   // Resolves the screen and the style before the first layout.
   public void initialize() {
      // A child takes its root's screen; a top-level widget takes the screen current at this
      // moment.
      if (this.screen == null) {
         if (this.parent != null)
            this.screen = this.getScreen();
         else
            this.screen = Layout.currentScreen;
      }

      // Without a style object, the text comes from the subclass and the style is looked up, with
      // emptyStyle as the fallback.
      if (this.style == null) {
         this.text = getDefaultText();
         ChangeListener newStyle = Layout.findStyle(this);
         if (newStyle == null)
            newStyle = Layout.emptyStyle;
         if (newStyle != null)
            applyStyle(newStyle);
      }
      else {
         this.text = this.style.defaultText;
      }

      // Set even when no style was found, so initialization is not repeated on every layout.
      this.styleSet = true;
   }

   // Measures the text child and the content and computes the widget's
   // measured size, child offsets and background size.
   public void layoutContent(int anchor, int width) {

      // A hidden widget takes no space and keeps its other layout fields unchanged.
      if (this.hidden) {
         this.measuredWidth = 0;
         this.measuredHeight = 0;
         return;
      }

      // The style is applied lazily here, so constructors do not need a screen or loaded images.
      if (this.style != null && !this.styleSet
              ||
          this.style == null) {

         if (this.style != null && !this.styleSet)
            applyStyle(this.style);
         else {
            initialize();
         }
      }

      int textWidth = 0;
      int textHeight = 0;
      if (child != null) {
         // The child is measured only when its own layout is stale.
         if (!child.laidOut) {
            child.layoutContent(anchor, width);
         }
         textWidth = this.child.measuredWidth;
         textHeight = this.child.measuredHeight;
      }

      // This is the horizontal space outside the content. It is subtracted from both the anchor
      // and the width arguments.
      int fixedSpace = this.paddingLeft + this.borderWidth + this.marginLeft + this.marginRight
                  + this.borderWidth + this.paddingRight + this.imageWidth;
      int adjWidth = anchor - fixedSpace;
      int adjHeight = width - fixedSpace;

      if (this.renderer != null) {
         this.renderer.layout(this, adjWidth, adjHeight);
         // A renderer reports its content size in its contentWidth and contentHeight fields.
         this.layoutWidth = this.renderer.contentWidth;
         this.layoutHeight = this.renderer.contentHeight;
      }
      else {
         layoutChildren(adjWidth, adjHeight);
      }

      this.childOffsetX = this.paddingLeft + this.borderWidth + this.marginLeft;
      this.childOffsetY = this.paddingTop + this.borderWidth + this.marginTop;

      // No content: the widget takes the size of its text child.
      if (this.layoutWidth == 0 && this.layoutHeight == 0) {
         this.measuredWidth = textWidth;
         this.measuredHeight = textHeight;
         this.bgHeight = 0;
         this.bgWidth = 0;
         this.laidOut = true;
         return;
      }

      this.measuredWidth = fixedSpace + this.layoutWidth;
      int height = this.layoutHeight;
      // Content height is at least the image height.
      if (this.layoutHeight < this.imageHeight) {
          height = this.imageHeight;
      }
      int fixedVSpace = this.paddingTop + this.borderWidth + this.marginTop + this.marginBottom
                  + this.borderWidth + this.paddingBottom;

      boolean anchorVCenter = (this.styleFlags & 0x30) == 0x30;
      boolean anchorBottom = !anchorVCenter && (this.styleFlags & 0x20) == 0x20;

      // Content lower than the image is moved down according to its anchor.
      if (height > this.layoutHeight) {
         if (anchorVCenter)
            this.childOffsetY = (height - this.layoutHeight) >> 1;
         else if (anchorBottom)
            this.childOffsetY = height - this.layoutHeight;
      }

      // Place the text child beside the content if it fits, else above it.
      if (this.measuredWidth + textWidth <= width) {
         this.childInline = true;
         if (child != null && ((child.styleFlags & 0x200) != 0
                 || (this.styleFlags & 0x100) == 0x100)) {
            this.childInline = false;
            height += textHeight;
            this.childOffsetY += textHeight;
         }
         if (this.childInline) {
            this.measuredWidth += textWidth;
            this.childOffsetX += textWidth;
         }

         // An inline text taller than the content makes the whole widget at least as tall as the
         // text.
         if (height + fixedVSpace < textHeight)
            height = (textHeight - fixedVSpace);
      } else {
         this.childInline = false;
         height += textHeight;
         this.childOffsetY += textHeight;
      }

      // A wider result than available is clipped to the width; full-width widgets always take the
      // width.
      if (fullWidth) {
         this.measuredWidth = width;
      }
      else if (this.measuredWidth > width) {
         this.measuredWidth = width;
      }

      // minWidth acts as a minimum total height here, including the vertical fixed space.
      if (height + fixedVSpace < this.minWidth) {
         height = this.minWidth - fixedVSpace;
      }
      this.measuredHeight = height + fixedVSpace;

      // The background excludes padding. When the text sits above, it also excludes the text
      // height; when inline, the text width.
      if (this.childInline) {
         this.bgWidth = this.measuredWidth - this.paddingLeft - this.paddingRight - textWidth;
         this.bgHeight = height + fixedVSpace - this.paddingTop - this.paddingBottom;
      } else {
         this.bgWidth = this.measuredWidth - this.paddingLeft - this.paddingRight;
         this.bgHeight = height + fixedVSpace - this.paddingTop - this.paddingBottom - textHeight;
      }

      // Covers a widget hidden while this layout ran.
      if (this.hidden) {
         this.measuredWidth = 0;
         this.measuredHeight = 0;
      }

      laidOut = true;
   }

   // Applies the given style, or clears the painters and style when it is
   // null, and detaches the widget from its screen.
   public void setStyleObject(ChangeListener newStyle) {
      // Clearing the style leaves margins, padding and image as they were; only painters and the
      // style reference are dropped.
      this.yOffset = 0;
      if (newStyle != null) {
         applyStyle(newStyle);
      }
      else {
         this.backgroundPainter = null;
         this.borderPainter = null;
         this.style = null;
      }

      // The detach call reaches the screen only when the widget has commands.
      this.attached = false;
      if (this.commands != null) {
         ActiveMedia screen = getScreen();
         if (screen != null)
            screen.onDetach(this);
      }
   }

   // Applies nextStyle (or the override style) and attaches the widget to
   // its screen. Returns the previous style object.
   public ChangeListener replaceStyle(ChangeListener nextStyle, int screenHeight) {

      ChangeListener previous = this.style;

      // The pending style is applied first so the returned style is fully set up.
      if (!this.styleSet && previous != null)
         applyStyle(previous);

      // An override style always replaces the requested one.
      if (this.overrideStyle != null) {
         nextStyle = this.overrideStyle;
      }

      this.replacingStyle = true;
      applyStyle(nextStyle);
      this.replacingStyle = false;

      // Callers always get a non-null previous style when emptyStyle is set.
      if (previous == null)
         previous = Layout.emptyStyle;

      this.attached = true;

      if (this.commands != null) {
         ActiveMedia screen = getScreen();
         if (screen != null) {
            screen.onAttach(this);
         }
      }

      return previous;
   }

   // Sets layoutWidth and layoutHeight for the given available space.
   public abstract void layoutChildren(int width, int height);

   // Paints the content of the widget.
   public abstract void paintContent(int x, int y, int leftConstraining, int rightCorner,
                              Graphics g);

   // Runs the command of this widget, or of its parent when this one has none.
   public boolean handleKey(int keyCode, int gameAction) {
      Widget activeWidget = this;

      // A widget without its own command delegates to its parent's command and listener.
      if (this.command == null && parent != null)
         activeWidget = parent;
      // Only FIRE fires the command, and the 5 key never does. The listener receives this widget,
      // not the delegate.
      if (gameAction == Canvas.FIRE
         && keyCode != Canvas.KEY_NUM5
         && activeWidget.command != null
         && activeWidget.listener != null) {
          activeWidget.listener.onCommand(activeWidget.command, this);
          return true;
      }

      return false;
   }

   public boolean keyPressed(int keyCode, int gameAction) {
      return handleKey(keyCode, gameAction);
   }

   // A widget takes the focus when it has a nonzero minHeight.
   public boolean isFocusable() {
      return this.minHeight != 0;
   }

   public boolean handlePointer(int x, int y) {
      return false;
   }

   // True when the background painter or the renderer report it.
   public boolean hasAnimation() {
      boolean anim = false;
      if (this.backgroundPainter != null)
         anim = this.backgroundPainter.hasAnimation();
      if (this.renderer != null)
         anim |= renderer.isSelectable();
      return anim;
   }

   // Return the override style of this node or the nearest ancestor
   // that has one, else the fallback style.
   public ChangeListener getEffectiveStyle() {
      if (this.overrideStyle != null)
         return this.overrideStyle;
      if (this.parent != null)
         return this.parent.getEffectiveStyle();
      return Layout.fallbackStyle;
   }

   public void onShow() {
   }

   public void onHide() {
   }

   // Lets the background painter release its image.
   public void onUpdate() {
      if (this.backgroundPainter != null)
         this.backgroundPainter.unloadImage();
   }

   // Return the absolute X position of the upper left corner.
   public int getAbsoluteX() {
      int result = this.offsetX;

      // Only left-aligned widgets add their own child offset, because aligned ones are already
      // shifted in render.
      if (!this.hCentered && !this.rightAligned)
         result += this.childOffsetX;

      Widget ancestor = parent;
      // The parent's text child is drawn before the parent's child offset, so that offset is taken
      // off once again.
      if (ancestor != null && ancestor.child == this)
         result -= ancestor.childOffsetX;
      while (ancestor != null) {
         result += ancestor.offsetX + ancestor.childOffsetX;
         ancestor = ancestor.parent;
      }
      return result;
   }

   // Return the absolute Y position of the upper left corner.
   public int getAbsoluteY() {
      int result = this.offsetY;

      Widget ancestor = this.parent;
      if (ancestor != null && ancestor.child == this)
         result -= ancestor.childOffsetY;
      while (ancestor != null) {
         result += ancestor.offsetY + ancestor.childOffsetY;
         // ActionBar ancestors add their scroll offset.
         if (ancestor instanceof ActionBar)
            result += ((ActionBar) ancestor).scrollOffset;
         ancestor = ancestor.parent;
      }
      return result;
   }

   // A false argument hides the widget, true shows it again. Hiding saves
   // minHeight and the measured height; showing restores minHeight.
   public void setHidden(boolean visible) {

      // The argument means "visible", so the hide flag is its negation.
      final boolean hide = !visible;
      if (hide == this.hidden)
         return;
      // Keep the scroll position of a containing ActionBar in place.
      if (this.parent instanceof ActionBar) {
         ActionBar bar = (ActionBar) this.parent;
         if (hide && this.attached) {
            ActiveMedia screen = getScreen();
            if (screen != null) {
               screen.onDetach(this);
            }
            int index = bar.indexOf(this);
            // Hiding an attached item inside the scroll range scrolls the bar so the content below
            // does not jump. The scroll offset is clamped to at most 0.
            if (bar.isVisibleIndex(index) && bar.focusedIndex > index) {
               int newY = bar.scrollOffset + this.measuredHeight + bar.imagePadding;
               if (newY > 0)
                  newY = 0;
               bar.scrollTo(newY, false);
            }
         }
         else if (!this.attached && bar.focusedIndex > bar.indexOf(this)) {
            if (hide) {
               int newY = bar.scrollOffset + this.measuredHeight;
               if (newY > 0)
                  newY = 0;
               bar.scrollTo(newY, false);
            }
            else {
               int height = this.savedHeight;
               // With no saved height, the widget is briefly marked shown and measured against the
               // parent width to find how far to scroll.
               if (height == 0 && this.parent != null) {
                  this.hidden = false;
                  laidOut = false;
                  height = this.measureHeight(this.parent.layoutWidth, this.parent.layoutWidth);
               }
               bar.scrollTo(bar.scrollOffset - height, false);
            }
         }
      }
      if (hide) {
         // Hiding twice is ruled out by the early return, so the saved values are never
         // overwritten with zeros.
         this.savedMinHeight = this.minHeight;
         this.savedHeight = this.measuredHeight;
         this.minHeight = 0;
      }
      else {
         this.minHeight = this.savedMinHeight;
      }

      this.hidden = hide;
      invalidate();
   }

   public boolean isVisible() {
      return !this.hidden;
   }
}
