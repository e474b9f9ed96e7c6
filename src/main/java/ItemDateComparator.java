/**
 * Orders MediaEntity objects by timestamp: 1 when the first is later, otherwise -1, and 0 when
 * either argument is not a MediaEntity.
 */
public class ItemDateComparator implements MediaComparator {
    public ItemDateComparator() {
    }
    
    public int compare(Object obj1, Object obj2) {
        if (obj1 instanceof MediaEntity && obj2 instanceof MediaEntity) {
            MediaEntity me1 = (MediaEntity) obj1;
            MediaEntity me2 = (MediaEntity) obj2;
            if (me1.getTimestamp() - me2.getTimestamp() > 0) {
                return 1;
            }
            return -1;
        }
        return 0;
    }
}
