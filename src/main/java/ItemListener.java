/**
 * Callback that receives each Widget passed to visitItem.
 */
public interface ItemListener {

	public void visitItem(Widget item);
}
