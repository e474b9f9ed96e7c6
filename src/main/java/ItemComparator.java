/**
 * Orders {@link MediaEntity} objects by timestamp, newest first.
 * <p/>
 * compare method returns:
 *          o1 older than o2              1
 *          otherwise                    -1
 *          not both MediaEntity          0
 */
public class ItemComparator implements MediaComparator {

    public ItemComparator() {
    }

    /**
     * Compare objects method.
     *
     * @param o1 first object to compare
     * @param o2 second object to compare
     * @return 0 if o1 or o2 is not a MediaEntity<br>
     *          1 if o1 has an earlier timestamp than o2<br>
     *         -1 otherwise<br>
     */
    public int compare(Object o1, Object o2) {
        int result = 0;

        // Any non-MediaEntity argument makes the pair compare as equal.
        if (o1 instanceof MediaEntity && o2 instanceof MediaEntity) {
            MediaEntity object1 = (MediaEntity) o1;
            MediaEntity object2 = (MediaEntity) o2;

            // Example: timestamps 100 and 200 give -100, so the older first item sorts after the
            // newer one.
            long difference = object1.getTimestamp() - object2.getTimestamp();

            if (difference < 0) {
                result = 1;
            } else {
                result = -1;
            }
        }

        return result;
    }
}
