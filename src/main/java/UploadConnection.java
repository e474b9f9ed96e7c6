/*
 * Uploads one media file to a configured gateway on its own thread, and reports outcomes through
 * numbered events and model status updates. processUpload runs the steps in order: it connects,
 * resolves the media and authenticates if the destination needs it. It then asks the gateway over
 * HTTP GET for the upload id and the byte offset to resume from. Next it sends the XML header,
 * unless the offset is already past it, and then the image in chunks, as HTTP POST requests over
 * one socket, checking the offset in each response. Between steps it checks the running flag,
 * which the TimeoutTask watchdog clears when a whole 45-second period passes without markActive.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.SocketConnection;

public class UploadConnection extends HttpGatewayClient
                              implements Runnable {

    public Logger uploadLog = Logger.getLogger("UploadHttpGatewayConnection");
    public static String imageExtension = "jpg";
    public static String typePi = "PI";
    public static String typeEp = "EP";
    public static String typeBb = "BB";
    /**
     * This is the value of the "Upload:" response parameter that checkAuthorization treats as a
     * failed authorization; it resets the upload id to "0" so the next attempt starts over.
     */
    public static int AUTH_FAILED_CODE = -3;

    private ModelFacade model;
    private Thread thread;
    private HttpConnection httpConnection;
    private DataOutputStream outputStream;
    /**
     * This is the socket input that readResponse and readLine use; local variables named
     * inputStream in computeLengths and writeMediaData hide it and read the media file instead.
     */
    public DataInputStream inputStream;
    private String mediaLocator;
    private UploadEntity uploadEntity;
    /**
     * This flag is set true at the start of processUpload and cleared by every failure handler, by
     * the watchdog and by forceClose.
     */
    private boolean running = false;
    private boolean closing = false;
    /**
     * This is the byte count of the XML part, the entity's bytes plus its closing bytes, and
     * computeLengths sets it before any POST header is built.
     */
    private int xmlLength = 0;
    /**
     * This is the image size taken from available() on a freshly opened media stream; together
     * with xmlLength it gives the document length and the progress denominator.
     */
    private int imageLength = 0;
    private TimeoutTask timeoutTask;
    private boolean sendHeader = true;
    /**
     * This is the offset in the combined document, XML first and then the image, that the gateway
     * reports it already holds; 0 means nothing was received and the header chunk must be sent.
     */
    private int mediaOffset = 0;
    /**
     * This stays -1 unless a POST response carries "Success:", and checkSuccess requires it to be
     * 1 after the last chunk.
     */
    private int successCode = -1;
    private boolean timeoutFlag = false;

    /**
     * This is the activity flag for the watchdog: markActive sets it, each watchdog run clears it,
     * and a run that finds it already clear closes the upload.
     */
    private boolean timeoutSet = false;
    private SocketConnection socketConnection;

    public UploadConnection(boolean skipRoaming, ModelFacade model,
                            UploadEntity uploadEntity, String mediaLocator) {
        super(skipRoaming);
        this.model = model;
        this.uploadEntity = uploadEntity;
        this.mediaLocator = mediaLocator;
        uploadLog.setLevel(LogLevel.levelInfo);
    }

    /**
     * Runs run on a new thread, which is kept in the thread field for logging and also returned to
     * the caller.
     */
    public Thread startThread(){
        thread = new Thread(this);
        thread.start();
        return thread;
    }

    public void run() {
        //Run as a separate thread
        processUpload();
    }

    //------------------------------------------------------------------------
    /**
     * Runs the upload protocol. Every exception aborts the upload and is
     * reported through notifyEvent.
     * */
    private void processUpload() {
        uploadLog.info("run() UPLOAD PROTOCOL STARTED FOR: "+mediaLocator+
                ", _theThread=" +thread);

        try {
            // The timeout task starts its timer as soon as it is created, so the first watchdog
            // period also covers connect.
            setRunning( true );
            setClosing( false );
            createTimeoutTask();
            // Any exception thrown by connect skips every later step and goes straight to the
            // handlers below.
            connect();

            // Check if we weren't interrupted
            checkNotInterrupted();
            // Prepare media
            prepareMedia();
            // Check if we weren't interrupted
            checkNotInterrupted();
            // Request authentication
            validateDestination();
            // Check if we weren't interrupted
            checkNotInterrupted();
            // Send upload request
            int offset = sendUploadRequest();
            // Check if we weren't interrupted
            checkNotInterrupted();
            // Start upload
            processUploadFromOffset( offset );

            // Check if we weren't interrupted
            checkNotInterrupted();
            // Upload done
            finishUpload();

        }
        catch( InterruptedIOException e ) {
            uploadLog.error("processUploadProtocol() InterruptedIOException: "
                           +e );
            // Every handler clears running, so isRunning reports the upload as stopped to other
            // threads.
            setRunning( false );

            notifyEvent( timeoutFlag
                             ? 300
                             : 700 );
        }
        catch( ConnectionInterruptedException e ) {
            uploadLog.info("processUploadProtocol() Connection was interrupted:"
                          +e );
            setRunning( false );

            notifyEvent( 300 );
        }
        catch( ConnectionException e ) {
            uploadLog.error("processUploadProtocol() ConnectionException: "
                           +e );
            setRunning( false );

            // The error code selects the event: 401 gives 400, 501 gives 500, 601 gives 600 and
            // 801 gives 800, and any other code sends no event; the returns still run the finally
            // block, so the timer is cancelled.
            if( e.getErrorCode() == 401 ) {
                uploadLog.info("processUploadProtocol() EXCEPTION_ID_AUTH_FAILED");

                notifyEvent( 400 );
                return;
            }
            else if( e.getErrorCode() == 501 ) {
                uploadLog.info("processUploadProtocol()" +
                              " EXCEPTION_ID_ILLEGAL_ROAMING_ACCESS");

                notifyEvent( 500 );
                return;
            }
            else if( e.getErrorCode() == 601 ) {
                notifyEvent( 600 );
                return;
            }
            else if( e.getErrorCode() == 801 ) {
                notifyEvent( 800 );
            }
        }
        catch( AbortException e ) {
            // Only this handler resets registration through the model, before it sends event 700.
            resetUploadState();
            setRunning( false );

            notifyEvent( 700 );
        }
        catch( IncorrectSettingsException e ) {
            uploadLog.error("processUploadProtocol() IncorrectSettingsException: "
                           +e );
            // Configuration failures and missing files are the only failures that set closing and
            // mark the media with status -1.
            setRunning( false );
            setClosing( true );

            // Mark status in model - upload destination not configured
            notifyEvent( 1001 );
            model.setMediaStatus( mediaLocator, -1 );
        }
        catch( FileNotFoundException e ) {
            uploadLog.error("processUploadProtocol() FileNotFoundException: "
                           +e );
            setRunning( false );
            setClosing( true );

            notifyEvent( 1001 );
            model.setMediaStatus( mediaLocator, -1 );
        }
        catch( Exception e ) {
            // Anything not caught above ends here with event 100; this includes the generic
            // Exceptions thrown for a non-2xx status, a wrong offset, failed authorization or a
            // missing success code, and also NumberFormatException from parsing a response.
            uploadLog.error("processUploadProtocol() Exception: "+e);
            setRunning( false );

            // Encountered an unknown error
            notifyEvent( 100 );
        }
        finally {
            uploadLog.info("run() END UPLOAD, _theThread=" +thread );
            // There might be a running timeout watchdog. Cancel it.
            cancelTimeout();
        }
    }

    /**
     * Reset upload state after an aborted upload
     */
    private void resetUploadState() {
        // This is called only from the AbortException handler in processUpload.
        model.runRegistration( false );
    }

    /**
     * Resolve media
     *
     * @throws Exception
     */
    private void prepareMedia() throws Exception {
        // A null locator is reported as FileNotFoundException, which processUpload turns into
        // event 1001 and status -1.
        if (this.mediaLocator == null) {
            throw new FileNotFoundException(
                                    "File does not exist: "+ mediaLocator );
        }

        notifyEvent( 900 );
        // Resolve media entity
        MediaEntity mediaEntity = model.getOrCreateEntity( mediaLocator );

        // If entity is temporary, change used locator
        if( mediaEntity.isTemporary() ) {
            MediaEntity permanent = model.findPermanentEntity( mediaEntity );
            
            // When a temporary entity has no permanent one, the method returns without setting any
            // status, and the upload still goes on.
            if( permanent == null )
                return;
            
            // Only the status of the permanent entity is updated here; mediaLocator itself stays
            // the same for the rest of the upload.
            model.setMediaStatus(
                                 permanent.getLocator(),
                                 22 );
        }
        else {
            model.setMediaStatus(
                                 mediaLocator,
                                 22 );
        }
    }

    /**
     * Requests authentication for the upload destination when it needs it.
     *
     * @throws Exception
     */
    private void validateDestination() throws Exception {
        // A missing upload entity or missing destination settings throws
        // IncorrectSettingsException, which leads to event 1001.
        if( uploadEntity == null )
            throw new IncorrectSettingsException( "Upload entity is null" );

        // This entity type needs no destination check
        if( uploadEntity.getType().getTypeId() == 2 ) {
            return;
        }

        String destinationId = uploadEntity.getDestinationId();
        UploadSettings settings = model.getDestination( destinationId );
        if( settings == null )
            throw new IncorrectSettingsException( "Can't find destination" );

        uploadLog.info("requestAndValidateAuthentication() DESTINATION AUTH TYPE=" +
                      settings.getAuthType() );

        // Skip the authentication request if the destination does not need it
        if( settings.getAuthType() * 10 == 10 ) {
            uploadLog.info("requestAndValidateAuthentication() "
                        +"Not Firing authentication request" );
            return;
        }

        uploadLog.info("requestAndValidateAuthentication() "
                    +"firing authentication reuqest" );
        // If the authentication request throws, the credentials below are not stored on the
        // entity.
        requestAuthentication( destinationId, settings.getUserName(),
                               settings.getEncryptedPassword() );
        // Set credentials in entity
        uploadEntity.setCredentials( settings.getUserName(), settings.getEncryptedPassword() );
        settings = null;
    }

    /**
     * Cleanup after uploading
     */
    private void finishUpload() {
        // This runs only after processUploadFromOffset returns, which means every chunk was
        // acknowledged and checkSuccess passed.
        setClosing( true );

        model.setMediaStatus( mediaLocator,
                              23 );
        notifyEvent( 200 );
    }

    /**
     * Sends upload request
     * @return upload offset from the upload response
     * @throws Exception
     */
    public int sendUploadRequest() throws Exception {
        InputStream dataInputStream = null;
        String responseString ;
        ParameterParser parser ;
        int offset = 0;

        try {
            // The GET carries the stored upload id and a document length of 0, and an id of "0"
            // marks a first request.
            httpConnection = createGetConnection(uploadEntity.getUploadId(), 0);
            addRequestHeaders(httpConnection, uploadEntity);
            //Check HTTP response code
            handleResponseCode(httpConnection);
            // Read stream
            dataInputStream = httpConnection.openInputStream();
            responseString = readMessage( dataInputStream,
                                         httpConnection.getLength() );
            // Check if authorization failed
            parser = new ParameterParser( responseString );
            // checkAuthFailure runs before assignUploadId, so a "-3" offset is rejected before a
            // new id is stored.
            checkAuthFailure(parser);
            // On first request SGW will respond with an upload ID.
            // Read the upload id and set in entity.
            assignUploadId( parser );
            // Get offset
            offset = Integer.parseInt( parser.getParameter(
                                "Upload:") );
            checkAuthorization(parser);
        }
        finally {
            // The stream and the connection are closed even when a check throws, and close errors
            // are ignored so they do not replace the original exception.
            if (dataInputStream != null)
                try {
                    dataInputStream.close();
                } catch (java.io.IOException e) {}
            if (httpConnection != null)
                try {
                    httpConnection.close();
                } catch (java.io.IOException e) {}
        }
        return offset;
    }

    private void checkAuthorization(final ParameterParser parser) throws Exception {
        int offset = Integer.parseInt( parser.getParameter(
                "Upload:") );
        if (offset == AUTH_FAILED_CODE) {
            uploadEntity.setUploadId("0");
            throw new Exception("Authorization failed for entity ");
        }
    }

    private void addRequestHeaders(final HttpConnection httpConnection,
                                   final UploadEntity uploadEntity)
            throws IOException {
        // Only a first request, one with upload id "0", sends the MIME type and destination
        // headers; later requests send neither.
        if (uploadEntity.getUploadId().equals("0")) {
            // First request
            httpConnection.setRequestProperty("x-newbay-content-type",
                    uploadEntity.getMimeType());

            UploadSettings settings = model.getDestination(uploadEntity.getDestinationId());
            httpConnection.setRequestProperty("x-newbay-destination-id",
                                              settings.getDestination());
        }
    }

    /**
     * Assigns upload ID to a new image
     *
     * @param parser
     * @throws Exception
     */
    private void assignUploadId(final ParameterParser parser) throws Exception {
        String id;
        // Return if already has ID
        if( !uploadEntity.getUploadId().equals("0") )
            return;

        // Retrieve upload ID from parser
        id = parser.getParameter("Id:");
        uploadLog.info("processAndAssignUploadIdOnFirstRequest() upload id=" +id );
        if( id == null)
            new Exception("[GatewayUploadConnection] No upload ID returned.");
        if( id.equals("") )
            new Exception("[GatewayUploadConnection] No upload ID returned." );
        // The id from the response replaces "0", so later GET requests and every POST header carry
        // it.
        uploadEntity.setUploadId(id);
    }

    /**
     * Uploads the media starting at the given offset and closes all streams
     * and connections afterwards.
     *
     * @param requestSuccessOffset
     * @throws Exception
     */
    public void processUploadFromOffset( int requestSuccessOffset )
                                          throws Exception{
            // computeLengths must run before startUpload, because the POST headers, the offset
            // skip and the progress figures all use xmlLength and imageLength.
            try {
                computeLengths();
                startUpload( requestSuccessOffset );
            }
            finally {
                uploadLog.info("processUploadFromOffset() CLOSE ALL STREAMS+CONNECTION" );
                // The socket streams, the HTTP connection and the socket are each closed in their
                // own try, so one failed close does not stop the rest.
                if( outputStream != null )
                    try {
                        outputStream.close();
                    } catch (java.io.IOException e) {}

                if( inputStream != null )
                    try {
                        inputStream.close();
                    } catch (java.io.IOException e) {}

                if( httpConnection != null )
                    try {
                        httpConnection.close();
                    } catch (java.io.IOException e) {uploadLog.info(
                        "processUploadFromOffset() cannot close due to "
                                  +e.getMessage());
                    }

                if( socketConnection != null )
                    try {
                        socketConnection.close();
                    } catch (java.io.IOException e) {uploadLog.info(
                        "processUploadFromOffset() socket cannot close due to "
                                  +e.getMessage());
                    }
            }
    }

    private void startUpload(final int offset) throws Exception {

        System.currentTimeMillis();

        // Marking activity before and after the socket opens gives the connect at least one full
        // watchdog period before it counts as idle.
        markActive();
        // Get socket connection and open streams
        socketConnection = openSocket();
        inputStream = socketConnection.openDataInputStream();
        outputStream = socketConnection.openDataOutputStream();

        // The server's offset decides below whether the header chunk is sent and how much of the
        // image is skipped.
        mediaOffset = offset;

        markActive();
        // Write header chunk if needed
        writeHeader();
        // Write and upload all the data chunks until done

        writeMediaData();
    }

    private void writeHeader() throws Exception {
        String headerText, postHeader;

        // Build the header chunk with closing
        headerText = buildHeaderText();
        // Lengths count the UTF-8 bytes sent, as xmlLength does
        byte[] headerBytes = headerText.getBytes("UTF-8");
        // Send header only if start == 0
        if( mediaOffset == 0 ) {
            // The header is POSTed as sequence 0 with a Content-Length equal to its UTF-8 size.
            // The response must report that same size as the new offset, e.g. a 512-byte header
            // must come back as "Upload:" 512.
            postHeader = buildPostHeader(headerBytes.length, 0);
            outputStream.write(postHeader.getBytes());

            // Append header
            outputStream.write(headerBytes);
            outputStream.flush();

            // Process server response
            readResponse(headerBytes.length);
        }
        else {
            uploadLog.info("writeSocketHeader() media offset past header, "
                        +"not sending header chunk");
        }
    }

    private void readResponse( final int startOffset ) throws Exception {
        int contentLength = 0;
        int code = 0;
        String line;
        // This polls every 10 ms until the socket has bytes to read; the wait does not call
        // markActive, so a silent server is left to the watchdog.
        while ( inputStream.available() == 0 ) {
            ThreadUtil.sleep(10);
        }
        // Header lines are read until the blank line that ends the HTTP headers; readLine trims
        // the trailing CR, so that line comes back as an empty string.
        while( !(line = readLine()).equals("")) {
            if (line.indexOf("Content-Length:") != -1) {
                contentLength = Integer.parseInt(line.substring(
                        "Content-Length:".length()).trim());
            }

            // The status code is the three characters after "HTTP/1.1 ", e.g. for "HTTP/1.1 200
            // OK" the index is 0 and substring(9, 12) gives "200".
            int statusIndex = line.indexOf("HTTP/1.1 ");
            if(statusIndex != -1) {
                code = Integer.parseInt(line.substring(statusIndex + "HTTP/1.1 ".length(),
                                                        statusIndex + "HTTP/1.1 ".length() + 3)
                            );
            }
        }

        // A missing Content-Length leaves 0 and an empty body; a negative value is rejected here
        // before it can size the buffer.
        if (contentLength < 0) {
            throw new IOException("Invalid Content-Length: " + contentLength);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body is read in pieces of at most 1024 bytes until Content-Length bytes arrive or
        // the stream ends, e.g. 1500 bytes take reads of 1024 and 476 when each read fills its
        // request.
        byte[] chunk = new byte[Math.min(contentLength, 1024)];
        int remaining = contentLength;
        while (remaining > 0) {
            int read = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (read == -1) {
                break;
            }
            body.write(chunk, 0, read);
            remaining -= read;
        }
        final String responseText = new String(body.toByteArray());
        // The status is checked only after the body has been read off the socket, and any non-2xx
        // code throws.
        handleResponseCode(code);
        // Without "Success:" the body must carry an "Upload:" offset equal to the bytes sent so
        // far. With it, the number after "Success:" up to the end of the line becomes successCode,
        // e.g. "Success: 1\n" gives 1.
        if (responseText.indexOf("Success:")==-1) {
            ParameterParser parser = new ParameterParser(responseText);
            int offset = Integer.parseInt( parser.getParameter(
                    "Upload:") );
            if (offset != startOffset) {
                throw new Exception("Wrong Upload offset.");
            }
        } else {
            int startIndex = responseText.indexOf("Success:")+"Success:".length();
            String success = responseText.substring(startIndex);
            if (success.indexOf("\n")!=-1) {
                success = success.substring(0, success.indexOf("\n"));
            }
            successCode = Integer.parseInt(success.trim());
            uploadLog.info("readResponseFromConnection() Success Code : "
                          +successCode );
        }
    }

    private String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int b;
        // Bytes are read one at a time up to LF (10), and each is cast to the char with the same
        // value; the LF is dropped and trim removes the CR.
        while((b = inputStream.read()) != 10) {
            sb.append((char)b);
        }
        return sb.toString().trim();
    }

    private String buildHeaderText() throws IOException {
        StringBuffer buffer;
        // Get XML bytes
        buffer = new StringBuffer();
        // Decoding the entity's bytes as UTF-8 and re-encoding them in writeHeader keeps the byte
        // count that xmlLength uses, as long as those bytes are valid UTF-8.
        buffer.append( new String( uploadEntity.toBytes(), "UTF-8" ) );
        buffer.append( new String( uploadEntity.getClosingBytes(), "UTF-8" ) );

        return buffer.toString();
    }

    private String buildPostHeader(int dataLength, int seq) {
        StringBuffer buffer;
        final String separator = "\r\n";

        UploadSettings settings = model.getDestination(
                                            uploadEntity.getDestinationId() );
        DestinationConfiguration config =  model.getDestinationConfig();
        // Now build the post url:
        buffer = new StringBuffer();
        // The request line targets the country pattern plus the destination's URL pattern as a
        // path, and the host goes in the Host header.
        buffer.append( "POST " );
        buffer.append( config.getCountryUrlPattern() );
        buffer.append( settings.getUrlPattern() );
        buffer.append( " HTTP/1.1" );
        buffer.append( separator );

        buffer.append( "Host: " );
        buffer.append( config.getBaseUrlPattern().substring(
                                                "http://".length() ) );
        buffer.append( separator );

        buffer.append( "HTTP-Version: HTTP/1.1" );
        buffer.append( separator );

        buffer.append( "Connection: Keep-Alive" );
        buffer.append( separator );

        buffer.append( "Content-Type: text/xml;charset=ISO-8859-1" );
        buffer.append( separator );

        // Content-Length is the size of this chunk only, while the document length below covers
        // the whole XML part plus the image.
        buffer.append( "Content-Length: " );
        buffer.append( Integer.toString(dataLength) );
        buffer.append( separator );

        buffer.append( "x-newbay-user-agent: Java Client: Profile/MIDP-2.0 Configuration/CLDC-1.1" );
        buffer.append( separator );

        buffer.append( "X-newbay-client: Carrier_UGC_PV_JC_2.13.13" );
        buffer.append( separator );

        buffer.append( "x-newbay-locale: " );
        buffer.append( model.getSmscCountry() );
        buffer.append( separator );

        buffer.append( "x-newbay-upload-id: " );
        buffer.append( uploadEntity.getUploadId() );
        buffer.append( separator );

        buffer.append( "x-newbay-document-length: " );
        buffer.append( imageLength+xmlLength );
        buffer.append( separator );

        buffer.append( "x-newbay-image-length: " );
        buffer.append( imageLength );
        buffer.append( separator );

        buffer.append( "x-newbay-xml-length: " );
        buffer.append( xmlLength );
        buffer.append( separator );
        // The two headers that carry ConnectionFactory.msisdn are added only when it is non-null.
        if (ConnectionFactory.msisdn!=null) {
        buffer.append( "wap-network-info: mUserMsisdn:" );
        buffer.append( ConnectionFactory.msisdn );
        buffer.append( separator );
        buffer.append( "X-nokia-msisdn: " );
        buffer.append( ConnectionFactory.msisdn );
        buffer.append( separator );
      }
        buffer.append( "x-newbay-base64: false" );
        buffer.append( separator );

        // Sequence 0 is the header chunk, and media chunks count up from 1 in writeMediaData.
        buffer.append( "x-newbay-sequence: " );
        buffer.append( seq );
        buffer.append( separator );

        // This extra separator makes the blank line that ends the headers, so the body bytes
        // written next follow straight after it.
        buffer.append( separator );

        return buffer.toString();
    }

    /**
     * Any status from 200 to 299 passes, e.g. 204, while 199 or 301 throws a generic Exception
     * that processUpload reports as event 100.
     */
    private void handleResponseCode(int code) throws Exception {
        if (code >= 200 && code < 300 ) {
            uploadLog.warn("handleHttpResponseCode() HTTP OK");
        } else {
            throw new Exception("[HttpGatewayConnection] Error Code101" );
        }
    }

    /**
     * Creates the GET connection that requests the upload offset
     *
     * @param uploadId upload id
     * @param documentLength
     * @return the connection
     * @throws IOException
     */
    private HttpConnection createGetConnection(String uploadId, int documentLength)
                                  throws IOException
    {
        String destinationId = uploadEntity.getDestinationId();

        uploadLog.info("createUploadHttpGetConnection() Create connection to "+
                    "destination, ID=" +destinationId );
        UploadSettings settings = model.getDestination( destinationId );
        DestinationConfiguration config =  model.getDestinationConfig();

        StringBuffer url = new StringBuffer();
        url.append( config.getBaseUrlPattern() );
        url.append( config.getCountryUrlPattern() );
        url.append( settings.getUrlPattern() );
        uploadLog.warn("createUploadHttpGetConnection() UPLOAD URL="
                      +(url.toString()));

        HttpConnection connection
            = ConnectionFactory.openGetConnection
                                    (new UrlRequest(url.toString(), uploadId, documentLength));

        connection.setRequestMethod("GET");
        return connection;
    }

    private SocketConnection openSocket() throws IOException {
        StringBuffer url = new StringBuffer();
        url.append( "socket://" );
        url.append( model.getDestinationConfig().getBaseUrlPattern()
                         .substring( "http://".length() ) );
        url.append( ":" );
        url.append( 80 );

        uploadLog.info("createUploadSocketConnection() SOCKET ADDRESS="
                    +(url.toString()));
        return (SocketConnection) Connector.open(url.toString(),
                        Connector.READ_WRITE);
    }

    private void computeLengths() throws IOException {
        // xmlLength depends only on the entity and is set before the media is opened, so it is set
        // even when the file is missing.
        xmlLength = getHeaderLength() + getDataLength();

        InputConnection inConnection = null;
        DataInputStream inputStream = null;

        try {
            inConnection = openMediaInput();
            if(inConnection == null) {
                throw new FileNotFoundException(
                                        "File does not exist: "+mediaLocator);
            }

            inputStream = inConnection.openDataInputStream();
            // available() on a freshly opened stream is taken as the whole file size, and
            // writeMediaData uses the same call to size its chunks.
            imageLength = inputStream.available();
            uploadLog.info("Image Length: "+imageLength);
        }
        finally {
          // Each close has its own try, so a failure while closing the connection does not skip
          // closing the stream.
          try {
          if( inConnection != null ) {
              inConnection.close();
              inConnection = null;
            }
          } catch(Exception e) {}
          try {
          if( inputStream != null ) {
              inputStream.close();
              inputStream = null;
            }
          } catch (Exception e) {}
        }
    }

    private int getDataLength() {
        return uploadEntity.getClosingBytes().length;
    }

    private int getHeaderLength() {
        return uploadEntity.toBytes().length;
    }

    private InputConnection openMediaInput() throws IOException {
        uploadLog.info("getMediaFileInputStream called...calling the model "+ 
        		"- media locator: -"+mediaLocator+"-"  );
        return model
                                    .getFileInputConnection( mediaLocator );
    }

    //------------------------------------------------------------------------
    private void writeMediaData() throws Exception {
        InputConnection inConnection = null;
        InputStream inputStream = null;
        int dataSize;
        int availableSize;
        int seq = 1;
        int totalProcessedSize = 0;
        String post = null;

      try
      {
        inConnection = openMediaInput();
        if(inConnection == null) {
          throw new FileNotFoundException(
                                  "File does not exist: "+mediaLocator);
        }

        // This local inputStream reads the media file and hides the socket input field that
        // readResponse uses.
        inputStream = inConnection.openDataInputStream();
        // Skip until offset
        skipToOffset(inputStream);
        
        // Chunks are at most 20400 bytes, e.g. a 50000-byte image sent from the start goes out as
        // 20400, 20400 and 9200 bytes with sequences 1, 2 and 3.
        int chunkSize = 20400;

        // Read chunk size depending on the available data
        if( inputStream.available() > chunkSize )
          dataSize = chunkSize;
        else
          dataSize = inputStream.available();
        
        // Number of processed bytes
        if( mediaOffset == 0 )
          totalProcessedSize = xmlLength;
        else
          totalProcessedSize = mediaOffset;

        updateProgress(totalProcessedSize);

        // Each pass marks activity, POSTs one chunk and waits for the response, whose offset must
        // equal totalProcessedSize; with a 500-byte XML part, the chunks above must be
        // acknowledged at 20900, 41300 and 50500.
        while (dataSize > 0) {
          totalProcessedSize += dataSize;

          markActive();
          // Get post header
          post = buildPostHeader(dataSize, seq++);
          // And write into output stream
          outputStream.write(post.getBytes());
          // Read a chunk
          byte[] data = new byte[dataSize];
          inputStream.read(data, 0, dataSize);
          // Write into output stream
          outputStream.write(data);
          outputStream.flush();
          // Process response on the write
          readResponse(totalProcessedSize);

          // Read next chunk size from the input
          if( inputStream.available() > chunkSize )
            availableSize = chunkSize;
          else
            availableSize = inputStream.available();
          dataSize = availableSize;
          
          // Set progress
          updateProgress(totalProcessedSize);
        }
      }
      finally
      {
        try {
          if( inputStream != null ) {
            inputStream.close();
            inputStream = null;
          }
        } catch (Exception e) {}
        try {
          if( inConnection != null ) {
            inConnection.close();
            inConnection = null;
          }
        } catch( Exception e ) {}
        System.gc();
      }
      // checkSuccess runs only after the media streams are closed, and only when the loop finished
      // without throwing.
      checkSuccess();
    }

    private void checkSuccess() throws Exception {
        // Any successCode other than 1, including the initial -1 when no response had "Success:",
        // resets the upload id to "0", so the next GET is sent as a first request.
        if( successCode != 1 ) {
            uploadLog.info("checkSuccessCode() NO SUCCESSFUL UPLOAD! RESET THE UPLOAD ID.");
            uploadEntity.setUploadId("0");
            throw new Exception("connection_failure");
        }
    }

    private void updateProgress( double processedSize ) {
        // Any exception from the model is swallowed, so progress reporting does not stop the
        // upload.
        try{
            // Progress is document bytes divided by image plus XML, truncated to a whole percent,
            // e.g. 20900 of 50500 is 0.4139 and gives 41.
            double done = processedSize / (imageLength+xmlLength);
            final int status = (int)(done * 100);

            MediaEntity entity = model.getOrCreateEntity( mediaLocator );
            entity.setLastEntryProgress( status );
            model.updateUploadProgress( mediaLocator, status );
        } catch(Exception e){}
        

    }

    private void skipToOffset(final InputStream inputStream) throws IOException {
        // mediaOffset counts XML bytes too, so only the part beyond xmlLength is skipped in the
        // image, e.g. offset 20900 with a 500-byte XML part skips 20400; an offset inside the XML
        // part skips nothing.
        if( mediaOffset != 0 ) {
            // Skip the bytes already received
            if(mediaOffset > xmlLength)
                inputStream.skip(mediaOffset - xmlLength);
        }
    }

    // Check if the uploader was not interupted by uploader state
    private void checkNotInterrupted() throws ConnectionInterruptedException {
        // This throws when running is false, whether the watchdog, forceClose or a caller of
        // setRunning cleared it.
        if( !isRunning() )
            throw new ConnectionInterruptedException(
                "[GatewayUploadConnection] Connection was interrupted." );
    }

    private void checkAuthFailure(ParameterParser parser)
                                   throws ConnectionException {
        // The offset is compared as text, so only exactly "-3" throws here; checkAuthorization
        // later compares the parsed number against AUTH_FAILED_CODE.
        String offset = parser.getParameter("Upload:");
        if( offset.equals("-3") ) {
            throw new ConnectionException( 800, 801 );
        }
    }

    //------------------------------------------------------------------------
    public boolean isRunning() {
        return running;
    }

    public void setRunning( final boolean running ) {
        this.running = running;
    }

    public String getMediaLocator() {
        return mediaLocator;
    }

    //------------------ TIMEOUT SECTION -------------------------------------
    private void createTimeoutTask() {
        // Each new TimeoutTask starts its own Timer right away, and cancelTimeout stops the one
        // held in timeoutTask.
        timeoutTask = new TimeoutTask();
    }

    /**
     * Watchdog that closes the connection when no activity was marked
     * between two runs.
     */
    private class TimeoutTask extends TimerTask {
            /**
             * The first check runs 45 seconds after creation and then every 45 seconds, so
             * activity must be marked at least once per period.
             */
            private final int timeoutPeriod = 45*1000;
            private Timer timer;

            {
                // The instance initializer schedules this task on its own Timer as soon as it is
                // constructed.
                timer = new Timer();
                timer.schedule( this, timeoutPeriod, timeoutPeriod );
            }

            public void run() {
                uploadLog.info("run() schedule, TimeoutTask="
                            +this );

                // A set flag means there was activity since the last run, so it is cleared and the
                // upload goes on. A clear flag means a whole period passed without markActive,
                // e.g. marked at 10 s, cleared at 45 s, still unmarked at 90 s, closed at 90 s.
                if( isTimeoutSet( UploadConnection.this ) ) {
                    // Ignore and reset timeout
                    uploadLog.info("run() timeout set to false" );
                    setTimeoutSet( UploadConnection.this, false );
                }
                else {
                    uploadLog.info("run() TIMEOUT KICKS IN!" );
                    // Interrupt connecton
                    setRunning( false );
                    // Close connection (this action will interrupt thread)
                    forceClose();

                    // Cancelling the timer after a timeout stops further runs, so the close
                    // happens once.
                    stopTimer();
                }
            }

            public void stopTimer() {
                uploadLog.info("stopTimer() Stopping the timer" );
                try {
                    // Repeated Timer.cancel calls have no effect, so cancelTimeout may call this
                    // again after a timeout already did.
                    timer.cancel();
                } catch( Exception e ) {}
            }
    }

    /**
     * Cancels timeout if one exists
     */
    private void cancelTimeout() {
        if( timeoutTask != null )
            timeoutTask.stopTimer();
    }

    /**
     * Marks the connection as active for the timeout watchdog
     */
    private void markActive() {
        timeoutSet = true;
    }

    public void setClosing(final boolean closing) {
        this.closing = closing;
    }

    public boolean isClosing() {
        return closing;
    }

    public void forceClose() {
        uploadLog.info("forceInterrupByCloseConnection() CALLED!" );

        // Each resource is closed in its own try, so one failure does not skip the others; running
        // is cleared at the end, so checkNotInterrupted stops the next step even if no I/O was in
        // progress.
        try {
            if( outputStream != null ) {
                outputStream.flush();
                outputStream.close();
            }
        }catch( Exception e ) {}
        try{
            if( inputStream != null )
                inputStream.close();
        }catch( Exception e ) {}
        try{
            if( httpConnection != null )
                httpConnection.close();
        }catch( Exception e ) {}
        try {
            if( socketConnection != null )
                socketConnection.close();
        } catch(Exception e) {}
        setRunning( false );

        uploadLog.info("forceInterrupByCloseConnection() END!" );
    }

    /**
     * TimeoutTask reads the activity flag of its enclosing connection through this accessor.
     */
    public static boolean isTimeoutSet(UploadConnection uploadConnection) {
        return uploadConnection.timeoutSet;
    }

    /**
     * This returns the value it was given, not the previous one.
     */
    public static boolean setTimeoutSet(UploadConnection uploadConnection,boolean timeoutSet) {
        uploadConnection.timeoutSet=timeoutSet;
        return timeoutSet;
    }
}
