/**
 * Orders media entities so that ones without history sort before ones with history, and falls back
 * to ItemDateComparator when both match; non-entity arguments compare as equal.
 */
public class HistoryThenDateComparator implements MediaComparator {
   public int compare(Object a, Object b) {
      int result = 0;
      if (!(a instanceof MediaEntity) || !(b instanceof MediaEntity)) {
         return 0;
      } else {
         MediaEntity me1 = (MediaEntity)a;
         MediaEntity me2 = (MediaEntity)b;
         boolean visited1 = me1.hasHistory();
         boolean visited2 = me2.hasHistory();
         if (visited1 && !visited2) {
            result = 1;
         } else if (!visited1 && visited2) {
            result = -1;
         } else {
            result = (new ItemDateComparator()).compare(a, b);
         }

         return result;
      }
   }
}
