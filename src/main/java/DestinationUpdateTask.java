/*
 * Runs a GET against the gateway for a destination update, built from the parser's version and the
 * platform language, and streams the response into that parser along with the country id. The
 * Runnable entry point only calls processProtocol, which connects, fetches and parses, then
 * reports the outcome through notifyEvent with one code for success and separate codes for the
 * kinds of failure.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * HttpGatewayClient that retrieves the destination update for the
 * platform language and hands it to the configuration parser.
 */
public class DestinationUpdateTask
        extends HttpGatewayClient
        implements Runnable
{
    public Logger updateLog = Logger.getLogger("DestinationUpdateProtocol");
    
    private DestinationConfiguration parser;
    private String platformLanguageId;
    
    public DestinationUpdateTask( final boolean skipRoaming,
            final DestinationConfiguration parser,
            final String language)
    {
        super(skipRoaming);
        Logger.setLevel(LogLevel.DEFAULT);
        this.parser = parser;
        this.platformLanguageId = language;
    }
    
    public void run() {
        this.processProtocol();
    }
    
    /**
     * Success notifies 100; a failure notifies 103, 102 or 101 from whichever catch clause matches
     * first, and the generic Exception clause sits last as the fallback.
     */
    public void processProtocol() {
        try {
            this.connect();
            Logger.info("processProtocol() PLATFORM LANGUAGE ID=" + this.platformLanguageId);
            Logger.info("processProtocol() REQUESTED LOCALE=" + this.getLocale());
            this.fetchAndParse();
            this.notifyEvent(100);
        }
        catch (ConnectionException ex) {
            Logger.error("processProtocol() ConnectionException: " + ex);
            this.notifyEvent(103);
        }
        catch (IOException ex) {
            Logger.error("processProtocol() IOException: " + ex);
            this.notifyEvent(102);
        }
        catch (Exception ex) {
            Logger.error("processProtocol() Exception: " + ex);
            ex.printStackTrace();
            this.notifyEvent(101);
        }
    }
    
    private void fetchAndParse()
            throws Exception
    {
        final DestinationUpdateConfig destinationUpdateConfig
                = new DestinationUpdateConfig(this.parser.getVersion(), this.platformLanguageId);
        HttpConnection connection = null;
        InputStream openInputStream = null;
        
        try {
            connection = ConnectionFactory.openGetConnection(destinationUpdateConfig);
            this.handleCountryHeader(connection);
            this.handleResponseCode(connection);
            Logger.info("processProtocol() before parsing...");
            // The country header is handled and the response code is checked before the body is
            // parsed, so parsing starts only once both calls return without throwing.
            this.parser.parseSyncTransactionMessage(connection.openInputStream(), this.getCountryId());
        }
        finally {
            // Close failures are swallowed so they cannot replace an exception already propagating
            // from the try block.
            try {
                if (openInputStream != null) {
                    openInputStream.close();
                }
            }
            catch (Exception e) {}
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e) {}
        }
    }
}
