/*
 * Persists an id, a label and an integer version as two UTF strings followed by an int. read must
 * consume the fields in the same order that write emits them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IdLabelRecord
        implements StreamPersistable
{
    private String entryId = "";
    private String label = "";
    /**
     * Starts at 11 and changes only when read loads a stored value.
     */
    private int version = 11;
    
    public void write(DataOutputStream out) throws IOException {
        writeNonNullString(out, this.entryId);
        writeNonNullString(out, this.label);
        out.writeInt(this.version);
    }
    
    public void read(DataInputStream dataInputStream) throws IOException {
        this.entryId = dataInputStream.readUTF();
        this.label = dataInputStream.readUTF();
        this.version = dataInputStream.readInt();
    }
    
    public void setEntryId( final String entryId) {
        this.entryId = entryId;
    }
    
    public String getEntryId() {
        return this.entryId;
    }
    
    public void setLabel( final String label) {
        this.label = label;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    /**
     * Null is written as an empty string, so a record read back holds "" rather than null.
     */
    private void writeNonNullString( final DataOutputStream out, final String val) throws IOException{
        if (val != null) {
            out.writeUTF(val);
        }
        else {
            out.writeUTF("");
        }
    }
    
    public String toString() {
        return "[id=" + this.entryId + ", label=" + this.label + "]";
    }
}
