/**
 * An upload whose destination or entity settings are missing.
 */
public class IncorrectSettingsException extends Exception {
    /**
     * This is a checked exception, so the upload's callers must catch or declare it.
     */
    public IncorrectSettingsException(String msg) {
        super(msg);
    }
}
