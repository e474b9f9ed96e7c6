import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persisted field by field; read must mirror the order and types of write exactly or every later
 * field is misread.
 */
public class AppConfig implements StreamPersistable {
    private String locale = "en_UK";
    private String country = "UK";
    private String language = "en";


    public int smallThumbSize = 100;
    public int mediumThumbSize = 200;
    public int largeThumbSize = 300;

    public String uploadUrl = "";

    public int maxImageSize = 400;
    private int thumbnailSize = 504;

    public String pictureId = "0";

    private boolean enabled = false;

    private boolean ready = false;
    private int errorCode = 601;
    private String errorMessage = "";

    public int statusCode = 601;
    public String statusMessage = "";


    /**
     * locale, uploadUrl and pictureId are stored as an empty string when null, and come back as
     * empty, not null.
     */
    public void write(DataOutputStream out) throws IOException {
        if (locale != null) {
            out.writeUTF(locale);
        } else {
            out.writeUTF("");
        }
        // country, language, errorMessage and statusMessage have no null check, so writeUTF throws
        // if any was set to null.
        out.writeUTF(country);
        out.writeUTF(language);

        out.writeInt(smallThumbSize);
        out.writeInt(mediumThumbSize);
        out.writeInt(largeThumbSize);

        if (uploadUrl != null) {
            out.writeUTF(uploadUrl);
        } else {
            out.writeUTF("");
        }
        out.writeInt(maxImageSize);
        out.writeInt(thumbnailSize);
        if (pictureId != null) {
            out.writeUTF(pictureId);
        } else {
            out.writeUTF("");
        }
        out.writeBoolean(enabled);

        // Goes through the accessor, paired with setReady in read.
        out.writeBoolean(isReady());
        out.writeInt(errorCode);
        out.writeUTF(errorMessage);
        
        out.writeInt(statusCode);
        out.writeUTF(statusMessage);


    }

    public void read(DataInputStream in) throws IOException {
        locale = in.readUTF();
        country = in.readUTF();
        language = in.readUTF();

        smallThumbSize = in.readInt() ;
        mediumThumbSize = in.readInt();
        largeThumbSize = in.readInt();

        uploadUrl  = in.readUTF();
        maxImageSize = in.readInt();
        thumbnailSize = in.readInt();
        pictureId = in.readUTF();
        enabled = in.readBoolean();

        setReady(in.readBoolean());
        errorCode = in.readInt();
        errorMessage = in.readUTF();


        statusCode = in.readInt();
        statusMessage = in.readUTF();
    }

    /**
     * Stored and restored by write and read but not otherwise checked; any int is kept.
     */
    public void setThumbnailSize (int size) {
        this.thumbnailSize = size;
    }

    public int getThumbnailSize () {
        return this.thumbnailSize;
    }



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

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
