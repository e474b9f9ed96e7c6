/**
 * Subtype of BaseException with an optional message.
 */
public class DataException extends BaseException {
   public DataException() {
   }

   public DataException(String msg) {
      super(msg);
   }
}
