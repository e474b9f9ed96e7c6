import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * State of the album synchronisation, kept as record 1 of the store "albumConfig": the timestamp
 * the client sends with the next sync (header x-client-timestamp) and the timestamp the server
 * sent in its last answer (album_timestamp). Both start as "0", since the timestamp goes out as a
 * header and must never be null.
 */
public class AlbumConfig implements StreamPersistable {

    /**
     * Timestamp of the album map the client holds.
     */
    private String timestamp = "0";

    /**
     * Timestamp received from the server with the last sync.
     */
    private String serverTimestamp = "0";

    /**
     * Stream layout: timestamp, server timestamp (both writeUTF).
     */
    public void write(DataOutputStream out) throws IOException {
        // The write order must match read. Reordering or adding fields leaves stored records
        // unreadable.
        out.writeUTF(timestamp);
        out.writeUTF(serverTimestamp);
    }

    /**
     * Reads the fields in the order write puts them.
     */
    public void read(DataInputStream in) throws IOException {
        // A record shorter than two UTF strings makes readUTF throw EOFException.
        timestamp = in.readUTF();
        serverTimestamp = in.readUTF();
    }

    /**
     * @param timestamp the timestamp of the album map the client holds
     */
    public void setTimestamp(String timestamp) {
        // writeUTF throws NullPointerException on null, so neither timestamp may be set to null.
        this.timestamp = timestamp;
    }

    /**
     * @return the timestamp of the album map the client holds
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @param serverTimestamp the timestamp the server sent
     */
    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    /**
     * @return the timestamp the server sent
     */
    public String getServerTimestamp() {
        return serverTimestamp;
    }
}
