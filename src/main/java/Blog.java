/*
 * Holds a name and a list of ActionRequest entries, and turns them into a binary stream form and
 * an XML string. write puts the name as UTF, then the entry count as an int, then each entry's own
 * writeTo output; read expects exactly that order back. toXml wraps each entry's toXml output in
 * an album element inside a blog element that carries the name.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * XML Blog
 */
public class Blog implements StreamPersistable {

    private Logger logger = Logger.getLogger("SyncTransaction");
    // Properties
    private String name;
    private Vector albums;

    /**
     * Default Constructor
     */
    public Blog() {
        logger.setLevel(LogLevel.levelInfo);
        this.name = "Photobox";
        // Starts with the default name and an empty list with room for 5 entries; the list grows
        // past that.
        this.albums = new Vector(5);
    }

    public void read(DataInputStream pInputStream) throws IOException {
        this.name = pInputStream.readUTF();
        int size = pInputStream.readInt();
        ActionRequest album = null;
        for (int x=0; x < size; x++) {
            album = new ActionRequest();
            album.readFrom(pInputStream);
            // Entries read are appended to what the list already holds, so only reading into a new
            // Blog gives exactly the stored entries.
            this.albums.addElement(album);
        }
    }

    public void write(DataOutputStream pOutputStream) throws IOException {
        pOutputStream.writeUTF(this.name);
        int size = this.albums.size();
        pOutputStream.writeInt(size);
        ActionRequest album = null;
        for (int x=0; x < size; x++) {
            album = (ActionRequest)this.albums.elementAt(x);
            album.writeTo(pOutputStream);
        }
    }

    public String toXml() {
        StringBuffer sb = new StringBuffer("<blog");

        sb.append(" name=\"").append(this.name).append("\"");

        sb.append(">\n");
        ActionRequest album = null;
        int size = this.albums.size();
        for (int x = 0; x < size; x++) {
            album = (ActionRequest) this.albums.elementAt(x);
            sb.append("<album>").append(album.toXml()).append("</album>\n");
        }

        // End
        sb.append("</blog>");
        return sb.toString();
    }

    /**
     * Add album
     */
    public void addAlbum(ActionRequest pAlbum) {
        this.albums.addElement(pAlbum);
    }

    public Vector getAlbums() {
        // Returns the list itself, so entries a caller adds or removes show up in later write and
        // toXml calls.
        return this.albums;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

}
