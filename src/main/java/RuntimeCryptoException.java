/**
 * Unchecked exception, so callers need not declare it, built with or without a message.
 */
public class RuntimeCryptoException
        extends RuntimeException
{
    public RuntimeCryptoException() {}
    public RuntimeCryptoException( final String msg) {
        super(msg);
    }
}
