/**
 * A gallery node: a container widget whose style the gallery hands on to other nodes.
 */
public class StyledNode extends ActionBar {

    /**
     * @param style style of the node
     */
    public StyledNode(ChangeListener style) {
        // A gallery node always passes false as the first ActionBar argument.
        super(false, style);
    }
}
