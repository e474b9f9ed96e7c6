/**
 * Subtype of CryptoException with an optional message.
 */
public class InvalidCipherTextException extends CryptoException {
   /**
    * The message is left to CryptoException's no-argument constructor.
    */
   public InvalidCipherTextException() {
   }

   public InvalidCipherTextException(String msg) {
      super(msg);
   }
}
