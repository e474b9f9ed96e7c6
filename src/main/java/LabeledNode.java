/**
 * A FormScreen created from a label and an optional listener.
 */
public class LabeledNode
        extends FormScreen
{
    public LabeledNode(final String label) {
        super(label);
    }
    
    public LabeledNode(final String label, final ChangeListener changeListener) {
        super(label, changeListener);
    }
}
