/**
 * Thrown when an upload connection is stopped while it runs.
 */
public class ConnectionInterruptedException extends Exception {
    /**
     * The message is passed to Exception unchanged and is the only state kept.
     */
    public ConnectionInterruptedException(String msg) {
        super(msg);
    }
}
