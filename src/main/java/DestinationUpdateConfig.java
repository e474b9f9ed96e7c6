/*
 * Connection settings for fetching the destination configuration from "/ugc-config" under
 * DestinationConfiguration's full URL pattern. The configure method adds the known configuration
 * version and the locale as request headers.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public class DestinationUpdateConfig extends HttpConnectionConfig {
    
    public Logger log = Logger.getLogger("DestinationUpdateHttpConnectionConfig");

    private String destinationConfigVersion;
    private String locale;
    
    public DestinationUpdateConfig(String destinationConfigVersion, String locale) {
       super(DestinationConfiguration.getFullUrlPattern() + "/ugc-config");
       log.setLevel(LogLevel.INFO);
       log.info("DestinationUpdateHttpConnectionConfig() UPDATE URL="+DestinationConfiguration.getFullUrlPattern() + "/ugc-config");
       this.destinationConfigVersion = destinationConfigVersion;
       this.locale = locale;
    }    
    
    public void configure(HttpConnection connection) throws IOException {
        // Adding the empty string makes a null version go out as the text "null".
        connection.setRequestProperty("X-newbay-destination-config-version", destinationConfigVersion + "");
        connection.setRequestProperty("X-newbay-locale", locale);
    }
}
