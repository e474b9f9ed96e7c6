/*
 * Holds the state of one media upload and turns it into an XML request and a stored record. toXml
 * builds everything up to an open CDATA section inside mediaContent; the media data goes after it,
 * and getClosingBytes closes the section and the document, so the three parts must be sent in that
 * order. write and read store the fields, credentials and type in one fixed order. The upload
 * type, created from the code given to the constructor, supplies the type id and extra content
 * XML.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UploadEntity implements StreamPersistable {
    private Logger log = Logger.getLogger("UploadEntity");

    /**
     * Type code of an upload to a destination (UploadValueSet).
     */
    public static final int TYPE_DESTINATION_UPLOAD = 1;

    /**
     * Type code of a postcard upload (PostcardValueSet).
     */
    public static final int TYPE_POSTCARD_UPLOAD = 2;


    private UploadType uploadType;
    private String uploadId = "0";
    private String destinationId = "";

    private String caption = "";
    private int progress = 0;
    private boolean enabled = false;
    private boolean completed = false;

    private String username = "";
    private String password = "";

    private MediaEntity mediaItem;


    public UploadEntity(MediaEntity mediaItem, int type) {
        this.mediaItem = mediaItem;
        this.log.setLevel(LogLevel.levelInfo);
        // The type must be non-null for toXml, write, read and getTypeCode, which call it without
        // a check.
        setUploadType(UploadType.createForType(type));
    }

    public void setType(UploadType type) {
        this.uploadType = type;
    }

    public void setUploadType(UploadType uploadType) {
        this.uploadType = uploadType;
    }

    public UploadType getType() {
        return uploadType;
    }

    public byte[] toBytes() {
        return encodeUtf8(toXml());
    }
    private byte[] encodeUtf8(String xml) {
        try {
            return xml.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default encoding if UTF-8 is not supported.
            return xml.getBytes();
        }
    }
    public String toXml() {
        StringBuffer strBuff = new StringBuffer(200);

        strBuff.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        strBuff.append("<upload type=\"");
        strBuff.append(uploadType.getTypeId());
        strBuff.append("\" base64=\"false\">");
        strBuff.append("<uploadId>");
        strBuff.append(uploadId);
        strBuff.append("</uploadId>");
        strBuff.append("<client>");
        strBuff.append("Telco_UGC_PV_JC_2.13.13");
        strBuff.append("</client>");
        // Type 1 writes the chosen destination, with escaped credentials as child elements when
        // both are non-null and as an empty element otherwise; type 2 uses the fixed destination
        // PC; any other type writes no destinations.
        if (uploadType.getTypeId() == TYPE_DESTINATION_UPLOAD) {
            strBuff.append("<destinations>");
            strBuff.append("<destination id=\"").append(destinationId).append("\"");
            // The default empty strings still count as present, so empty username and pw elements
            // are written unless a credential was set to null.
            if (username != null && password != null) {
                strBuff.append(">");
                strBuff.append("<username>");
                strBuff.append(escapeXml(username));
                strBuff.append("</username>");
                strBuff.append("<pw>");
                strBuff.append(escapeXml(password));
                strBuff.append("</pw>");
                strBuff.append("</destination>");
            } else {
                strBuff.append(" />");
            }
            strBuff.append("</destinations>");
        } else if (uploadType.getTypeId() == TYPE_POSTCARD_UPLOAD) {
            strBuff.append("<destinations><destination id=\"PC\" /></destinations>");
        }
        strBuff.append("<mimeType>");
        strBuff.append(this.mediaItem.getMimeType());
        strBuff.append("</mimeType>");
        // This check comes after getTypeId() has already been called above, so a null type fails
        // earlier.
        if(uploadType != null) {
            strBuff.append(uploadType.getContentXml());
        }
        strBuff.append("<mediaContent>");
        strBuff.append("<![CDATA[");

        // the password is masked before the XML is logged
        String logXml = strBuff.toString();
        // Masking works on a copy: the text from the last pw start tag through the end of its
        // five-character closing tag becomes a pw element holding three asterisks, in the logged
        // string only.
        int pwStart = logXml.lastIndexOf("<pw>");
        if (pwStart != -1) {
            logXml = logXml.substring(0, pwStart) + "<pw>***</pw>" + logXml.substring(logXml.indexOf("</pw>", pwStart) + 5);
        }
        log.info("getPreXmlString() XML=" + logXml);
        // The returned XML keeps the real password.
        return strBuff.toString();
    }
    public byte[] getClosingBytes(){
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("]]></mediaContent>");
        strBuff.append("</upload>");
        return encodeUtf8(strBuff.toString());
    }
    /**
     * Write the item to the specified stream
     * @param out the stream to write the item to
     */
    public void write(DataOutputStream out) throws IOException {
        // Fields are written in the same order that read expects them.
        out.writeUTF(getUploadId());
        out.writeUTF(getDestinationId());
        out.writeUTF(getCaption());
        out.writeInt(getProgress());
        out.writeBoolean(isEnabled());
        out.writeBoolean(isCompleted());
        // Null credentials are stored as empty strings, so read gives back empty strings, not
        // null.
        writeString(out, username);
        writeString(out, password);
        uploadType.write(out);
    }


    public void read(DataInputStream in) throws IOException {
        setUploadId(in.readUTF());
        setDestinationId(in.readUTF());
        setCaption(in.readUTF());
        setProgress(in.readInt());
        setEnabled(in.readBoolean());
        setCompleted(in.readBoolean());
        // Java evaluates arguments left to right, so the username is read before the password.
        setCredentials(in.readUTF(), in.readUTF());
        // The type's own data comes last and is read into the type object this entity already
        // holds.
        uploadType.read(in);
    }
    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public void setUploadId(String uploadId) {
        // A null id is ignored and the previous value, "0" by default, is kept.
        if (uploadId != null) {
            this.uploadId = uploadId;
        }
    }

    public String getUploadId() {
        return this.uploadId;
    }

    public int getTypeCode() {
        return uploadType.getTypeId();
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setCompleted(boolean completed) {
        // Completing forces progress to 100; clearing the flag leaves progress unchanged.
        if (completed) {
            setProgress(100);
        }
        this.completed = completed;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Each character is replaced by the entity at the same index of the next array, so the two
     * arrays must keep the same length and order.
     */
    private static String xmlEscapeChars[] = {
            "&", "<", ">", "'", "\"", "¡", "¤", "¢", "£", "¥", "¦", "§", "€", "©", "®", "¿", "‘", "~"};
    private static String xmlEscapeEntities[] = {
            "&amp;", "&lt;", "&gt;", "&apos;", "&quot;", "&#161;", "&#164;", "&#162;", "&#163;",
            "&#165;", "&#166;", "&#167;", "&#8364;", "&#169;", "&#174;", "&#191;", "&#8216;", "&#126;"
    };

    public static String escapeXml(String text) {
        // The ampersand is replaced first, so the ampersands of entities added later are not
        // escaped again: a<b&c becomes a<b&amp;c and then a&lt;b&amp;c.
        for (int i = 0; i < xmlEscapeChars.length; i++) {
            text = UploadEntity.replaceAll(text, xmlEscapeChars[i], xmlEscapeEntities[i]);
        }
        return text;
    }

    private static String replaceAll(String source, String pattern, String replacement) {
        StringBuffer sb = new StringBuffer();
        // Matches are replaced left to right without overlap: x&y& with the ampersand pattern
        // gives x&amp;y&amp;.
        int idx = source.indexOf(pattern);
        while (idx != -1) {
            sb.append(source.substring(0, idx)).append(replacement);
            source = source.substring(idx + pattern.length());
            idx = source.indexOf(pattern);
        }
        sb.append(source);
        return sb.toString();
    }

    private void writeString(DataOutputStream out, String str) throws IOException {
        if (str != null) {
            out.writeUTF(str);
        } else {
            out.writeUTF("");
        }
    }

    public String getMimeType() {
        if (mediaItem != null) {
            return mediaItem.getMimeType();
        }
        // Without a media item the type defaults to image/jpeg.
        return "image/jpeg";
    }
}
