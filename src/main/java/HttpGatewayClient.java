import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 *   This class establish connection with the gateway using HTTP
 */
public class HttpGatewayClient {

	private String  countryId;

        private String  locale;

        /**
	 * Logger.
	 */
public Logger log;
	/**
	 * Current listener
	 */
	public volatile ActionHandler listener;
        /*
         * Signals that the roaming check should not be done.
        */
public  boolean skipRoaming = false;
public static boolean roamingBlocked = false;
	/**
	 * Constructor
	 * @param skipRoamingFlag Parameter that signals X-newbay-roaming check skip
	 */
	public HttpGatewayClient(boolean skipRoamingFlag) {
                log=Logger.getLogger("HttpGatewayConnection");
                log.setLevel (LogLevel.levelInfo);
		skipRoaming = skipRoamingFlag;
	}

	/**
	 * Check Internet connection to the gateway
	 */
	public void connect() throws Exception {

		HttpConnection     hc = null;
		InputStream        is = null;
                String             msg = null;

		try {
			hc = this.openConnection();
			handleResponseCode(hc);
			is = hc.openInputStream();
			msg = readMessage(is, hc.getLength());
                        // Check the roaming header
                        checkRoamingHeader(hc);
                        // Check user status value and throw exception if user status is invalid
                        checkUserStatus(msg);
		        storeLocale(msg);
		}
                finally {
			if (is != null) {
				try {
					is.close();
				}
                                catch (IOException e) {
					;
				}
			}
			if (hc != null) {
				try {
					hc.close();
				}
                                catch (IOException e) {
					;
				}
			}
		}
	}

  /**
   *   Requests the authentication from the gateway
   *   @throws Exception
   */
  public void requestAuthentication(String destinationId, String username, String password) throws Exception {
    HttpConnection hc = null;
    InputStream is = null;

    log.info("requestAuthentication() destinationId="+destinationId+", username="+username+", password=***");
    try
    {
      AuthRequest req =  new AuthRequest (destinationId, username, password);
      log.info("requestAuthentication() create connection for "+req);
      hc    = ConnectionFactory.createAuthRequestConnection(req);
      log.info("requestAuthentication() handle response for "+hc);
      handleResponseCode(hc);
      log.info("requestAuthentication() open the stream");
      is    = hc.openInputStream();
      log.info("requestAuthentication() stream="+is);

      // Read response
      ParameterParser resp = new ParameterParser(readMessage (is,hc.getLength()));
      log.info("requestAuthentication() response="+resp);

      // Check authorization code received from the gateway
      checkAuthCode(resp);
    }
    finally
    {
      if (is != null)
      {
        try { is.close(); } catch (IOException ioe) {}
      }
      if (hc != null)
      {
        try { hc.close(); } catch (IOException ioe) {}
      }
    }
  }

	/**
	 * Stores user locale, from the header of the HTTP message
	 * @param msg String as HTTP message
	 */
	private void storeLocale(String msg) {
		String loc = parseLocale(msg);
		if (loc != null) {
			locale = loc;
		}
	}

	/**
	 * Check if there any exceptions related with user status
	 * @param resp Invoker Http Message
	 * @throws Exception is thrown if exception found about user status
         * @throws IOException
	 */
	public void checkUserStatus(String resp) throws IOException, Exception {
		String userStatusCode = parseSubscriptionCode(resp);
		log.info("throwExceptionForInvalidUserStatus() USER STATUS CODE IS=" + userStatusCode);
		// A status of "-1" is thrown as a plain Exception and "0" as ConnectionException(600,
		// 601). A missing status or any other value passes.
		if ("-1".equals(userStatusCode)) {
			throw new Exception("-1");
		}
		else if ("0".equals(userStatusCode)) {
      throw new ConnectionException (600, 601);
		}
	}

	/**
	 * Check if user is roaming and throw an exception for this case. User must
	 * not be in roaming state in order to communicate with Gateway
	 * @param conn Http Connection
	 * @throws Exception is thrown if user is in roaming state
         * @throws IOException
	 */
	public void checkRoamingHeader (HttpConnection conn) throws IOException, Exception {
    if ( skipRoaming )
    {
      return;
    }

    // The comparison below fails when the header is missing; a value of "1" blocks access and
    // records the result in the static roamingBlocked flag.
    String roamingParameter = conn.getHeaderField ("X-newbay-roaming");
    log.info("throwExceptionForIllegalRoamingAccess() roamingCode=" + roamingParameter);

    if ( roamingParameter.equals("1") ) {
      roamingBlocked = true;
      throw new ConnectionException (500, 501);
    }

    roamingBlocked = false;
  }

public void checkAuthCode(ParameterParser parser)  throws IOException,Exception
  {
    String authCode = parser.getParameter("Auth:");

    log.info("throwExceptionForUnauthorizedAccess() AUTH CODE=" + authCode);
    // The codes -1 and -2 give the same error, so the user is not told which credential was wrong.
    if ( authCode.equals("-1") || authCode.equals("-2") )
    {
      //Invalid authorization parameters
      //Use same error message for each invalid parameter
      throw new ConnectionException (400, 401);
    }
    else if	( authCode.equals("0") )
    {
      throw new ConnectionException (400, 402);
    }
  }

        public HttpConnection openConnection() throws IOException {
	     // open a connection to get user status and process it for possible errors
             return ConnectionFactory.openGetConnection (new UserStatusRequest ());
    }

    /**
     * Parse the locale of the user from HTTP response header
     * @param httpResp Http Message as string
     * @return User locale as string
     */
	private String parseLocale (String httpResp) {
		return extractHeaderValue (httpResp, "Locale:");
	}

  	/**
         *  Handle the response for the HTTP request
   	 *	@param conn HTTP Connection
 	 */
  public void handleResponseCode(HttpConnection conn) throws IOException,MessageException,Exception
  {
    int responseCode = conn.getResponseCode();
    log.info("handleHttpResponseCode() responseCode=" + responseCode);
    log.info("handleHttpResponseCode() responseMessage=" + conn.getResponseMessage());
    // Any 2xx status passes. 3xx is thrown with the Location header so the caller can follow it,
    // 400 is treated as an authorisation failure, and every other status is a generic error.
    if ( 200 <= responseCode && responseCode < 300 )
    {
      //OK
      log.info("handleHttpResponseCode() HTTP OK");
    }
    else if	( 300 <= responseCode && responseCode < 400 )
    {
      //Handle HTTP Redirection
      String location = conn.getHeaderField("Location");
      log.info("handleHttpResponseCode() HTTP REDIRECT, Location:"+location);
      throw new MessageException ("HTTP REDIRECT="+responseCode, location);
    }
    else if	( responseCode == 400 )
    {
      //Authorisation failed
      throw new ConnectionException (400, 401);
    }
    else
    {
      throw new Exception ("[HttpGatewayConnection] Error Code101");
    }
  }

    /**
     * Parse the country id when desired and notify listener about possible country change request
     * @param conn Http Connection
     */
    public void handleCountryHeader (HttpConnection conn)  {
        try {
            String currCountryId = conn.getHeaderField("X-newbay-country");
            // An empty or missing country header is ignored, and the listener is notified only
            // when the value is present.
            if ( currCountryId == null || currCountryId.equals("") )
            {
                return;
            }

            countryId = currCountryId;
            log.info("handleCountryHttpHeader() _requestedCountryId=" + countryId);
            notifyListener (10, countryId);
        }
        catch (IOException ioe) {
		//Not handling strange things when parsing the country info.
        }
    }

    /**
     * Parse subscription code from HTTP message
     * @param httpResp Message as string
     * @return User subscription code as string
     */
    public String parseSubscriptionCode(String httpResp) {
        return extractHeaderValue (httpResp, "Sub:");
    }

    /**
     * Extracts the header value that are matching with the key's index
     * @param http Http message
     * @param key Key for the requested header value
     * @return Value of the matched key
     */
    public String extractHeaderValue(String http, String key) {
        // Finds the first occurrence of key anywhere in the text, so a key that also appears
        // inside an earlier value would match there. The value runs up to the next semicolon or to
        // the end of the text; for example "Sub: 1; Locale: en" with key "Sub:" gives "1".
        String  str = http.trim();
        int from = str.indexOf(key);
        if (from == -1) {
            return null;
        }
        from += key.length();
        int to   = str.indexOf(";", from);
        if (to == -1) {
            to = str.length();
        }
        return str.substring(from, to).trim();
    }

  /**
   *  Reads an input stream and returns a string containing the message;
   *  @param is   Input Stream
   *  @param len  Expected length of the message
   */
  public String readMessage(InputStream is, long len) throws IOException
  {
    log.info("readMessageFromInputStream() readMessage");
    StringBuffer message = new StringBuffer();
    int chr = -1;
    // With a known length, exactly len reads are made and end of stream is skipped; otherwise it
    // reads until end of stream. Each byte is turned into one char, so only single-byte text comes
    // through as sent.
    if (len != -1) {
      for (int i = 0; i < len; i++) {
        chr = is.read();
        if (chr != -1) {
          message.append( (char) chr);
        }
      } // end for
    }
    else {
      while ( (chr = is.read()) != -1) {
        message.append( (char) chr);
      } // end while
    }
    return message.toString();
  }

	 /**
         * Set the event Listener that will handle notify-events
         *
         * @param newListener  observer
         */
  public void setListener(ActionHandler newListener)   {
    this.listener = newListener;
  }

  public void notifyEvent (int event) {
    this.notifyListener (event, null);
  }

  public void notifyListener (int ev, Object arg) {
    log.info("notifyListener() listener = " + this.listener + ", ev:" + ev + ", arg: " + arg);
    if (this.listener != null) {
      this.listener.handle(this, ev, arg);
    }
    else {
      log.info("notifyListener() NULL");
    }
  }

	public String getCountryId () {
		return this.countryId;
	}

	public String getLocale () {
		return this.locale;
	}

  public void setSkipRoaming (boolean skipRoaming) {
    this.skipRoaming = skipRoaming;
  }
}
