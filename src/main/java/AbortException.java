/**
 * An upload given up for good.
 */
public class AbortException extends Exception {
    /**
     * Takes no message or cause: the exception type alone carries the meaning.
     */
    public AbortException() {
    }
}
