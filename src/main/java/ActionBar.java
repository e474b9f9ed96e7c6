import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A widget holding other widgets: lays them out and paints them through its Container (or the
 * Container its style names), moves the focus between them on keys, scrolls the focused one into
 * view when it is the content of a screen, and tells its ItemListener when an item changes.
 */
public class ActionBar extends Widget {

    /** The items, in order. */
    public RepaintQueue items = new RepaintQueue();
    /** The items as an array, rebuilt when the list changes. */
    private Widget[] itemWidgets;

    /** Index of the focused item, -1 for none. */
    public int focusedIndex = -1;
    /** The focused item, or null. */
    public Widget focusedItem;
    /** Style the focused item had before it was focused. */
    private ChangeListener focusedItemStyle;
    /** True when the first focusable item takes the focus at the first layout. */
    public boolean autoFocus;
    /** Set when a focus change waits for the next layout. */
    public boolean pending;
    /** Index to focus at the next layout; -1 means the first focusable item. */
    public int pendingFocusIndex = -1;
    /** True while the screen holding the bar is shown. */
    public boolean shown;

    /** Scroll offset of the items (0 or negative). */
    public int scrollOffset;
    /** Height of the visible area; 0 when the bar is not scrolled. */
    public int maxHeight;
    /** True when focus moves from the last item to the first and back. */
    public boolean wrapAround;
    /** Bit 0x400: the focused item is painted apart, on top of the others. */
    public int scrollFlags;
    /** Focus rectangle, relative to the items' origin. */
    public int focusX, focusY, focusWidth, focusHeight;
    /** Height of one row of items and of the open popup, from the last layout. */
    public int rowHeight, popupHeight;
    /** True when the bar is the whole content of its screen. */
    public boolean embedded;

    /** Lays out, paints and navigates the items unless the style names a view. */
    public Container view = new Container();
    /** Told when an item changes state. */
    public ItemListener itemListener;
    /** Told when an item is shown with the screen (200) or hidden with it (300). */
    private Vector handlers;

    /**
     * @param autoFocus true to focus the first focusable item at the first layout
     */
    public ActionBar(boolean autoFocus) {
        // No title and no index waiting for the first layout.
        this(null, autoFocus, null, -1);
    }

    /**
     * @param autoFocus true to focus the first focusable item at the first layout
     * @param style style of the bar
     */
    public ActionBar(boolean autoFocus, ChangeListener style) {
        this(null, autoFocus, style, -1);
    }

    /**
     * @param title label shown above the items, or null
     * @param autoFocus true to focus the first focusable item at the first layout
     * @param style style of the bar
     * @param focusIndex item to focus at the first layout, -1 for none
     */
    public ActionBar(String title, boolean autoFocus, ChangeListener style, int focusIndex) {
        super(title, 0, 0, style);
        this.autoFocus = autoFocus;
        if (focusIndex >= 0) {
            this.pending = true;
            this.pendingFocusIndex = focusIndex;
        }
    }

    public String getDefaultText() {
        return "container";
    }

    /**
     * Takes a Container named by the style as the view of the items; the scroll offset and
     * the focus stay with the bar.
     */
    public void applyStyle(ChangeListener newStyle) {
        super.applyStyle(newStyle);
        // The style's Container becomes the view only when its class differs from the current
        // view's; a view of the same class is kept, so its focus index and extra item stay.
        if (this.renderer instanceof Container) {
            if (this.renderer.getClass() != this.view.getClass()) {
                this.view = (Container) this.renderer;
            }
            // The renderer slot is emptied: paintContent paints through the view.
            this.renderer = null;
        }
        // Runs for the view in use, whether it was kept or just taken from the style.
        this.view.setFromStyle(newStyle);
    }

    public void layoutChildren(int width, int height) {
        // No item is focused yet. An index waiting here wins when it is in range and its item is
        // focusable; otherwise the first focusable item takes the focus.
        if (this.focusedIndex == -1 && (this.pending || this.autoFocus)) {
            int index = this.pendingFocusIndex;
            Widget[] all = getItems();
            // An item that takes no focus (a separator) leaves it to the first one that does.
            if (index < 0 || index >= all.length || !all[index].isFocusable()) {
                index = -1;
                for (int i = 0; i < all.length && index == -1; i++) {
                    if (all[i].isFocusable()) {
                        index = i;
                    }
                }
            }
            // With no focusable item the focus keeps waiting for a later layout.
            if (index != -1) {
                this.pending = false;
                this.pendingFocusIndex = -1;
                // Direction 0: no key moved the focus.
                onFocusChanged(index, all[index], 0);
            }
        } else if (this.pending && this.pendingFocusIndex >= 0 && this.pendingFocusIndex < items.size()) {
            this.pending = false;
            onFocusChanged(this.pendingFocusIndex, getItem(this.pendingFocusIndex), 0);
            this.pendingFocusIndex = -1;
        }
        // The layout comes after the focus change, so the focused style's sizes are measured.
        this.view.layout(this, width, height);
        this.layoutWidth = this.view.contentWidth;
        this.layoutHeight = this.view.contentHeight;
        // The tallest item's height; 0 for a bar with no items.
        this.rowHeight = 0;
        Widget[] all = getItems();
        for (int i = 0; i < all.length; i++) {
            if (all[i].measuredHeight > this.rowHeight) {
                this.rowHeight = all[i].measuredHeight;
            }
        }
        this.popupHeight = this.layoutHeight;
        // Focused styles change sizes and places: once the screen's bar is laid out, the focus of
        // the innermost bar showing one (a closed popup's is off screen, at -9999) is scrolled
        // into view again.
        if (this.parent == null && this.maxHeight > 0) {
            ActionBar inner = this;
            while (inner.focusedItem instanceof ActionBar && ((ActionBar) inner.focusedItem).focusedItem != null
                    && ((ActionBar) inner.focusedItem).focusX != -9999) {
                inner = (ActionBar) inner.focusedItem;
            }
            if (inner.focusedItem != null) {
                inner.focusY = inner.focusedItem.offsetY;
                inner.focusHeight = inner.focusedItem.measuredHeight;
                inner.scrollIntoView();
            }
        }
    }

    /**
     * Taking the focus, the bar focuses its first focusable item, or its last when the focus came
     * up from below, unless an item has the focus already.
     */
    public ChangeListener replaceStyle(ChangeListener nextStyle, int direction) {
        ChangeListener previous = super.replaceStyle(nextStyle, direction);
        if (this.focusedItem == null) {
            Widget[] all = getItems();
            for (int i = 0; i < all.length; i++) {
                int index = direction == Canvas.UP ? all.length - 1 - i : i;
                if (all[index].isFocusable()) {
                    setFocusedIndex(index);
                    break;
                }
            }
        }
        return previous;
    }

    public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        this.view.paint(this, x, y + this.scrollOffset, leftBorder, rightBorder, g);
    }

    /**
     * The focused item takes the key first; then the view moves the focus; a scrolled bar
     * scrolls on UP and DOWN when the focus cannot move; FIRE with no other taker runs the command
     * of the bar.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (this.focusedItem != null && this.focusedItem.handleKey(keyCode, gameAction)) {
            return true;
        }
        // The view navigates only when this bar is its container item.
        if (items.size() > 0 && this.view.containerItem == this
                && this.view.getNavigationTarget(keyCode, gameAction) != null) {
            return true;
        }
        if (this.maxHeight > 0 && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
            // A scrolled bar moves a third of its visible area per key. With maxHeight 300,
            // layoutHeight 900 and childOffsetY 20, the step is 100 and the offset is kept between
            // min(0, 300 - 900 - 20) = -620 and 0.
            int step = this.maxHeight / 3;
            int offset = this.scrollOffset + (gameAction == Canvas.UP ? step : -step);
            int lowest = Math.min(0, this.maxHeight - this.layoutHeight - this.childOffsetY);
            if (offset < lowest) {
                offset = lowest;
            }
            if (offset > 0) {
                offset = 0;
            }
            // At either end the offset stays and the key goes on to super.
            if (offset != this.scrollOffset) {
                scrollTo(offset, false);
                return true;
            }
        }
        return super.handleKey(keyCode, gameAction);
    }

    /**
     * @return the items as an array
     */
    public Widget[] getItems() {
        // The array is cached until changed() clears it. Callers share it and must not change it.
        if (this.itemWidgets == null) {
            this.itemWidgets = new Widget[items.size()];
            items.toArray(this.itemWidgets);
        }
        return this.itemWidgets;
    }

    /**
     * Appends an item.
     * @return its index
     */
    public int addItem(Widget item) {
        insertItem(items.size(), item);
        return items.size() - 1;
    }

    /**
     * Same as addItem.
     */
    public int append(Widget item) {
        return addItem(item);
    }

    /**
     * Inserts an item before the given index.
     */
    public void insertItem(int index, Widget item) {
        // A new list is built and then swapped in. An index at or past the end appends.
        Object[] old = items.toArray(new Object[items.size()]);
        RepaintQueue list = new RepaintQueue();
        for (int i = 0; i < old.length; i++) {
            if (i == index) {
                list.add(item);
            }
            list.add(old[i]);
        }
        if (index >= old.length) {
            list.add(item);
        }
        this.items = list;
        item.parent = this;
        // A bar holding a focusable item takes the focus itself.
        if (item.minHeight != 0 && this.minHeight == 0) {
            this.minHeight = 1;
        }
        // Inserting at or before the focused item shifts its index by one, in the bar and in the
        // view.
        if (this.focusedIndex >= index && this.focusedIndex != -1) {
            this.focusedIndex++;
            this.view.focusIndex = this.focusedIndex;
        }
        changed();
    }

    /**
     * Replaces the item at the given index.
     */
    public void setItem(int index, Widget item) {
        // A focused item that is replaced loses the focus; the new item does not take it.
        removeItem(index);
        insertItem(index, item);
    }

    /**
     * Removes the item at the given index.
     */
    public void removeItem(int index) {
        Widget item = getItem(index);
        // The focus is cleared before removal so the item gets its saved style back.
        if (item == this.focusedItem) {
            clearFocus(0);
        }
        items.remove(item);
        item.parent = null;
        // An index equal to the removed one was cleared above; only higher ones shift down.
        if (this.focusedIndex > index) {
            this.focusedIndex--;
            this.view.focusIndex = this.focusedIndex;
        }
        changed();
    }

    /**
     * Removes the given item.
     */
    public void removeEntry(Widget item) {
        int index = indexOf(item);
        if (index != -1) {
            removeItem(index);
        }
    }

    /**
     * Marks the list changed: a new layout and a repaint.
     */
    private void changed() {
        // The next getItems rebuilds the array from the list.
        this.itemWidgets = null;
        invalidate();
    }

    /**
     * @return the item at the given index
     */
    public Widget getItem(int index) {
        return (Widget) items.get(index);
    }

    /**
     * Same as getItem.
     */
    public Widget getEntry(int index) {
        return getItem(index);
    }

    /**
     * @return the number of items
     */
    public int size() {
        return items.size();
    }

    /**
     * Same as size.
     */
    public int getItemCount() {
        return size();
    }

    /**
     * Same as size.
     */
    public int getEntryCount() {
        return size();
    }

    /**
     * @return the index of the item, or -1
     */
    public int indexOf(Widget item) {
        Widget[] all = getItems();
        for (int i = 0; i < all.length; i++) {
            if (all[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public int getFocusedIndex() {
        return this.focusedIndex;
    }

    /**
     * Same as getFocusedIndex.
     */
    public int getFocusIndex() {
        return getFocusedIndex();
    }

    public Widget getFocusedItem() {
        return this.focusedItem;
    }

    /**
     * Same as getFocusedItem.
     */
    public Widget getFocusedEntry() {
        return getFocusedItem();
    }

    /**
     * Focuses the item at the given index; before the first layout the focus waits for it.
     */
    public void setFocusedIndex(int index) {
        // An index out of range is ignored and leaves the focus as it is.
        if (index < 0 || index >= items.size()) {
            return;
        }
        // Before the first layout the item has no place to scroll to, so the focus waits for
        // layoutChildren.
        if (!this.laidOut) {
            this.pending = true;
            this.pendingFocusIndex = index;
            return;
        }
        Widget item = getItem(index);
        // Moving to a higher index counts as DOWN, including from no focus (-1); the same or a
        // lower index counts as UP.
        int direction = index > this.focusedIndex ? Canvas.DOWN : Canvas.UP;
        onFocusChanged(index, item, direction);
    }

    /** Same as onFocusChanged. */
    public void setEntry(int index, Widget item, int direction) {
        onFocusChanged(index, item, direction);
    }

    /**
     * Takes the focus from the focused item.
     * @param direction not used
     */
    public void clearFocus(int direction) {
        if (this.focusedItem != null) {
            this.focusedItem.focused = false;
            // The style saved when the item took the focus.
            this.focusedItem.setStyleObject(this.focusedItemStyle);
            this.focusedItem = null;
        }
        this.focusedIndex = -1;
        this.view.focusIndex = -1;
        this.view.extraItem = null;
        repaintBounds();
    }

    /**
     * Moves the focus to the given item: the old one gets its style back, the new one takes its
     * focused style and is scrolled into view.
     * @param index index of the item
     * @param item the item
     * @param direction game action that moved the focus, 0 for none
     */
    public void onFocusChanged(int index, Widget item, int direction) {
        // Focusing the item that already has the focus only refreshes the index and the focus
        // rectangle.
        if (item != this.focusedItem) {
            if (this.focusedItem != null) {
                this.focusedItem.focused = false;
                this.focusedItem.setStyleObject(this.focusedItemStyle);
            }
            // The item is initialized before openItem, which needs its style.
            if (item.style == null) {
                item.initialize();
            }
            this.focusedIndex = index;
            this.focusedItem = item;
            item.focused = true;
            // openItem returns the style to put back when the item loses the focus.
            this.focusedItemStyle = this.view.openItem(index, item, direction, getEffectiveStyle());
        }
        this.focusedIndex = index;
        this.view.focusIndex = index;
        this.focusX = item.offsetX;
        this.focusY = item.offsetY;
        this.focusWidth = item.measuredWidth;
        this.focusHeight = item.measuredHeight;
        scrollIntoView();
        // The items changed style, and so maybe size: the bar is laid out again.
        invalidate();
    }

    /**
     * Scrolls the topmost bar holding this one so that the focus rectangle is visible.
     */
    public void scrollIntoView() {
        Widget top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        // Only a topmost bar with a visible area height scrolls; any other top leaves the offset
        // as it is.
        if (!(top instanceof ActionBar) || ((ActionBar) top).maxHeight <= 0) {
            return;
        }
        ActionBar root = (ActionBar) top;
        // The focus in screen coordinates. Example: viewTop 40, viewBottom 300, y 280, focusHeight
        // 50: the bottom is 30 past, so the offset drops by 30 and y becomes 250.
        int y = getAbsoluteY() + this.childOffsetY + this.scrollOffset + this.focusY;
        int viewTop = root.getAbsoluteY() + root.childOffsetY;
        int viewBottom = root.getAbsoluteY() + root.maxHeight;
        int offset = root.scrollOffset;
        if (y + this.focusHeight > viewBottom) {
            offset -= y + this.focusHeight - viewBottom;
            y -= y + this.focusHeight - viewBottom;
        }
        // Checked after the bottom, so a focus taller than the view shows its top.
        if (y < viewTop) {
            offset += viewTop - y;
        }
        // The offset never goes above 0: the items never move down past their start.
        if (offset > 0) {
            offset = 0;
        }
        root.scrollTo(offset, false);
    }

    /**
     * Sets the scroll offset.
     * @param offset new offset, 0 or negative
     * @param smooth not used: the bar jumps
     */
    public void scrollTo(int offset, boolean smooth) {
        if (offset != this.scrollOffset) {
            this.scrollOffset = offset;
            ActiveMedia screen = getScreen();
            // A screen not shown now is repainted when it is shown.
            if (screen != null && screen == Layout.currentScreen) {
                screen.repaint();
            }
        }
    }

    /**
     * @return the height of the visible area
     */
    public int getViewportHeight() {
        // An unscrolled bar's visible area is its own measured height.
        return this.maxHeight > 0 ? this.maxHeight : this.measuredHeight;
    }

    /**
     * Sets the height of the visible area.
     */
    public void setMaxHeight(int height) {
        this.maxHeight = height;
    }

    /**
     * @return true when the item at the index lies in the visible area
     */
    public boolean isVisibleIndex(int index) {
        if (index < 0 || index >= items.size()) {
            return false;
        }
        Widget item = getItem(index);
        int top = item.offsetY + this.scrollOffset;
        // An item partly in the visible area counts as visible.
        return top + item.measuredHeight > 0 && top < getViewportHeight();
    }

    /**
     * Closes an open popup of the focused item.
     */
    public void deactivate() {
        if (this.focusedItem instanceof ActionBar) {
            ((ActionBar) this.focusedItem).deactivate();
        }
    }

    /**
     * @param listener told when an item changes state
     */
    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * Tells the ItemListener of the bar, or of the nearest bar above it, that the item changed.
     */
    public void notifyItemChanged(Widget item) {
        // The nearest bar with a listener is told, and no other; with none on the way up, nobody
        // is told.
        for (Widget w = this; w != null; w = w.parent) {
            if (w instanceof ActionBar && ((ActionBar) w).itemListener != null) {
                ((ActionBar) w).itemListener.visitItem(item);
                return;
            }
        }
    }

    /**
     * @param handler told when an item is shown with the screen (200) or hidden with it (300)
     */
    public void addListener(ActionHandler handler) {
        if (this.handlers == null) {
            this.handlers = new Vector();
        }
        // A handler added twice is told once.
        if (!this.handlers.contains(handler)) {
            this.handlers.addElement(handler);
        }
    }

    /**
     * @return the number of laid out items that are visible, or 0 before the first layout
     */
    public int getState() {
        if (!this.laidOut) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (isVisibleIndex(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows the screen holding the bar.
     */
    public void show() {
        ActiveMedia screen = getScreen();
        if (screen != null && Layout.display != null) {
            Layout.show(Layout.display, screen);
        }
    }

    public void onShow() {
        this.shown = true;
        Widget[] all = getItems();
        for (int i = 0; i < all.length; i++) {
            // Each item is shown before the handlers hear of it.
            all[i].onShow();
            if (this.handlers != null) {
                for (int h = 0; h < this.handlers.size(); h++) {
                    ((ActionHandler) this.handlers.elementAt(h)).handle(this, 200, all[i]);
                }
            }
        }
    }

    public void onHide() {
        this.shown = false;
        Widget[] all = getItems();
        for (int i = 0; i < all.length; i++) {
            // Each item is hidden before the handlers hear of it.
            all[i].onHide();
            if (this.handlers != null) {
                for (int h = 0; h < this.handlers.size(); h++) {
                    ((ActionHandler) this.handlers.elementAt(h)).handle(this, 300, all[i]);
                }
            }
        }
    }
}
