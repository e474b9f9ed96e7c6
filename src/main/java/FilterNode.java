/**
 * A gallery node with a content object (a TextFilter or a group), a key, and child nodes it
 * selects among.
 */
public class FilterNode extends StyledNode {

    private Object content;
    private String key;
    /** The node that selects among the children; the node itself. */
    public FilterNode selector = this;

    /**
     * @param key key of the node
     * @param content content of the node
     * @param style style of the node
     */
    public FilterNode(String key, Object content, ChangeListener style) {
        super(style);
        this.key = key;
        this.content = content;
    }

    public Object getContent() {
        return this.content;
    }

    public String getKey() {
        return this.key;
    }

    public int getChildCount() {
        return size();
    }

    public FilterNode getChild(int index) {
        // Every child must be a FilterNode; any other widget here makes the cast fail.
        return (FilterNode) getItem(index);
    }

    /**
     * @return the selected (focused) child, or null
     */
    public FilterNode getSelected() {
        return (FilterNode) getFocusedItem();
    }

    /**
     * Scrolls so that the child at the index is at the top.
     */
    public void setTopIndex(int index) {
        if (index >= 0 && index < size()) {
            // An index out of range is ignored. Scrolling by minus the child's offsetY brings its
            // top to the top of the view.
            scrollTo(-getItem(index).offsetY, false);
        }
    }

    /**
     * Selects the child at the index; -1 selects none.
     */
    public void setSelectedIndex(int index) {
        // Only -1 clears the focus; any other value goes to setFocusedIndex unchecked.
        if (index == -1) {
            clearFocus(0);
        } else {
            setFocusedIndex(index);
        }
    }
}
