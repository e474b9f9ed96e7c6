/**
 * Checked exception of the crypto code, with or without a message.
 */
public class BaseException extends Exception {

    /**
     * Creates the exception without a message.
     */
    public BaseException() {
    }

    /**
     * Creates the exception with a message.
     *
     * @param msg the message.
     */
    public BaseException(String msg) {
        super(msg);
    }
}
