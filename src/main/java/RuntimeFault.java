/**
 * Unchecked exception, with or without a message.
 */
public class RuntimeFault
        extends RuntimeException
{
    public RuntimeFault() {}
    public RuntimeFault( final String msg) {
        super(msg);
    }
}
