/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which neither
 * the emulator nor any package provides.
 */
package javax.microedition.pim;

/**
 * Stand-in for the exception thrown when a field is used that the list does not
 * keep.
 */
public class UnsupportedFieldException extends RuntimeException {

    /**
     * Creates the exception with a message.
     *
     * @param detailMessage the message
     */
    public UnsupportedFieldException(String detailMessage) {
        super(detailMessage);
    }
}
