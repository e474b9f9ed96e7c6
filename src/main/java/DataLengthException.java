/**
 * Subtype of RuntimeCryptoException with an optional message.
 */
public class DataLengthException extends RuntimeCryptoException {
    public DataLengthException() {
    }

    /**
     * The message goes to RuntimeCryptoException unchanged; the no-argument form leaves it unset.
     */
    public DataLengthException(String msg) {
        super(msg);
    }
}
