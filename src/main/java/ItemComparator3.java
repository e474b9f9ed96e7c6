/**
 * Returns negative, zero or positive, like a usual comparator.
 */
public interface ItemComparator3 {
    int compare(Object item1, Object item2);
}
