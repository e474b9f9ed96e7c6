import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen showing its items as a grid of tiles that the keys move the focus through, with an
 * optional status bar at the top, a navigation area drawn by subclasses, and gallery nodes
 * (FilterNode) that can be shown, hidden and selected.
 */
public abstract class ItemGridScreen extends FormScreen {

    /** The gallery nodes. */
    private Vector nodes = new Vector();
    /**
     * -1 means no node is selected; any out-of-range index reads as none.
     */
    private int selectedNode = -1;
    private StatusBarPanel statusBar;

    /**
     * @param title title of the screen
     */
    public ItemGridScreen(String title) {
        this(title, null);
    }

    /**
     * @param title title of the screen
     * @param style screen style
     */
    public ItemGridScreen(String title, ChangeListener style) {
        super(title, style);
        // The grid replaces the action bar's view so the items are laid out as tiles.
        this.actionBar.view = new TileLayout();
    }

    /**
     * @return the item at the index
     */
    public Widget itemAt(int index) {
        return getItem(index);
    }

    /**
     * @return the number of items
     */
    public int itemCount() {
        return size();
    }

    /** Same as itemCount. */
    public int getEntryCount() {
        return size();
    }

    /**
     * @return the focused item, or null
     */
    public Widget getSelected() {
        return getFocusedItem();
    }

    /**
     * Focuses the item; null does nothing.
     */
    public void focusItem(Widget item) {
        if (item != null) {
            focus(item);
        }
    }

    /**
     * Scrolls the items by the given number of pixels (negative scrolls down the list).
     */
    public void scroll(int dy) {
        int offset = this.actionBar.scrollOffset + dy;
        // Offset 0 is the top and offsets only go negative. For example, offset -30 plus dy 50
        // gives 20, which is clamped to 0.
        this.actionBar.scrollTo(offset > 0 ? 0 : offset, false);
    }

    /**
     * Lays the items out again and repaints.
     */
    public void refreshView() {
        this.actionBar.invalidate();
        repaint();
    }

    /**
     * Repaints the screen.
     */
    public void requestRepaint() {
        repaint();
    }

    /** Same as setStyle. */
    public void setStyleObject(ChangeListener style) {
        setStyle(style);
    }

    /**
     * @return true while the command menu is open over the grid
     */
    public boolean isVisible() {
        return isActive();
    }

    /**
     * Shows a status bar of the given height at the top of the screen, above the grid.
     */
    public void setStatusBarHeight(int height, StatusBarPanel bar) {
        // topSpace keeps the grid below the bar; the bar is pointed back at this screen.
        this.topSpace = height;
        this.statusBar = bar;
        bar.screen = this;
        repaint();
    }

    public void paintScreen(Graphics g) {
        super.paintScreen(g);
        paintNavigator(g);
        if (this.statusBar != null) {
            // The bar is drawn last, just below the title, so it covers the grid and navigator
            // beneath it.
            this.statusBar.render(0, this.titleHeight, 0, getWidth(), g);
        }
    }

    /**
     * Paints the navigation area over the grid; the base paints none.
     */
    public void paintNavigator(Graphics g) {
    }

    /**
     * Handles a key press; the base sends it to the grid.
     * @return true when the key was used
     */
    public boolean handleKey(int keyCode, int gameAction) {
        // Subclasses override this and call it for keys they don't use.
        return isMoveAllowed(keyCode, gameAction);
    }

    public boolean handleKeyPressed(int keyCode, int gameAction) {
        // Key presses go through handleKey so subclass overrides take effect.
        return handleKey(keyCode, gameAction);
    }

    public int getNodeCount() {
        return this.nodes.size();
    }

    public FilterNode getNode(int index) {
        // A bad index throws ArrayIndexOutOfBoundsException from Vector.elementAt.
        return (FilterNode) this.nodes.elementAt(index);
    }

    /**
     * Selects the node at the index.
     */
    public void selectNode(int index) {
        // The index is not checked; an out-of-range value makes getSelectedNode return null.
        this.selectedNode = index;
        repaint();
    }

    /**
     * @return the selected node, or null
     */
    public FilterNode getSelectedNode() {
        if (this.selectedNode < 0 || this.selectedNode >= this.nodes.size()) {
            return null;
        }
        return getNode(this.selectedNode);
    }

    /**
     * @return the node whose content is the given object, or null
     */
    public FilterNode findNode(Object content) {
        for (int i = 0; i < this.nodes.size(); i++) {
            // Contents are compared by identity, not equals; the first match wins.
            if (getNode(i).getContent() == content) {
                return getNode(i);
            }
        }
        return null;
    }
}
