package HttpTools;

/**
 * Shared names for request routing, browser detection and direct-message requests. Values are
 * compared as exact strings, so changing one breaks callers that match on it.
 */
public interface IHttpToolsConstants
{
	//=========================================================================================================>
//	Constants.

	// Cookie name prefix.
	String c_USER_COOKIE_PREFIX = "User";
	
	// Used for servlet request.
	String c_SERVER_PREFIX = "Server.class/";	
	
	// HTTP request types.
	String c_GET_REQUEST = "GET";
	/**
	 * These match the request type strings in HttpUtil, which selects its handler by equals().
	 */
	String c_POST_REQUEST = "POST";	
    String c_PUT_REQUEST  = "PUT";

	//Certificate file name.
    String c_CERT = "Cert";
	
	//Browser Identification
	String c_USER_AGENT = "User-Agent:";
	String c_BROWSER_IE = "MSIE";
	String c_BROWSER_NS = "Netscape";
	
	/**
	 * Browser type codes must stay distinct from each other.
	 */
	int c_BROWSER_TYPE_IE = 1;
	int c_BROWSER_TYPE_NS = 2;
	int c_BROWSER_TYPE_UNKNOWN = 3;
	
	//***************  Direct Requests ********************************

	// HTTP Multi-part MIME type.
	String c_MUTI_PART_MIME_TYPE = "multipart/form-data";
	//Direct sending a message to a user, the message file will arrive within the Request.
	String c_MESSAGE = "message";
	
	String c_TEXT_DIRECT_MESSAGE_PARAMETER	= "TextFile";
	String c_ZIP_DIRECT_MESSAGE_PARAMETER	= "ZipFile";
	//The source of the request was a direct source (not JAVA UI).
	int c_DIRECT_SOURCE = 2;
	
	//Used to identify the import request.
	String c_IMPORT_REQUEST = "ImportRef_Import";
	
	//Short login. 
	String c_SHORT_LOGIN_REQUEST = "siteserver";
	//Short stop site server flag
	String c_SHORT_STOP_REQUEST = "stopsiteserver";
	
	//Long login.
	String c_LOGIN_REQUEST = "SiteRef_Login";
	//Used to stop a siteServer.
	String c_STOP_SITE_REQUEST = "SiteRef_stopSiteServer";
	//Used to autoDetect the proxy;
	String c_DETECT_PROXY_REQUEST = "SiteRef_autoDetectProxy";
	
	//This is used to prefix a direct link.
	String c_DIRECT_PREFIX = "SendMessage";
	//Used to prefix the external services.
	public static final String c_EXTERNAL_PREFIX = "External_";
	
	/*
	 * Source of the request.
	 */
	int c_UI_SOURCE = 0; // the source of the request was a UI
	
}
