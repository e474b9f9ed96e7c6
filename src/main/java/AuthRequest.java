import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Request configuration for the destination login: asks the gateway whether the username and
 * password are valid for the destination. The three values travel as request headers.
 */
public class AuthRequest extends HttpConnectionConfig {

    public Logger log = Logger.getLogger("AuthenticationRequestHttpConnectionConfig");

    private String destinationId;

    private String username;

    private String password;

    /**
     * The endpoint is fixed at construction from the destination pattern.
     *
     * @param destinationId id of the destination to log in to
     * @param username      the user name for the destination
     * @param password      the password for the destination, as stored (encrypted)
     */
    public AuthRequest(String destinationId, String username, String password) {
        // The URL is fixed once, when the request is built, so a later change to the destination
        // pattern does not reach a request that already exists.
        super(DestinationConfiguration.getFullUrlPattern() + "/ugc-auth");
        log.setLevel(LogLevel.levelInfo);
        log.info("AuthenticationRequestHttpConnectionConfig() AUTH_URL=" + getUrl());
        this.destinationId = destinationId;
        this.username = username;
        this.password = password;
    }

    /**
     * Sends the destination id, the username and the password as headers.
     */
    public void configure(HttpConnection connection) throws IOException {
        // These three headers carry the whole login. configure adds nothing else to the
        // connection.
        connection.setRequestProperty("X-newbay-destination-id", destinationId);
        connection.setRequestProperty("X-newbay-username", username);
        connection.setRequestProperty("X-newbay-password", password);
    }
}
