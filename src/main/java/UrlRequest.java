/*
 * Carries an upload id and a document length for a request to a locator and adds them as two
 * request headers when the connection is configured. The locator itself is handed to
 * HttpConnectionConfig.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public class UrlRequest extends HttpConnectionConfig{

    public Logger logger = Logger.getLogger("UploadHttpConnectionConfig");
    
    private String uploadId;
    
    private int documentLength;
    
    public UrlRequest(String locator, String uploadId, int documentLength){
        super(locator);
        this.uploadId = uploadId;
        setDocumentLength(documentLength);
    }

    public void configure(HttpConnection conn) throws IOException {
        // Both headers must be set before the request is sent, because HttpConnection rejects
        // request properties once it is connected.
        conn.setRequestProperty("X-newbay-upload-id", getUploadId());
        conn.setRequestProperty("X-newbay-document-length", getDocumentLengthHeader());
    }

    private String getUploadId() {
        return uploadId;
    }

    public void setDocumentLength(int documentLength) {
        this.documentLength = documentLength;
    }

    private String getDocumentLengthHeader() {
        // The header carries the length as a decimal string, for example 2048 becomes "2048".
        return "" + documentLength;
    }
}
