/**
 * Checked exception of the crypto code, with or without a message.
 */
public class CryptoException extends Exception {

    /**
     * Creates the exception without a message.
     */
    public CryptoException() {
    }

    /**
     * Creates the exception with a message.
     *
     * @param msg the message.
     */
    public CryptoException(String msg) {
        // Only a message is kept, no cause, so details have to go into its text.
        super(msg);
    }
}
