/**
 * Orders MediaEntity objects with history ahead of those without and breaks ties with
 * ItemDateComparator. Any pair that is not two MediaEntity objects compares as equal.
 */
public class ComparatorByType implements MediaComparator
{
    public int compare(Object d1, Object d2)
    {
        if(d1 instanceof MediaEntity && d2 instanceof MediaEntity)
        {
            boolean history1 = ((MediaEntity) d1).hasHistory();
            boolean history2 = ((MediaEntity) d2).hasHistory();
            if(!history1 && history2)
                return 1;
            if(history1 && !history2)
                return -1;
            return new ItemDateComparator().compare(d1, d2);
        }
        return 0;
    }
}
