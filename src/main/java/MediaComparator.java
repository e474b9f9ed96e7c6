/**
 * Contract for ordering two objects; ItemDateComparator implements it using media timestamps.
 */
public interface MediaComparator {
    int compare(Object item1, Object item2);
}
