/**
 * Exception that carries a message plus a separate detail string returned by getDetail.
 */
public class MessageException extends Exception {
   private String detail;

   public MessageException(String msg, String detail) {
      super(msg);
      this.detail = detail;
   }

   public String getDetail() {
      return this.detail;
   }
}
