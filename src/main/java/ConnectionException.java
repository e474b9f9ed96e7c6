/**
 * A failure answered by the server: a category (400 authentication, 500 roaming, 600 not
 * provisioned, 800 billing) and, within it, the error code (401, 402, 501, 601, 801).
 */
public class ConnectionException extends Exception {
    private int code;
    private int errorCode;

    /**
     * Both numbers go into the message, e.g. "Connection error 500/501"; the fields are set only
     * here and never changed afterwards.
     */
    public ConnectionException(int code, int errorCode) {
        super("Connection error " + code + "/" + errorCode);
        this.code = code;
        this.errorCode = errorCode;
    }

    /**
     * The category, e.g. 500.
     */
    public int getCode() {
        return code;
    }

    /**
     * The error code within the category, e.g. 501.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
