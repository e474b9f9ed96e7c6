/*
 * Authenticates a username and password for one destination by calling the inherited connect and
 * then requestAuthentication, and turns the outcome into a listener code. Success reports 100,
 * ConnectionException codes 501, 401 and 402 report 102, 101 and 103, and any unexpected exception
 * reports 101. Code 601 raises event 600 instead, and a ConnectionNotFoundException goes to retry.
 * Any other ConnectionException code is only logged, with no notification.
 */
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Runs one authentication attempt per thread and reports the outcome through notifyListener or
 * notifyEvent.
 */
public class AuthenticationProtocol extends HttpGatewayClient implements Runnable {
    public Logger protocolLog = Logger.getLogger("AuthenticationRequestProtocol");

    private final int maxRetries = 3;

    private String destinationId;
    private String username;
    private String password;

    /**
     * Counts failed attempts for this object and is never reset, so it spans every retry thread
     * started from it.
     */
    private int retryCount = 0;

    public AuthenticationProtocol(boolean skipRoaming, String destinationId, String username, String password) {
        super(skipRoaming);
        protocolLog.setLevel(LogLevel.levelInfo);
        this.destinationId = destinationId;
        this.username = username;
        this.password = password;
    }

    public void run() {
        processProtocol();
    }

    public void processProtocol() {
           try {
               connect();
               protocolLog.info("processProtocol() User Status validated");

               requestAuthentication(destinationId, username, password);

               protocolLog.info("processProtocol() authentication requested");
               notifyListener(100, destinationId);

           } catch (ConnectionException ex) {
               protocolLog.info("processProtocol() ConnectionException Caught +" + ex.getErrorCode());
               if (ex.getErrorCode() == 501) {
                   protocolLog.info("processUploadProtocol() EXCEPTION_ID_ILLEGAL_ROAMING_ACCESS");
                   notifyListener(102, destinationId);
               } else if (ex.getErrorCode() == 401) {
                   protocolLog.info("processUploadProtocol() ERROR_CODE_AUTHENTICATION_FAILED");
                   notifyListener(101, destinationId);
               } else if (ex.getErrorCode() == 402) {
                   protocolLog.info("processUploadProtocol() ERROR_CODE_AUTHENTICATION_DENIED");
                   notifyListener(103, destinationId);
               } else if (ex.getErrorCode() == 601) {
                   protocolLog.info("processProtocol() Kicking off Authorization");
                   notifyEvent(600);
               }
           } catch (ConnectionNotFoundException e) {
               protocolLog.error("processProtocol() ConnectionNotFoundException: " + e);
               retry();
           } catch (Exception e) {
               protocolLog.error("processProtocol() Exception during protocol processing: " + e);
               notifyListener(101, destinationId);
           }
       }

       private void retry() {
           retryCount++;
           // With maxRetries at 3, the first and second ConnectionNotFoundException each start a
           // new attempt, and the third reports 101, so at most three attempts run.
           if (retryCount >= maxRetries) {
               notifyListener(101, destinationId);
           } else {
               // The new thread runs this same object, so it reuses the same credentials and
               // retryCount.
               new Thread(this).start();
           }
       }

}
