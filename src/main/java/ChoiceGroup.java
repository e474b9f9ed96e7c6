/*
 * Implements a selectable list widget on top of ActionBar that acts as an exclusive, multiple,
 * popup (drop-down) or implicit choice, depending on the type given at construction. Items are
 * ChoiceItem children added through append. Exclusive and popup groups track one selectedIndex,
 * while multiple groups keep each item's own selected flag. A popup group paints a single IconItem
 * summary while collapsed and the full item list while expanded; FIRE, number keys and the select
 * command switch between the two. applyStyle attaches the OK, clear or select commands for the
 * type and routes commands back into onCommand, which forwards any command it doesn't handle to
 * the choice listener.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends ActionBar implements ActionListener {
	/**
	 * Shared by every instance; applyStyle may replace these static commands with new objects, so
	 * comparisons must use the current static value.
	 */
	public static Command okCommand = new Command(Strings.get(22), Command.ITEM, 9);
	public static Command clearCommand = new Command(Strings.get(93), Command.ITEM, 9);
	
    /**
     * Drawn once and shared by all groups, so it keeps the colours of whichever instance first
     * asked for it.
     */
    private static Image indicatorImage;
    /**
     * Index of the single selected item for non-multiple groups; it starts at 0 and multiple
     * groups ignore it.
     */
    private int selectedIndex;
    public int choiceType;
    
    /**
     * Set for implicit groups: the focused item counts as the selection, and picking an item
     * invokes the select command on the screen.
     */
    private boolean commandOnSelect;
    private ActionListener choiceListener;
    private Command selectCommand;
    
    /**
     * True only for popup groups; dropDownCollapsed then tells whether the compact dropDownChoice
     * summary or the item list is shown.
     */
    private boolean dropDown;
    private boolean dropDownCollapsed;
    private IconItem dropDownChoice;
    /**
     * List size recorded while expanded; layoutContent uses it to shift offsets when the size
     * changes.
     */
    private int savedX;
    private int savedY;
	/**
	 * Guards applyStyle so that a popup group adds its select command once, however many times
	 * styles are applied.
	 */
	private boolean defaultCommandSet;
    /**
     * Colours for the indicator image, read from style entries 14 and 15 in applyStyle.
     */
    private int foregroundColor = 0x000000;
    private int backgroundColor = 0xFFFFFF;
    private boolean multiple;
    /**
     * Parent's focused index, saved by expandDropDown and restored by collapseDropDown.
     */
    private int savedFocus;

    /**
     * Creates an empty group; disallowCommand is false here, so passing the implicit type to this
     * constructor throws.
     */
    public ChoiceGroup(String title, int cType, ChangeListener ch) {
        this(title, cType, new String[0], null, ch, false);
    }
    
    /**
     * Builds ChoiceItems from parallel arrays; images may be null, otherwise it must match strings
     * in length.
     */
    public ChoiceGroup(String title, int cType, String[] strings, Image[] images, ChangeListener ch, boolean disallowCommand) {
    	this(title, cType, createChoiceItems(strings, images, cType, ch), ch, disallowCommand);
    }
    
    public ChoiceGroup(String title, int cType, ChoiceItem[] items, ChangeListener ch, boolean disallowCommand) {
        super(title, false, ch, -1);
        // Any type other than the four Choice constants is rejected with IllegalArgumentException.
        switch (cType) {
            case Choice.EXCLUSIVE:
                // exclusive
                break;
            case Choice.MULTIPLE:
                // multiple
            	multiple = true;
                break;
            case Choice.POPUP:
                // popup
                dropDown = true;
                dropDownCollapsed = true;
                // The popup summary is an IconItem whose parent is this group, styled separately
                // from the list items.
                dropDownChoice = new IconItem(null, null, ch);
                dropDownChoice.setIconAlignment(8);
                dropDownChoice.setStyle(2);
                dropDownChoice.parent = this;
                break;
            case Choice.IMPLICIT:
                // selecting an item fires the select command
            	if (!disallowCommand) {
            		throw new IllegalArgumentException();
            	}
                commandOnSelect = true;
                pending = true;
                break;
            default:
                throw new IllegalArgumentException();
        }
        choiceType = cType;
        // Items go through append one by one, so in an exclusive group the last pre-selected item
        // ends up as the selection.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                append(items[i]);
            }
        }
    }

    /**
     * Example: 3 strings with 2 images throws IllegalArgumentException, while 3 strings with null
     * images gives 3 items without icons.
     */
    public static ChoiceItem[] createChoiceItems(String[] strings, Image[] images, int cType, ChangeListener ch) {
    	if (images != null && images.length != strings.length) {
            throw new IllegalArgumentException();
        }
        ChoiceItem[] items = new ChoiceItem[strings.length];
        for (int i = 0; i < strings.length; i++) {
            Image image = null;
            if (images != null) {
                image = images[i];
            }
            items[i] = new ChoiceItem(strings[i], image, cType, ch);
        }
        return items;
    }
    
    public Image getIndicatorImage() {
        if (indicatorImage == null) {
            // Builds a 9x12 image holding a line across the top and a downward-pointing arrow
            // below it, in the foreground colour on the background colour.
            indicatorImage = Image.createImage(9, 12);
            Graphics g = indicatorImage.getGraphics();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 10, 13);
            g.setColor(foregroundColor);
            g.drawLine(0, 0, 9, 0);
            g.drawLine(3, 3, 3, 9);
            g.drawLine(4, 3, 4, 10);
            g.drawLine(5, 3, 5, 9);
            g.drawLine(2, 8, 6, 8);
            g.drawLine(1, 7, 7, 7);
        }
        return indicatorImage;
    }
    
    public String getItemString(int index) {
        return ((ChoiceItem) items.get(index)).getTitle();
    }
    
    public int append(ChoiceItem choice) {
        return appendWithStyle(choice, null);
    }
    
    /**
     * Adds the item, restyles it when a style is given, and returns its index. In an exclusive
     * group a pre-selected item takes the selection from the previous one; in a collapsed popup
     * the first item styles the summary and becomes selected.
     */
    public int appendWithStyle(ChoiceItem choice, ChangeListener ch) {
        addItem(choice);
        if (ch != null) {
            choice.applyStyle(ch);
        }
        int index = items.size() - 1;
        if (choiceType == Choice.EXCLUSIVE && choice.selected) {
            if (selectedIndex != -1 && selectedIndex != index) {
                ((ChoiceItem) getItem(selectedIndex)).setSelected(false);
            }
            selectedIndex = index;
        }
        if (dropDown && dropDownCollapsed) {
            if (index == 0) {
                dropDownChoice.applyStyle(choice.itemStyle);
                selectedIndex = 0;
            }
        }
        return index;
    }
    
    /**
     * Multiple groups and empty groups report -1; implicit groups report the focused item instead
     * of the stored selection.
     */
    public int getSelectedIndex() {
        if (multiple || items.size() == 0) {
            return -1;
        }
        if (commandOnSelect) {
            return focusedIndex;
        }
        return selectedIndex;
    }

    /**
     * For multiple groups only that item's flag changes. Otherwise a false value is ignored
     * outright; a true value clears the old item, marks the new one, moves focus (at once if laid
     * out, after the next layout if not) and updates a popup's summary text.
     */
    public void setSelected(int index, boolean yes) {
        if (multiple) {
            ((ChoiceItem) items.get(index)).setSelected(yes);
        }
        else
        {
            if (!yes) return;
            if (selectedIndex != -1)
            	((ChoiceItem) items.get(selectedIndex)).setSelected(false);
            ChoiceItem item = (ChoiceItem) items.get(index);
            item.setSelected(true);
            selectedIndex = index;

            if (shown) {
            	if (laidOut) {
                    onFocusChanged(index, item, 0);
            	}
            	else {
            		// remember the index until the next layout
            		pending = true;
            		pendingFocusIndex = index;
            	}
            }
            if (dropDown) {
            	dropDownChoice.setValue(item.getTitle());
            }
        }
        // laidOut is cleared before relayout so that the group is treated as needing a fresh
        // layout.
        if (laidOut) {
            laidOut = false;
            relayout();
        }
    }
    
    /**
     * Null or empty flags are ignored; fewer flags than items throws. Non-multiple groups select
     * the first true flag, falling back to 0: {false,false,true} over 3 items selects 2, while
     * {false,false,false,true} over 3 items selects 0 because index 3 lies past the items.
     */
    public void setSelectedFlags(boolean[] flags) {
        if (flags == null || flags.length == 0) return;
        if (flags.length < items.size()) {
            throw new IllegalArgumentException();
        }

        if (!multiple) {
            int index = 0;
            for (int i = 0; i < flags.length; i++) {
                if (flags[i]) {
                    index = i;
                    break;
                }
            }
            if (index >= items.size()) {	
            	index = 0;
            }
            setSelected(index, true);
        }
        else {
            // Multiple groups copy each flag onto its item; flags beyond the item count are
            // ignored.
            ChoiceItem[] choices = (ChoiceItem[]) items.toArray(new ChoiceItem[items.size()]);
            for (int i = 0; i < choices.length; i++) {
                 choices[i].setSelected(flags[i]);
            }
        }
        
        if (laidOut) {
        	laidOut = false;
        	relayout();
        }
    }

    public void onItemChanged(int index) {
    }
    
    /**
     * Falls back to the item's default font when the item has no font of its own.
     */
    public Font getItemFont(int index) {
        ChoiceItem item = (ChoiceItem) items.get(index);
        Font font = item.font;
        if (font == null) {
            font = item.defaultFont;
        }
        return font;
    }
    
    /**
     * Closes an open drop-down; for any other group, or a collapsed one, nothing happens.
     */
    public void deactivate() {
        // close dropdown if needed
        if (dropDown && !dropDownCollapsed) {
            collapseDropDown();
        }
    }
    
    /**
     * A custom renderer takes precedence; without one, a collapsed popup paints only its summary
     * item, and every other case paints the item list.
     */
    public void paintContent(int x, int y, int w, int h, Graphics g) {
        if (renderer != null) {
            super.paintContent(x, y, w, h, g);
        }
        else if (dropDown && dropDownCollapsed) {
            dropDownChoice.render(x, y, w, h, g);
        }
        else {
            super.paintContent(x, y, w, h, g);
        }
    }
    
    public void layoutContent(int x, int y) {
    	super.layoutContent(x, y);
    	if (renderer != null) return;
    	// Example: if the list was 120 wide when expanded and now lays out at 100, offsetX grows
    	// by 20, and offsetY shifts likewise by the height change.
    	if (dropDown && !dropDownCollapsed) {
            // For an expanded drop-down, offsets are shifted by the size change since it was expanded.
            offsetX += savedX - layoutWidth;
            offsetY += savedY - layoutHeight;
    	}
    }
    
    /**
     * For a popup it installs the indicator icon on first layout, lays out the summary while
     * collapsed, and records the list size while expanded. In both cases it sets the group's
     * height to the summary's measured height.
     */
    public void layoutChildren(int sx, int sy) {
        super.layoutChildren(sx, sy);
        if (renderer != null) return;
        if (dropDown) {
            if (dropDownChoice.icon == null) {
                dropDownChoice.setIcon(getIndicatorImage());
            }
            // A collapsed drop-down with no text shows the first item's title.
            if (dropDownCollapsed) {
                if ((dropDownChoice.getText() == null) &&
                    (items.size() > 0)) {
                    ChoiceItem item = (ChoiceItem) items.get(0);
                    dropDownChoice.setValue(item.getTitle());
                }
                if (!dropDownChoice.laidOut) {
                    // The summary is offset by the sum of padding and border on all sides; for
                    // example, padding 2 each and border 1 adds 2+1+2+2+1+2 = 10 to both x and y.
                    int pad = paddingTop + borderWidth + paddingLeft + 
                	          paddingRight + borderWidth + paddingBottom;
                    dropDownChoice.layoutContent(sx + pad, sy + pad);
                }
            } 
            else {
                savedX = layoutWidth;
                savedY = layoutHeight;
            }
            layoutHeight = dropDownChoice.measuredHeight;
        }
    }
    
    public String getDefaultText() {
        return "choicegroup";
    }
    
    /**
     * Restores the parent's focus saved when expanding, and moves the focus box off screen.
     */
    private void collapseDropDown() {
        dropDownCollapsed = true;
        if (parent instanceof ActionBar) {
            ((ActionBar) parent).setFocusedIndex(savedFocus);
            focusX = -9999;
        }
        laidOut = false;
    }
    
    /**
     * Saves parent focus first so collapsing can restore it.
     */
    private void expandDropDown() {
    	if (parent instanceof ActionBar) {
    		savedFocus = ((ActionBar) parent).getFocusedIndex();
    	}
        dropDownCollapsed = false;
        setFocusedIndex(selectedIndex);
    	// The focus box follows the selected item once that item is laid out; before then it sits
    	// at the origin and spans the group width plus 20.
    	Widget item = getItem(selectedIndex);
    	if (item.laidOut) {
    		focusY = item.offsetY;
        	focusWidth = item.measuredWidth;
        	focusX = item.offsetX;
        	focusHeight = item.measuredHeight;
    	}
    	else {
    		focusX = 0;
        	focusY = 0;
        	focusWidth = measuredWidth + 20;
        	focusHeight = measuredHeight;
    	}
    }
    
    public boolean isDropDownCollapsed() {
        return dropDownCollapsed;
    }
    
    /**
     * Empty groups defer entirely to ActionBar, and a collapsed popup gets no inherited key
     * handling. When the parent doesn't consume the key, FIRE (other than key 5) acts on the
     * focused item, and digit keys pick an item directly.
     */
    public boolean handleKey(int keycode, int action) {
        if (items.size() == 0) {
            return super.handleKey(keycode, action);
        }
        
        boolean activate = false;
        // inherit other keys first
        if (!dropDown || !dropDownCollapsed) {
            activate = super.handleKey(keycode, action);
        }
        
        if (!activate) {
        	// The 5 key is left out of FIRE.
        	if (action == Canvas.FIRE && keycode != Canvas.KEY_NUM5) {
                // FIRE toggles the item in a multiple group, opens or commits-and-closes a popup,
                // and otherwise selects the focused item. For implicit groups it then fires the
                // group's own select command, or ChoiceList's default one.
                if (multiple) {
                    ((ChoiceItem) focusedItem).toggle();
                }
                else if (dropDown) {
                    if (dropDownCollapsed) {
                        expandDropDown();
                    } 
                    else {
                        setSelected(focusedIndex, true);                            
                        notifyItemChanged(this);
                        collapseDropDown();
                    }
                    invalidate();
                } 
                else {
                    setSelected(focusedIndex, true);                            
                    notifyItemChanged(this);
                    if (commandOnSelect) {
	                	ActiveMedia screen = getScreen();
	                	if (screen != null) {
	                		Command command = (selectCommand == null) ? ChoiceList.selectCommand : selectCommand;
	                        screen.invokeCommand(command);
	                	}
                    }
                }
	            // Only form screens get an explicit repaint after a change.
	            if (choiceType != Choice.IMPLICIT && (!dropDown || dropDownCollapsed) && getScreen() instanceof FormScreen) {
	            	repaintBounds();
	            }
	            return true;
            }
            else {
                // number keys 1-9 select the item directly
                if (keycode >= 49 && 
                    keycode <= 57) {
                    
                    // Key codes 49 to 57 are the characters '1' to '9', so '3' (51) selects index
                    // 2; a digit past the item count, or any digit on a collapsed popup, falls
                    // through and returns false.
                    int index = keycode - 49;
                    if (index < items.size() && (!dropDown || !dropDownCollapsed)) {
                        setSelected(index, true);
                        notifyItemChanged(this);
                        if (dropDown) {
                            collapseDropDown();
                        }
                        if (choiceType != Choice.IMPLICIT && getScreen() instanceof FormScreen) {
                        	repaintBounds();
                        }
                        if (commandOnSelect) {
                            // The focused entry is the selected one here: the key moves the focus.
                            onFocusChanged(index, getItem(index), 0);
		                	ActiveMedia screen = getScreen();
		                	if (screen != null) {
		                		Command command = (selectCommand == null) ? ChoiceList.selectCommand : selectCommand;
		                        screen.invokeCommand(command);
		                	}
                        }
                        return true;
                    }
                }
                else if (dropDown && !dropDownCollapsed) {
	                collapseDropDown();
	                return true;
                }
            }
        }

        return activate;
    }
    
    public void setSelectCommand(Command command) {
        selectCommand = command;
    }

    /**
     * A popup applies the style to its summary, closes itself if open (forcing a new layout), and
     * reports the change to the screen through choiceSet; other groups use ActionBar's handling.
     */
    public void setStyleObject(ChangeListener style) {
        // in dd we update the closed style
        if (dropDown) {
            if (dropDownCollapsed) {
                dropDownChoice.applyStyle(style);
            } 
            else {
                dropDownCollapsed = true;
                // invalidate to force new layout
                invalidate();
            }
            applyStyle(style);
            ActiveMedia screen = getScreen();
            if (screen != null) {    
                screen.choiceSet(this);
            }
        } 
        else {
            super.setStyleObject(style);
        }
    }
    
    /**
     * For a collapsed popup, the override style, if any, replaces the one passed in. It is applied
     * to both the summary and the group, the screen is told through choiceCleared, and the
     * previous style is returned; align is used only on the ActionBar path.
     */
    public ChangeListener replaceStyle(ChangeListener style, int align) {
        // in dd we update the closed style
        if (dropDown && dropDownCollapsed) {
            // restore conventional form style
            if (overrideStyle != null) {
                style = overrideStyle;
            }
            
            ChangeListener oldStyle = this.style;
            dropDownChoice.applyStyle(style);
            applyStyle(style);
            ActiveMedia screen = getScreen();
            if (screen != null) {    
                screen.choiceCleared(this);
            }
            return oldStyle;
        } 
        else {
            return super.replaceStyle(style, align);
        }
    }
    
    /**
     * Besides ActionBar's styling, it refreshes the popup summary and, while the summary has no
     * icon, reads alternate text and indicator colours from the style. It then adds commands by
     * type: OK and clear for multiple groups, the shared select command for exclusive groups
     * without a renderer, and a select command, added only once, for popups.
     */
    public void applyStyle(ChangeListener style) {
        super.applyStyle(style);
        // update dropdown style
        if (dropDown && dropDownChoice != null) {
            dropDownChoice.applyStyle(style);
        }

        // retrieve the CLOSED state image
        if (dropDown && dropDownChoice.icon == null) {
            String altText = style.getString(13);
            if (altText != null) {
                dropDownChoice.setValue(altText);
            }
            Integer foregroundColor = style.getInteger(14);
            if (foregroundColor != null) {
                this.foregroundColor = foregroundColor.intValue();
            }
            Integer backgroundColor = style.getInteger(15);
            if (backgroundColor != null) {
                this.backgroundColor = backgroundColor.intValue();
            }
            if (!defaultCommandSet && choiceType == Choice.POPUP && renderer == null) {
            	if (selectCommand != null) {
            		addCommand(selectCommand);
            	}
            	else {
            		addCommand(ChoiceList.selectCommand);
            	}
            	defaultCommandSet = true;
            }
        }

        if (choiceType == Choice.MULTIPLE) {
      		String title = Strings.get(22);
      		if (title != okCommand.getLabel()) {
      			okCommand = new Command(title, Command.ITEM, 9);
      		}
      		title = Strings.get(93);
      		if (title != clearCommand.getLabel()) {
      			clearCommand = new Command(title, Command.ITEM, 10);
      		}
            addCommand(okCommand);
            addCommand(clearCommand);
        }
        else 
        if (choiceType == Choice.EXCLUSIVE && renderer == null) {
        	String title = Strings.get(126);
      		if (title != ChoiceList.selectCommand.getLabel()) {
      			ChoiceList.selectCommand = new Command(title, Command.ITEM, 3);
      		}
            addCommand(ChoiceList.selectCommand);
        }
        
        // Routes commands from this widget to onCommand below.
        listener = this;
    }

    /**
     * Select, OK or the group's own select command commit the focused item and, for popups, toggle
     * the drop-down and relayout. Clear passes false for the focused item, which changes only a
     * multiple group. Every other command goes to the choice listener.
     */
    public void onCommand(Command command, Widget source) {
    	if ((command == ChoiceList.selectCommand) || 
    		(command == okCommand) || 
    		(command == selectCommand)) {
    		// With no focus, select only expands a collapsed drop-down.
    		if (focusedIndex != -1) {
	            setSelected(focusedIndex, true);
	            notifyItemChanged(this);
		          if (choiceType != Choice.IMPLICIT && (!dropDown || dropDownCollapsed) && getScreen() instanceof FormScreen) {
		            	repaintBounds();
		          }
		          if (dropDown) {
			        	if (dropDownCollapsed) {
			          		expandDropDown();
		        		}
		        		else {
		          			collapseDropDown();
	        			}
	       				relayout();
	                }
	        }
    		else if (dropDown && dropDownCollapsed) {
    			expandDropDown();
    		}
        }
        else
        if (command == clearCommand) {
        	if (focusedIndex != -1) {
				setSelected(focusedIndex, false);
				notifyItemChanged(this);
		          if (choiceType != Choice.IMPLICIT && (!dropDown || dropDownCollapsed) && getScreen() instanceof FormScreen) {
		            	repaintBounds();
		          }
        	}
        }
        else {
        	// pass event to listeners
            if (choiceListener != null) {
                choiceListener.onCommand(command, source);
            }
        }
    }
    
    public void setChoiceListener(ActionListener listener) {
        choiceListener = listener;
    }
}
