import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Object that has the capability to persist its state to a DataOutputStream and
 * the capability to recover it's state by reading from the same stream where
 * it was previously written.
 */
public abstract interface StreamPersistable
{
    /**
     * Implementations must write fields in the same order that read consumes them.
     */
    public abstract void write(DataOutputStream out) throws IOException;
    
    public abstract void read(DataInputStream in) throws IOException;
}
