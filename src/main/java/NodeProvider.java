/**
 * Provides a root node and its children.
 */
public interface NodeProvider {
	
	/**
	 * Gets the root node.
	 */
	public FlowState getRoot();
	
	/**
	 * Gets a child of a parent node.
	 * @param parent parent node
	 * @param which which child
	 * @return the child requested.
	 */
	public FlowState getChild(FlowState parent, int which);

}
