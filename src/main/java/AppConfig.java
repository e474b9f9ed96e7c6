/*
 * Holds the application's settings in fields with plain getters and setters, and saves and
 * restores them through write and read. Both methods walk the fields in one fixed order: locale,
 * country, language, networkMode, stickyMode, largeThumbSize, uploadUrl, uploadMode, sortMode,
 * activationStatus, enabled, ready, photoRememberMode, photoDefaultDestination, videoRememberMode,
 * videoDefaultDestination. The stream carries no names, tags or version, so a field added or moved
 * must change both methods the same way.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AppConfig implements StreamPersistable {
    /**
     * These defaults last only until read runs, because read replaces every one of the sixteen
     * fields with the stored value.
     */
    private String locale = "en_UK";
    private String country = "UK";
    private String language = "en";


    public int networkMode = 100;
    public int stickyMode = 200;
    public int largeThumbSize = 300;

    public String uploadUrl = "";

    public int uploadMode = 400;
    private int sortMode = 504;

    /**
     * activationStatus is a string, not a number, and its default "0" is written as text.
     */
    public String activationStatus = "0";

    private boolean enabled = false;

    private boolean ready = false;
    private int photoRememberMode = 601;
    private String photoDefaultDestination = "";

    public int videoRememberMode = 601;
    public String videoDefaultDestination = "";


    /**
     * locale, uploadUrl and activationStatus are stored as an empty string when null, and come
     * back as empty, not null.
     */
    public void write(DataOutputStream out) throws IOException {
        if (locale != null) {
            out.writeUTF(locale);
        } else {
            out.writeUTF("");
        }
        // country, language, photoDefaultDestination and videoDefaultDestination have no null
        // check, so writeUTF throws if any was set to null.
        out.writeUTF(country);
        out.writeUTF(language);

        // Each int is written as four big-endian bytes and each boolean as one byte. Each string
        // is written as a two-byte length followed by modified UTF-8, so a string whose encoding
        // exceeds 65535 bytes makes writeUTF throw.
        out.writeInt(networkMode);
        out.writeInt(stickyMode);
        out.writeInt(largeThumbSize);

        if (uploadUrl != null) {
            out.writeUTF(uploadUrl);
        } else {
            out.writeUTF("");
        }
        out.writeInt(uploadMode);
        out.writeInt(sortMode);
        if (activationStatus != null) {
            out.writeUTF(activationStatus);
        } else {
            out.writeUTF("");
        }
        out.writeBoolean(enabled);

        // ready goes through isReady here and through setReady in read, while every other field is
        // accessed directly.
        out.writeBoolean(isReady());
        out.writeInt(photoRememberMode);
        out.writeUTF(photoDefaultDestination);
        
        out.writeInt(videoRememberMode);
        out.writeUTF(videoDefaultDestination);


    }

    public void read(DataInputStream in) throws IOException {
        // If the stream is shorter than this layout, a read throws EOFException partway, after the
        // earlier fields have already been overwritten.
        locale = in.readUTF();
        country = in.readUTF();
        language = in.readUTF();

        networkMode = in.readInt() ;
        stickyMode = in.readInt();
        largeThumbSize = in.readInt();

        uploadUrl  = in.readUTF();
        uploadMode = in.readInt();
        sortMode = in.readInt();
        activationStatus = in.readUTF();
        enabled = in.readBoolean();

        setReady(in.readBoolean());
        photoRememberMode = in.readInt();
        photoDefaultDestination = in.readUTF();


        videoRememberMode = in.readInt();
        videoDefaultDestination = in.readUTF();
    }

    public void setSortMode (int mode) {
        this.sortMode = mode;
    }

    public int getSortMode () {
        return this.sortMode;
    }



    /**
     * enabled has no setter, so only read changes it.
     */
    public boolean isEnabled () {
        return this.enabled;
    }

    public String getCountry () {
        return this.country;
    }

    public void setCountry (String country) {
        this.country = country;
    }

    public void setLanguage (String language) {
        this.language = language;
    }

    public String getLanguage () {
        return this.language;
    }


    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void setPhotoRememberMode(int photoRememberMode) {
        this.photoRememberMode = photoRememberMode;
    }

    public int getPhotoRememberMode() {
        return this.photoRememberMode;
    }

    public void setPhotoDefaultDestination(String destinationId) {
        this.photoDefaultDestination = destinationId;
    }

    public String getPhotoDefaultDestination() {
        return this.photoDefaultDestination;
    }

    public void setVideoRememberMode(int videoRememberMode) {
        this.videoRememberMode = videoRememberMode;
    }

    public int getVideoRememberMode() {
        return this.videoRememberMode;
    }

    public String getVideoDefaultDestination() {
        return this.videoDefaultDestination;
    }

    public void setVideoDefaultDestination(String videoDefaultDestination) {
        this.videoDefaultDestination = videoDefaultDestination;
    }
}
