/*
 * Holds an integer action and a PhotoItem payload, and converts them to and from a binary stream
 * and an XML fragment. The binary form is the action as a four-byte big-endian int followed by
 * whatever PhotoItem writes, so readFrom must read in the same order writeTo writes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActionRequest {

    private int action;
    private PhotoItem payload;

    public void readFrom( DataInputStream in )
            throws IOException {
        this.action = in.readInt();
        this.payload = new PhotoItem();
        this.payload.read( in );
    }

    public void writeTo( DataOutputStream out )
            throws IOException {
        out.writeInt( this.action );
        // writeTo and toXml dereference the payload, so it must be set by readFrom or setPayload
        // before either is called.
        this.payload.write( out );
    }

    public String toXml() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "<action>" );
        buffer.append( action );
        buffer.append( "</action>" );
        buffer.append( this.payload.toXml() );
        return buffer.toString();
    }

    public void setAction( int action ) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public void setPayload( PhotoItem payload ) {
        this.payload = payload;
    }

    public PhotoItem getPayload() {
        return payload;
    }
}
