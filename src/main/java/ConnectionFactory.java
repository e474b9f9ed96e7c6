/*
 * Opens MIDP HTTP connections through Connector with read-write access and timeouts requested,
 * then sets GET or POST. Every method except openConnection takes an HttpConnectionConfig and
 * opens the config's URL. It then stores the null msisdn and a roaming flag of false on the
 * config, and only after that calls applyProperties with the connection, so those two values are
 * in place when applyProperties runs.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ConnectionFactory {
    public static Logger log = Logger.getLogger("ConnectionFactory");

    /**
     * This is always null, so every config passed through this class gets a null msisdn.
     */
    public final static String msisdn = null;
    private static String httpPrefix = "http://";

    /**
     * Takes a raw URL and sets only GET, with no config values or extra headers applied.
     */
    public static HttpConnection openConnection(String url) throws IOException {
        HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        conn.setRequestMethod(HttpConnection.GET);

        return conn;
    }


    public static HttpConnection openConfiguredConnection(
            HttpConnectionConfig config) throws IOException {
        HttpConnection conn = (HttpConnection)
                Connector.open(config.getUrl(), Connector.READ_WRITE, true);
        conn.setRequestMethod(HttpConnection.GET);
        config.setMsisdn(msisdn);
        config.setRoaming(false);
        config.applyProperties(conn);

        return conn;
    }

    public static HttpConnection createAuthRequestConnection(
        HttpConnectionConfig config) throws IOException {
       Logger.getLogger("ConnectionFactory");
       log.setLevel(LogLevel.levelInfo);

       log.info("createHttpAuthenticationRequestConnection() config.getTargetURL=" + config.getUrl());
       HttpConnection conn = (HttpConnection)
           Connector.open(config.getUrl(), Connector.READ_WRITE, true);
       log.info("createHttpAuthenticationRequestConnection() connection=" + conn);

       conn.setRequestMethod(HttpConnection.GET);
       config.setMsisdn(msisdn);
       config.setRoaming(false);
       config.applyProperties(conn);

       return conn;
   }

    public static HttpConnection createPostConnection(HttpConnectionConfig config) throws IOException {
        // Same as openPostConnection with doKeepAlive set to false.
        return openPostConnection(config, false);
    }

    public static HttpConnection openPostConnection(HttpConnectionConfig config, boolean doKeepAlive) throws IOException {
        HttpConnection conn = (HttpConnection)
                Connector.open(config.getUrl(), Connector.READ_WRITE, true);
        conn.setRequestMethod(HttpConnection.POST);
        config.setMsisdn(msisdn);
        config.setRoaming(false);
        config.applyProperties(conn);

        // These are set after applyProperties, so they replace any same-named header values it
        // set; only the POST path adds them.
        conn.setRequestProperty( "Connection", "Keep-Alive" );
        conn.setRequestProperty( "HTTP-Version", "HTTP/1.1" );

        return conn;
    }

    public static HttpConnection openGetConnection(HttpConnectionConfig config) throws IOException {
        HttpConnection conn = (HttpConnection)
                Connector.open(config.getUrl(), Connector.READ_WRITE, true);
        conn.setRequestMethod(HttpConnection.GET);
        config.setMsisdn(msisdn);
        config.setRoaming(false);
        config.applyProperties(conn);

        return conn;
    }

    public static HttpConnection openPlainGetConnection(HttpConnectionConfig config) throws IOException {
        HttpConnection conn = (HttpConnection)
                Connector.open(config.getUrl(), Connector.READ_WRITE, true);
        conn.setRequestMethod(HttpConnection.GET);

        config.setMsisdn(msisdn);
        config.setRoaming(false);
        config.applyProperties(conn);

        return conn;
    }
}
