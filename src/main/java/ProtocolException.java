/**
 * Checked exception that carries only a message, passed straight to Exception.
 */
public class ProtocolException
        extends Exception
{
    public ProtocolException( final String msg)
    {
        super(msg);
    }
}
