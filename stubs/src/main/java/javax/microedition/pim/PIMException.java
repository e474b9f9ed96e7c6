/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

/**
 * Stand-in for the exception that reports a failed PIM operation, such as using
 * a list that is closed or opening a list that does not exist.
 */
public class PIMException extends Exception {

    /**
     * Creates the exception with a message.
     *
     * @param detailMessage the message
     */
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
