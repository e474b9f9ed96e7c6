import javax.microedition.lcdui.Image;

/**
 * A form screen: a vertical list of widgets in an ActionBar that keys scroll and move the focus
 * through. Items are added with a style of their own or keep the one they were made with.
 */
public class FormScreen extends ActiveMedia {

    /** The container holding the items. */
    public ActionBar actionBar;

    /**
     * @param title title of the form
     */
    public FormScreen(String title) {
        this(title, null);
    }

    /**
     * @param title title of the form
     * @param style screen style, or null for a plain one
     */
    public FormScreen(String title, ChangeListener style) {
        super(title, style, false);
        this.actionBar = new ActionBar(true, Layout.emptyStyle);
        // The bar keeps a link back to this screen and is flagged embedded before it becomes the
        // content, so widgets added to it are what the form shows.
        this.actionBar.screen = this;
        this.actionBar.embedded = true;
        this.content = this.actionBar;
    }

    /**
     * Sets the screen style and repaints.
     */
    public void setStyle(ChangeListener style) {
        this._style = style;
        // The bar is invalidated before the repaint so the next paint does not reuse its layout
        // from the old style.
        this.actionBar.invalidate();
        repaint();
    }

    /**
     * Appends a widget.
     * @return its index
     */
    public int append(Widget item) {
        return this.actionBar.addItem(item);
    }

    /**
     * Appends a widget with the given style.
     * @return its index
     */
    public int append(Widget item, ChangeListener style) {
        // A null style keeps the style the widget was made with.
        if (style != null) {
            // The style is set on the widget itself, not just for this form.
            item.setStyleObject(style);
        }
        return append(item);
    }

    /**
     * Appends an image with the given style; a null image appends nothing.
     * @return its index, or -1
     */
    public int append(Image image, ChangeListener style) {
        if (image == null) {
            return -1;
        }
        return append(new ImageTextItem(null, image, 0, null, style));
    }

    /** Same as append. */
    public int addItem(Widget item) {
        return append(item);
    }

    /** Same as append. */
    public int addItem(Widget item, ChangeListener style) {
        return append(item, style);
    }

    /** Same as append. */
    public int addItem(Image image, ChangeListener style) {
        return append(image, style);
    }

    /** Same as append. */
    public int appendWithStyle(Widget item, ChangeListener style) {
        return append(item, style);
    }

    /** Same as append. */
    public int appendItem(Widget item) {
        return append(item);
    }

    /** Same as append. */
    public int addImage(Image image, ChangeListener style) {
        return append(image, style);
    }

    /**
     * Appends a line of text in the plain text style.
     * @return its index
     */
    public int addText(String text) {
        return addText(text, Layout.TEXT);
    }

    /**
     * Appends a line of text.
     * @return its index
     */
    public int addText(String text, ChangeListener style) {
        return append(new TextItem(null, text, style));
    }

    /** Same as addText. */
    public int addHeader(String text, ChangeListener style) {
        return addText(text, style);
    }

    /**
     * Inserts a widget before the given index.
     */
    public void insertItem(int index, Widget item) {
        // Widgets at and after index move up by one.
        this.actionBar.insertItem(index, item);
    }

    /**
     * Replaces the widget at the given index.
     */
    public void set(int index, Widget item) {
        // Removing and inserting at the same index leaves every other widget's index unchanged.
        this.actionBar.removeItem(index);
        this.actionBar.insertItem(index, item);
    }

    /** Same as set. */
    public void setItem(int index, Widget item) {
        set(index, item);
    }

    /**
     * Removes the widget at the given index.
     */
    public void removeItem(int index) {
        this.actionBar.removeItem(index);
    }

    /**
     * Removes all widgets.
     */
    public void removeAllItems() {
        // Removing from the end means no remaining widget shifts its index; an empty form skips
        // the loop.
        while (this.actionBar.size() > 0) {
            this.actionBar.removeItem(this.actionBar.size() - 1);
        }
        // Reset so widgets added later are shown from the top, not at the old scroll position.
        this.actionBar.scrollOffset = 0;
    }

    /** Same as removeAllItems. */
    public void clearItems() {
        removeAllItems();
    }

    /** Same as removeAllItems. */
    public void deleteAll() {
        removeAllItems();
    }

    /** Same as removeAllItems. */
    public void clearContent() {
        removeAllItems();
    }

    /**
     * @return the widget at the given index
     */
    public Widget getItem(int index) {
        return this.actionBar.getItem(index);
    }

    /**
     * @return the number of widgets
     */
    public int size() {
        return this.actionBar.size();
    }

    /** Same as size. */
    public int getItemCount() {
        return size();
    }

    /** Same as size. */
    public int getCount() {
        return size();
    }

    /**
     * @return the focused widget, or null
     */
    public Widget getFocusedItem() {
        return this.actionBar.getFocusedItem();
    }

    /**
     * @return the form's bar, whose focused item is the focused widget (the settings forms grow
     * the focused tag group through it)
     */
    public Widget getCurrent() {
        // Unlike getCurrentItem, this returns the bar itself, not the focused widget.
        return this.actionBar;
    }

    /** Same as getFocusedItem. */
    public Widget getCurrentItem() {
        return getFocusedItem();
    }

    /** Same as getFocusedItem. */
    public Widget getSelectedItem() {
        return getFocusedItem();
    }

    /**
     * @return the index of the focused widget, -1 for none
     */
    public int getFocusedIndex() {
        return this.actionBar.getFocusedIndex();
    }

    /** Same as getFocusedIndex. */
    public int getIndex() {
        return getFocusedIndex();
    }

    /**
     * Focuses the widget at the given index.
     */
    public void setFocusedIndex(int index) {
        this.actionBar.setFocusedIndex(index);
    }

    /** Same as setFocusedIndex. */
    public void setSelectedIndex(int index) {
        setFocusedIndex(index);
    }

    /** Same as setFocusedIndex. */
    public void setFocusIndex(int index) {
        setFocusedIndex(index);
    }

    /**
     * @param listener told when a widget of the form changes state
     */
    public void setItemListener(ItemListener listener) {
        this.actionBar.setItemListener(listener);
    }

    /**
     * Lets the widgets free their images.
     */
    public void release() {
        Widget[] all = this.actionBar.getItems();
        for (int i = 0; i < all.length; i++) {
            // onUpdate is the release hook; the widgets stay in the form and it can still be
            // shown.
            all[i].onUpdate();
        }
    }
}
