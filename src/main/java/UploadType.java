/*
 * Base for the per-upload metadata value sets that persist themselves to data streams.
 * createForType picks the concrete subclass from an upload type code. write and read store title
 * and description, and then hand the rest of the stream to the subclass. The two methods use the
 * same order, which must stay matched.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class UploadType implements StreamPersistable{

    private Logger logger = Logger.getLogger("AbstractMediaValueSet");
    
    public String title = "";
    
    public String description = "";

    public String summary = "";
    
    public byte[] rawData;

    /**
     * Only the destination and postcard upload types are known. Any other code throws
     * IllegalArgumentException.
     */
    public static UploadType createForType(int type) {
        switch (type){
            case UploadEntity.TYPE_DESTINATION_UPLOAD:
                return new UploadValueSet();
            case UploadEntity.TYPE_POSTCARD_UPLOAD:
                return new PostcardValueSet();
            default:
                throw new IllegalArgumentException("[createMediaValueSetForType] No value set of this type.");
        }
    }
    
    public abstract int getTypeId();

    public abstract String getContentXml();
    
    public abstract void writeValues(DataOutputStream out) throws IOException;
    
    public abstract void readValues(DataInputStream in) throws IOException;

    /**
     * The order title, description, then subclass values must match read exactly, or the fields
     * will be read from the wrong positions. writeUTF throws NullPointerException on a null title
     * or description.
     */
    public void write(DataOutputStream out) throws IOException{
        out.writeUTF(getTitle());
        out.writeUTF(getDescription());
        writeValues(out);
    }

    /**
     * Values come back through the setters, so setTitle logs each restored title.
     */
    public void read(DataInputStream in) throws IOException{
        setTitle(in.readUTF());
        setDescription(in.readUTF());
        readValues(in);
    }

    public void setTitle(String title) {
        logger.info("setTitle() title=" + title);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }


    /**
     * Used for logging, and shows only the type id, title and description.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("\n");
        buf.append("type:").append(getTypeId()).append("\n");
        buf.append("_title:").append(getTitle()).append("\n");
        buf.append("_description:").append(getDescription());
        return buf.toString();
    }
}
