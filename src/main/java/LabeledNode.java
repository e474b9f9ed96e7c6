/**
 * A DestinationForm2 created from a label and an optional listener.
 */
public class LabeledNode
        extends DestinationForm2
{
    public LabeledNode(final String label) {
        super(label);
    }
    
    public LabeledNode(final String label, final ChangeListener changeListener) {
        super(label, changeListener);
    }
}
