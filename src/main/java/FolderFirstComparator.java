/**
 * Compares two MediaEntities in two steps:
 * <ol>
 * <li> Order the elements by the enabled state of their last entry.</li>
 * <li> Order by date. <br>
 * If both have the same state, then their order is managed by the date.
 * </ol>
 * 
 */
public class FolderFirstComparator implements MediaComparator {

	/**
	 * Compares two elements.
	 * 
	 * @param e1 the first element.
	 * @param e2 the second element.
	 * 
	 * @return 1 if only e1 is enabled, -1 if only e2 is enabled, otherwise the
	 *         date comparison; 0 if either is not a MediaEntity.
	 */
	public int compare(final Object e1, final Object e2) {

		// Only manages MediaEntities
		if (e1 instanceof MediaEntity && e2 instanceof MediaEntity) {
			// Both entities must have a last entry, or this throws a NullPointerException.
			final boolean enabled1 = ((MediaEntity) e1).getLastEntry().isEnabled();
			final boolean enabled2 = ((MediaEntity) e2).getLastEntry().isEnabled();
			
			// First: Order by enabled state.

			if (enabled1 && !enabled2) {
				// An enabled entry sorts after a disabled one; a caller wanting folders first must
				// rely on that order.
				return 1;
			} else if (!enabled1 && enabled2) {
				return -1;
			}
			
			// Same state: order by date
			ItemDateComparator comparator = new ItemDateComparator();
			// Same enabled state: the date comparator decides.
			return comparator.compare(e1, e2);
		}
		// If not media entities, always the same
		return 0;

	}
}
