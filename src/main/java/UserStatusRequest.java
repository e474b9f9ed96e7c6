/*
 * Connection settings whose URL is the configured full URL pattern plus /ugc-user-status. The URL
 * is logged at info level on construction, and configure adds no setup.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public class UserStatusRequest extends HttpConnectionConfig {

    public Logger log = Logger.getLogger("UserStatusRequestHttpConnectionConfig");

    public UserStatusRequest() {
        super(DestinationConfiguration.getFullUrlPattern() + "/ugc-user-status");

        log.setLevel(LogLevel.levelInfo);
        log.info("UserStatusRequestHttpConnectionConfig() USER_STATUS_CHECK_URL=" + (DestinationConfiguration.getFullUrlPattern() + "/ugc-user-status"));
    }

    // No extra setup of the connection.
    public void configure(HttpConnection pConnection) throws IOException {

    }

}
