/**
 * Subtype of RuntimeFault with an optional message.
 */
public class LabelItem extends RuntimeFault {
    public LabelItem() {
    }

    public LabelItem(String msg) {
        super(msg);
    }
}
