/**
 * The implementation of MediaComparator interface, sorting a list of
 * MediaEntity objects by their long display name.
 */
public class ComparatorByName implements MediaComparator {

	/**
	 * Compare the elements o1 and o2 by their lower-cased long display names,
	 * in descending order.
	 * 
	 * @param o1
	 *            first MediaEntity element
	 * @param o2
	 *            second MediaEntity element
	 * @return the negated result of comparing the names, or zero if either
	 *         argument is not a MediaEntity.
	 */
	public int compare(Object o1, Object o2) {

		int i = 0;
		// A pair that is not two MediaEntity objects yields 0 and is kept as equal.
		if ((o1 instanceof MediaEntity) && (o2 instanceof MediaEntity)) {
			MediaEntity me1 = (MediaEntity) o1;
			MediaEntity me2 = (MediaEntity) o2;
			// Lower-casing makes names that differ only in case compare equal; compareTo then
			// orders by character code, not by locale rules.
			String dn1 = me1.getLongDisplayName().toLowerCase();
			String dn2 = me2.getLongDisplayName().toLowerCase();
			i = dn1.compareTo(dn2);

		}
		// The sign is flipped for descending order. "a" against "b" gives -1 from compareTo, so
		// this returns 1 and "b" sorts first.
		return (-i);
	}

}
