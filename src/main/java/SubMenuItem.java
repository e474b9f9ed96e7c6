/*
 * Menu entry bound to a Command that may own a nested ActionBar of child SubMenuItems. Children
 * are kept in ascending command priority. Layout reserves room for a right-pointing triangle drawn
 * at the item's right edge. While expanded, the sub menu is painted next to the item and placed to
 * fit inside the current clip. Key handling opens, navigates and closes the sub menu, or invokes
 * the item's own command for items without one. applyStyle sizes and colours the arrow from style
 * values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * SubMenuItem has a sub menu and rear (container) can contain sub item.
 * as a focusable item, it shows its sub menu alone with the whole item,
 * can navigate sub menu when submenu's shown
 **/
public class SubMenuItem extends IconItem {
    final public Command command;
    /**
     * Created on the first addSubItem call; stays null for items without children.
     */
    public ActionBar subMenu;
    /**
     * Set together with subMenu; gates the arrow space in layout, arrow drawing and opening by
     * key.
     */
    public boolean hasSubMenu;
    
    // sub item related
    private int arrowWidth = 5;
    /**
     * Vertical offset that centres the triangle within the item height, computed in layoutContent.
     */
    private int triangleOffset;
    private int triangleHeight = 5;
    /**
     * -1 leaves the graphics colour unchanged when the arrow is drawn.
     */
    private int arrowColor = -1;
    private boolean expanded;
    
    public SubMenuItem(Command cmd, Widget parent, ChangeListener ctrl) {
        super(null, cmd.getLabel(), null, ctrl);
        // handleKey acts only on items whose minHeight is not 0, so this non-zero value makes the
        // item activatable.
        minHeight = 3;
        this.command = cmd;
        this.parent = parent;
    }
    
    // for adding sub item
    public void addSubItem(SubMenuItem item) {
        boolean added = false;
        if (subMenu != null) {
            int priority = item.command.getPriority();
            for (int i = 0; i < subMenu.size(); i++) {
                SubMenuItem currItem = (SubMenuItem)subMenu.getItem(i);
                if (currItem.command.getPriority() > priority) {
                    subMenu.insertItem(i, item);
                    added = true;
                    break;
                }
            }
        } else {
            
            int depth = getDepth();
            if (depth == 0) {
                subMenu = new ActionBar(true);
            } else if (depth == 1){
                subMenu = new ActionBar(true);
            } else if (depth == 2) {
                subMenu = new ActionBar(true);
            }
            
            // Reached only for depths above 2; the new bar takes the parent's style at
            // construction.
            if (subMenu == null) {
                subMenu = new ActionBar(true, parent.style);
            } else if ( subMenu.style == null) {
                subMenu.style = parent.style;
            }
            
            hasSubMenu = true;
            subMenu.parent = this;
        }
        if (!added)  subMenu.addItem(item);
        
    }
    
    // top level is depth 0
    public int getDepth() {
        int depth = 0;
        Widget pr = parent;
        
        while (pr != null) {
            
            while (!(pr instanceof SubMenuItem)) {
                pr = pr.parent;
                if (pr == null) return depth;
            }
            
            pr = pr.parent;
            if (pr == null) return depth;
            else depth++;
        }
        return depth;
    }
    
    /**
     * With a sub menu, both arguments are reduced by the arrow width plus spacing before the base
     * layout runs, and childOffsetX is then shifted by the same amount.
     */
    public void layoutContent(int x, int y) {
        if (hasSubMenu) {
            
            x -= arrowWidth + spacing;
            y -= arrowWidth + spacing;
        }
        super.layoutContent(x, y);
        
        if (hasSubMenu) {
            childOffsetX += arrowWidth + spacing;
            
            // A triangle taller than the item raises the item height to match; otherwise it is
            // centred. Example: height 20 and triangle 8 give an offset of 6.
            if (triangleHeight > layoutHeight) {
                layoutHeight = triangleHeight;
            } else {
                triangleOffset = (layoutHeight - triangleHeight) / 2;
            }
        }
    }
   
    public void paintContent(int x, int y, int leftX, int rightX, Graphics g) {
        super.paintContent(x, y, leftX, rightX, g);
        if (hasSubMenu) {
            if (arrowColor != -1) {
                g.setColor(arrowColor);
            }
            // The vertices run from the left top to the right middle to the left bottom, so the
            // triangle points right and ends at rightX.
            int bx = rightX - arrowWidth;
            int by = y + triangleOffset;
            g.fillTriangle(bx, by, rightX, by + triangleHeight / 2, bx, by + triangleHeight);
            
            if (expanded) 
            {
                final int ROUND_BORDER_COMPENSATION = 1;
                final int MARGIN_X = spacing; // space between parent item and expanded form
                final int OFFSET_Y = 0;
                
                // ox keeps the item's y so the sub menu offset can be stored relative to it.
                int ox = y;
                int vx = g.getClipX();
                int vw = g.getClipWidth();
                int vy = g.getClipY() - ROUND_BORDER_COMPENSATION;
                int vh = g.getClipHeight(); 
                
                
                int sw;
                int sh;            
                int sx = leftX;
                int sy = y + OFFSET_Y;
                    
                // The sub menu is measured at two thirds of the clip width.
                sw = this.subMenu.measureWidth(vw * 2 / 3, vw * 2 / 3);
                sh = this.subMenu.measuredHeight;
                    
                // check horizontal position
                if (rightX + MARGIN_X + sw < vx + vw )
                {
                    
                    // Placed right of the item when it fits inside the clip.
                    sx = rightX + MARGIN_X; // enough space on right
                } else if ( vx + vw - sw > leftX + 10 )
                {
                    // Otherwise right-aligned to the clip edge, provided its left edge stays more
                    // than 10 pixels right of the item's left.
                    sx = vx + vw - (sw + ROUND_BORDER_COMPENSATION);
                } else
                {     
                    // Otherwise placed left of the item, but never left of the clip.
                    sx = Math.max(leftX - sw, vx);
                }
                // check vertical position
                if (sy + sh > vy + vh)
                {
                    // Moved up so its bottom meets the clip bottom, but not above the clip top.
                    // Example: clip 0 to 200, sy 150 and height 80 give sy 70.
                    sy -= (sy + sh) - (vy + vh);
                            
                    if (sy < vy)
                    {
                        sy = vy;
                    }                        
                }
                // Offsets are stored relative to the item's left edge and y.
                this.subMenu.offsetX = sx - leftX;
                this.subMenu.offsetY = sy - ox;
                this.subMenu.setMaxHeight(vh);    
                this.subMenu.render(sx, sy , sx, sx + sw, g);
            }
            
        }
      
    }

    public boolean handleKey(int keyCode, int type) {
        if (expanded) {
            // While expanded every key is consumed. LEFT collapses the menu for any key except
            // the 4 key.
            if (type == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                setExpanded(false);
            } else if (!subMenu.handleKey(keyCode, type)) {
                // keys 1 to 9 pick a sub item directly
                if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                    // Example: the 3 key gives index 2, the third sub item.
                    int index = keyCode - Canvas.KEY_NUM1;
                    if (index < subMenu.size()) {
                        SubMenuItem subItem = (SubMenuItem)subMenu.getItem(index);
                        // The sub item is fired with key code 0, which passes the 5-key exclusion
                        // in its own FIRE handling.
                        if (subItem.minHeight != 0) {
                            return subItem.handleKey(0, Canvas.FIRE);
                        }
                    }
                }
                // Any key the sub menu does not handle collapses it, even after a number key fired
                // a sub item.
                setExpanded(false);
            }
            return true;
        } else {
            if (hasSubMenu && minHeight != 0) {
                // Collapsed: FIRE (except the 5 key) or RIGHT (except the 6 key) opens the sub menu.
                // Items without a sub menu invoke their command on FIRE only.
                if ( (type == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)
                ||  (type == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) ) {
                    setExpanded(true);
                    return true;
                }
            } else if ( type == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && minHeight != 0) {
                // Leaf items pass their command to the screen.
                getScreen().invokeCommand(command);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Expanding needs subMenu to exist. It gets this item's effective style. Collapsing clears its
     * focus and returns focus to the first entry.
     */
    public void setExpanded(boolean b) {
        expanded = b;
        if (expanded) {
            subMenu.replaceStyle(getEffectiveStyle(), 0);
        } else if (subMenu != null) {
            subMenu.clearFocus(0);
            subMenu.setFocusedIndex(0);
        }
    }
    
    public void applyStyle(ChangeListener l) {
        super.applyStyle(l);
        
        // Style key 147 sets the arrow colour; when absent, the current graphics colour is used.
        Integer background = l.getInteger(147);
        if (background != null) {
            arrowColor = background.intValue();
        }
        
        // The arrow defaults to a square of the font height; style keys 148 and 149 override its
        // width and height.
        arrowWidth = font.getHeight();
        triangleHeight = arrowWidth;
        
        Integer w = l.getInteger(148);
        if (w != null) {
            arrowWidth = w.intValue();
        }
        
        Integer h = l.getInteger(149);
        if (h != null) {
            triangleHeight = h.intValue();
        }
    }
    
    public boolean isFocusable() {
        boolean focusable = super.isFocusable();
        // While expanded and focused, the item also counts as focusable if its sub menu is.
        if (expanded && focused) {
            focusable |= subMenu.isFocusable();
        }
        return focusable;
    }

    
    public void onHide() {
        if (hasSubMenu) {
            subMenu.onHide();
            // Hiding collapses the item, so it is shown closed again.
            if (expanded) setExpanded(false);
        }
        super.onHide();
    }
    
    public Command getCommand() {
        return command;
    }
    
    public SubMenuItem getSubItem(int i) {
        // Out-of-range indexes and items without a sub menu return null.
        if ( i >= 0 && subMenu != null && i < subMenu.size()) {
            return (SubMenuItem)subMenu.getItem(i);
        }
        return null;
    }
    
    public int getSubItemCount() {
        if (subMenu !=  null) return subMenu.size();
        return 0;
    }
    
    
}
