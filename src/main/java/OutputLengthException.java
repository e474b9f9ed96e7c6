/**
 * Unchecked exception thrown when an output buffer is too short for the bytes a cipher produces.
 */
public class OutputLengthException extends DataLengthException {

    /**
     * Creates the exception with a message.
     *
     * @param msg the message.
     */
    public OutputLengthException(String msg) {
        // The message goes unchanged to DataLengthException; callers need not declare this.
        super(msg);
    }
}
