/*
 * Connection settings for the user-activation request. The URL is the destination's full URL
 * pattern plus the activation path, and configure adds the activation status as a header after the
 * default ones.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public class UserActivationHttpConnectionConfig extends HttpConnectionConfig {
    public Logger log = Logger.getLogger("UserActivationRequestHttpConnectionConfig");
    
    private int activationStatus;
    
    public UserActivationHttpConnectionConfig(int activationStatus) {
        super(DestinationConfiguration.getFullUrlPattern() + "/ugc-user-activation" );
        this.activationStatus = activationStatus;
    } 
    
    public void configure(HttpConnection connection) throws IOException {
        connection.setRequestProperty( "X-newbay-sub", activationStatus + "" );
    }     
}
