/*
 * Holds the target URL plus optional MSISDN and roaming values for an HTTP request, and writes
 * that request's headers. applyProperties sets the shared headers first and then calls the
 * subclass's configure, so a subclass can add headers after them or overwrite them. setMsisdn and
 * setRoaming must be called before applyProperties to have any effect.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public abstract class HttpConnectionConfig {
    public String url = null;
    public boolean roaming = false;
    public String msisdn = null;
    
    private Logger log = Logger.getLogger("HttpConnectionConfig");
    
    public String getUrl() {
        return this.url;
    }
    
    public HttpConnectionConfig(String url) {
        this.url = url;
        log.setLevel(LogLevel.levelInfo);
    }
    
    public abstract void configure(HttpConnection connection) throws IOException;
    
    public void applyProperties(HttpConnection connection) throws IOException {
        setDefaultProperties(connection);
        configure(connection);        
    }
    
    private void setDefaultProperties(HttpConnection connection) throws IOException {
        connection.setRequestProperty("Content-Type", "text/xml;charset=ISO-8859-1");
        connection.setRequestProperty("X-newbay-user-agent", "Java Client: Profile/MIDP-2.0 Configuration/CLDC-1.1");
        connection.setRequestProperty("X-newbay-client", "Orange_UGC_PV_JC_2.13.13");
        // An MSISDN beginning with "33" and one beginning with "44" each go into a different
        // header; any other prefix adds no header.
        if(msisdn!=null)
        {
            log.info("setDefaultProperties() TEST MSISDN="+msisdn);
            if(msisdn.startsWith("33")){
                connection.setRequestProperty("WAP-Network-info", "mUserMsisdn:" + msisdn);
            }
            else if(msisdn.startsWith("44")){
                connection.setRequestProperty("X-nokia-msisdn", ""+msisdn);            
            }
        }
        if(roaming==true){
            log.info("setDefaultProperties() TEST ROAMING="+roaming);
            connection.setRequestProperty("X-nokia-roamingind", "1");
        }
    }
    
    public void setMsisdn(String msisdn)
    {
        this.msisdn = msisdn;
    }
    
    public void setRoaming(boolean roaming)
    {
        this.roaming = roaming;
    }
}
