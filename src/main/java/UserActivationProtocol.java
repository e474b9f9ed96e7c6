/*
 * Runs user activation as a Runnable. It requests activation with the given status and checks the
 * reply, opens the returned activation URL, then requests status 1 and checks that reply too. Each
 * reply is read into a ParameterParser, whose Sub: and ActivationURL: entries decide whether the
 * sequence continues. Listeners hear of outcomes only through notifyEvent in the catch blocks: 100
 * for an already-activated reply, 103 for a connection error with code 500, and 101 for other
 * connection errors and every other exception.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public class UserActivationProtocol extends HttpGatewayClient implements Runnable {
    
    public Logger                   activationLog    = Logger.getLogger("UserActivationRequestProtocol");
    private final int               retryLimit           = 10;
    
    private int activationStatus;
    
    public void run() {
        processProtocol();        
    }
    
    public UserActivationProtocol(boolean skipRoaming, int activationStatus) {
        super(skipRoaming);
        activationLog.setLevel(LogLevel.levelInfo);
        this.activationStatus = activationStatus;
    }
    
    public ParameterParser requestActivation(int activationStatus) throws Exception {
        return requestUserActivation(activationStatus);
    }
    
    /**
     * The steps run in order and the first exception ends the sequence; a run that completes
     * notifies no event here.
     */
    public void processProtocol() {
        activationLog.info("processProtocol() started activation");
    	try {            
            ParameterParser parser = requestActivation(activationStatus);
            validateResponse(parser);
            openActivationUrl(parser.getParameter("ActivationURL:"));
            parser = requestActivatedStatus();
            validateResponse(parser);
        } catch (ProtocolException e) {
        	activationLog.info("processProtocol() UserAlreadyActivatedException: " + e);
            notifyEvent(100);
        } catch (ConnectionException e) {
        	activationLog.info("processProtocol() ConnectionException: " + e);
        	if (e.getCode()==500){
        		notifyEvent(103);
        	} else {
        		notifyEvent(101);
        	}
        } catch (Exception e) {
        	activationLog.error("processProtocol() Exception during protocol processing: " + e);
        	notifyEvent(101);
        }	  
    }
    
    /**
     * The subscription is checked first, so a Sub: value of -1 or 1 is reported before a missing
     * activation URL.
     */
    private void validateResponse(ParameterParser parser) throws Exception {
        checkSubscription(parser);
        checkActivationUrl(parser);
    }
    
    private void checkActivationUrl(ParameterParser parser) throws Exception {
        if (parser.getParameter("ActivationURL:").equals("")) {
            throw new Exception("No activation URL returned.");
        }
    }

    /**
     * Sub: -1 throws a plain Exception, which ends as event 101; Sub: 1 throws a
     * ProtocolException, which ends as event 100; any other value passes.
     */
    public void checkSubscription(ParameterParser parser) throws IOException, Exception {

        if (parser.getParameter("Sub:").equals("-1")) {
            throw new Exception("-1");
        }

        else if (parser.getParameter("Sub:").equals("1")) {
            throw new ProtocolException("This user is already actived, just proceed");
        }              
    } 
    
    /**
     * Tries up to retryLimit (10) connections, and any exception other than MessageException
     * counts as one retry and is swallowed. A MessageException makes the method call itself with
     * the exception's detail as the new URL, and the outcome of that nested call stands. Each
     * connection is closed in finally, with close errors ignored, and after 10 failures the method
     * throws.
     */
    public void openActivationUrl(String ugcServerLocation) throws Exception {
        boolean storeSuccesful = false;
        int retries = 0;
        while (!storeSuccesful && retries < retryLimit) {
        	HttpConnection conn = null;
            try {                
                conn =  ConnectionFactory.openConnection(ugcServerLocation);
            	handleResponseCode(conn);
                storeSuccesful = true;
            } catch (MessageException e){
                activationLog.info("processActivationRequestToIdentityService() RedirectException: " + e);
                activationLog.info("processActivationRequestToIdentityService() RedirectException.getRedirectUrl: " + e.getDetail());
                openActivationUrl(e.getDetail());  
                storeSuccesful = true;
            } catch(Exception e) {
                activationLog.error("processActivationRequestToIdentityService() No valid response on activation request: " + e);
                retries++;
            }finally {
            	 try {
                 	if(conn != null) {
                		conn.close();
            		}
                 } catch(Exception e) {
                	 
                 }
            }
        }

      if (!storeSuccesful) {
            throw new Exception("Activation retries not succesful.");
        }
    }
    
    private ParameterParser requestActivatedStatus() throws Exception {
        // Asks for status 1 through the same request path used for the first request.
        return requestUserActivation(Integer.parseInt("1"));
    }

    /**
     * Builds a fresh config for each call and opens the connection through ConnectionFactory. It
     * checks the roaming header and the response code before reading a body of the length the
     * connection reports, then parses that body. The stream and connection are closed in finally
     * with errors ignored, and any earlier exception propagates to the caller.
     */
    private ParameterParser requestUserActivation(int activationStatus) throws Exception {
    	activationLog.info("requestUserActivation() CURRENT USER ACTIVATION STATUS=" + activationStatus);
        activationLog.info("requestUserActivation() ROAMING ALLOWED=" + skipRoaming);
        UserActivationHttpConnectionConfig config = new UserActivationHttpConnectionConfig(activationStatus);
        HttpConnection connection = null;
    	InputStream is = null;
    	ParameterParser parser;
        try {
            connection = ConnectionFactory.openPlainGetConnection(config);	
            
            checkRoamingHeader(connection);
            
            handleResponseCode(connection);        
            is = connection.openInputStream();
            String message = readMessage(is, connection.getLength());
            activationLog.info("requestUserActivation() message=" + message);
            parser = new ParameterParser(message);

        } finally {
            try {
                if (is != null)
                	is.close();
            } catch (Exception e) {
                 
            }
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception e) {
                 
            }
        }  
        return parser;
    }
}
