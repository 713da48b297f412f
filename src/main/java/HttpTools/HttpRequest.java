package HttpTools;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

import logger.Logger;

import tool.SmartByte;
import tool.SmartString;
import tool.SmartStringTokenizer;
import tool.TempFile;
import tool.ZipUtil;

/*
 * 
 * The abstract object that represent an Http Request.
 */
public abstract class HttpRequest implements IHttpToolsConstants
{
	// define TMP_BUFFER length
	protected static final int c_BUFFER_SIZE = 4096;

	// constants
	protected static final String c_CONTENT_TYPE_PREFIX = "Content-Type:";
	protected static final String c_CONTENT_LENGTH_PREFIX = "Content-Length:";
	protected static final String c_CONTENT_LENGTH_SHORT_PREFIX = "Content-Length";
	protected static final String c_CONTENT_LENGTH_PREFIX2 = "Content-length:";
	protected static final String c_NEXT_NINE_HTTP_HEADER = "WelteTra-header:";
	protected static final String c_COOKIE_PREFIX = "Cookie:";
	protected static final String c_HOST_PREFIX = "Host";
	protected static final String c_HTTP_PREFIX = "HTTP/";
	protected static final String c_EXTENSION_DELIMITER = ".";
	protected static final String c_HTML_EXTENSION = "html";
	protected static final String c_NEXT_NINE_HTML_EXTENSION= "nnh";

	// multi part constants
	protected static final String c_SHORT_CONTENT_DISPOSITION = "Content";
	/**
	 * A multipart name value starts right after this opening quote.
	 */
	protected static final String c_NAME = "name=\"";

	// members
	// the http method
	protected String _method = null;

	// the hashtable of http params
	protected Hashtable _tableOfParam = null;

	// the request header
	protected String _header = null;

	// the request body (smart byte array)
	protected SmartByte _smartByteBody = null;

	// the request body in the file
	protected TempFile _fileBody = null;

	// the request string body (smart string)
	protected SmartString _stringBody = null;

	// the request content length
	protected int _contentLength = 0;

	// the request content type
	protected String _contentType = null;

	// the request cookie id
	protected String _cookieID = null;

	// the request source
	protected int _requestSource = 0;

	// request type
	protected String _requestType = null;

	// is reflection required
	protected boolean _needReflection = true;

	// is it a serverservices request 
	protected boolean _isServerServicesRequest = true;

	// spesifies the url prefix
	protected String _urlPrefix = "";

	protected ZipUtil _zipUtil = null;

	// buffer for receiving input stream from the user
	protected byte[] buffer = null;
	
	protected String _userAgent = null;
	protected String _host = null;
	// 1 = MSIE, 2 = Netscape, 3 = any other browser
	protected int _browserType = c_BROWSER_TYPE_UNKNOWN;
	protected String  _browserVersion = null;

	/**
	 * constructor
	 */
	public HttpRequest(String i_header, TempFile i_fileBody)
	{
		_header = i_header;
		_fileBody = i_fileBody;
		_zipUtil = new ZipUtil();
	}

	/**
	 * get the cookie id
	 */
	public String get_cookieID() 
	{
		return _cookieID;
	}

	/**
	 * get the request source
	 */
	public int get_requestSource() 
	{
		return _requestSource;
	}

	/**
	 * get the request type
	 */
	public String get_requestType() 
	{
		return _requestType;
	}

	/**
	 * get the table of params
	 */
	public Hashtable get_tableOfParam() 
	{
		return _tableOfParam;
	}

	/**
	 * get the url prefix
	 */
	public String get_urlPrefix() 
	{
		return _urlPrefix;
	}

  public static void main(String[] args) 
  {
		HttpPutRequest http = new HttpPutRequest("",null);
		http._requestType="./d.//f//df./..//kj/,,/./../kjk////l///.////../////";
		
    }
	  
	// get the file body from the temp file and put it in the buffer (smartByte)
	protected void getSmartByteFromFile()
	{
		// A new SmartByte is always set, so a missing or unreadable file leaves an empty body, not
		// null.
		_smartByteBody = new SmartByte();
		if(_fileBody != null)
		{
			FileInputStream fin = null;
			try
			{
				fin = new FileInputStream(_fileBody);
				buffer = new byte[c_BUFFER_SIZE];
				int read = fin.read(buffer);
				do
				{
					// A full read appends the whole buffer, a partial read only the bytes read,
					// and an empty file appends nothing.
					if(read >= c_BUFFER_SIZE)
				    _smartByteBody.append(buffer);
					else if(read>0)
			      	_smartByteBody.append(buffer, 0, read);
				}
				while ((read=fin.read(buffer)) >= 0);
				fin.close();
			}
			catch(Throwable e)
			{
				Logger.ERROR("Error getting byte array body. File name = "+_fileBody.toString(),e);
			}
		}
	}

	/**
	 * parsit the http content length
	 * return: 
	 * 	the value of the content length
	 * 	-1 in case of an error
	 */
	private int parseHTTPContentLength()
	{
		try
		{
			// A missing or unreadable length is stored as -1 too.
			_contentLength = getHTTPContentLength(_header);
		return _contentLength;
		}
		catch (Throwable e)
		{
			Logger.ERROR("ERROR in getting the contentLength,requestHeader=" + _header, e);
			return -1;
		}
	}

	/**
	 * parsit the http content type
	 */
	private void parseHTTPContentType()
	{

		
		try
		{

			// get the index of "ContentType:" parameter
            int contentTypePos = _header.indexOf(c_CONTENT_TYPE_PREFIX);

			// check if "ContentType" does not appear in the http response
			if (contentTypePos == -1)
			{
				return;
            }
            
			// the contentType parameter ends at its first ';' or at the end of its line
			int endPosOfContentType = _header.indexOf(";", contentTypePos);
			int endOfLine = _header.indexOf("\r\n", contentTypePos);
			if (endOfLine != -1 && (endPosOfContentType == -1 || endOfLine < endPosOfContentType))
				endPosOfContentType = endOfLine;

			// no end to the contentType parameter
			if (endPosOfContentType == -1)
            {
				return;
            }
			_contentType =  _header.substring(contentTypePos + c_CONTENT_TYPE_PREFIX.length(), endPosOfContentType);            

		}
		catch (Throwable e)
		{
			Logger.ERROR("ERROR in getting the contentType,requestHeader=" + _header, e);
		}

	}
	
	// parse the user agent 
	private void parseHTTPUserAgent()
	{
		try
		{

			// get the index of "User-Agent:" parameter
            int userAgentPos = _header.indexOf(c_USER_AGENT);

			// check if "User-Agent" does not appear in the http request
			if (userAgentPos == -1)
			{
				return;
            }
            
			// get the index of the end of the user agent parameter
            int endPosOfUserAgent = _header.indexOf("\r\n", userAgentPos);

			// no end to the user agent parameter
			if (endPosOfUserAgent == -1)
            {
				return;
            }
            
			_userAgent = _header.substring(userAgentPos + c_USER_AGENT.length(), endPosOfUserAgent);
			setBrowserType();

		}
		catch (Throwable e)
		{
			Logger.ERROR("ERROR in getting the contentType,requestHeader=" + _header, e);
		}
	}
	
	// ge the host name associated with the http request
	
	public String getHostName()
	{
		return _host;
	}
	
	// parse the host name
	private void parseHTTPHostName()
	{
		try
		{


            // Matches "Host: " with exactly one space; the +2 below skips the colon and that
            // space.
            int hostPos = _header.indexOf(c_HOST_PREFIX+": ");
            if (hostPos == -1)
            {
				return;
            }
            int endPosOfHost = _header.indexOf("\r\n", hostPos);

            if (endPosOfHost == -1)
            {
				return;
            }
			_host = _header.substring(hostPos + c_HOST_PREFIX.length()+2, endPosOfHost);            

		}
		catch (Exception e)
		{
			Logger.ERROR("Failed to parse the Host Address", e);
		}
	}
	
	// set browser type
	private void setBrowserType()
	{
		if(_userAgent == null)
			return;
			
		int browserPos;
		// MSIE is checked first, so it wins if both names appear. Example: "MSIE 6.0;" gives
		// version "6.0".
		if((browserPos = _userAgent.indexOf(c_BROWSER_IE)) != -1)
		{
			_browserType = c_BROWSER_TYPE_IE;
			// we have a microsoft explorer
			int pos = _userAgent.indexOf(";", browserPos);
			if(pos != -1)
			{
				_browserVersion = _userAgent.substring(browserPos + c_BROWSER_IE.length(), pos).trim();
			}
		}
		else if((browserPos = _userAgent.indexOf(c_BROWSER_NS)) != -1)
		{
			_browserType = c_BROWSER_TYPE_NS;
			// we have a netscape; the stored agent was cut before its line break, so the version
			// runs to its end
			_browserVersion = _userAgent.substring(browserPos + c_BROWSER_NS.length()).trim();
		}
	}

	/**
	 * parsit the http content type from multipart 
	 */
  protected String parseHTTPContentTypeFromMultiPart(String requestHeader)
  {

		try
		{

			// get the index of "ContentType:" parameter
						int contentTypePos = requestHeader.indexOf(c_CONTENT_TYPE_PREFIX);

			// check if "ContentType" does not appear in the http response
			if (contentTypePos == -1)
				return null;

			// get the index of the end of the contentType parameter
						int endPosOfContentType = requestHeader.indexOf("\n", contentTypePos);

			// no end to the contentType parameter
			if (endPosOfContentType == -1)
				return null;

		return requestHeader.substring(contentTypePos + c_CONTENT_TYPE_PREFIX.length(), endPosOfContentType).trim();

		}
		catch (Throwable e)
		{
			Logger.ERROR("ERROR in getting the contentType,requestBody=" + requestHeader, e);
			return null;
    }

	}

	/**
	 * parsit the http cookie
	 */
	private void parseHTTPCookie()
	{

		int cookiePos = 0;
		int delimeterPos = 0;
		String cookieID = "";
		String cookiesString = "";
		StringTokenizer st = null;
		String key = null;
		String value = null;
		String str = null;


		try
		{

			// get the index of "Cookie:" parameter
			if ((cookiePos = _header.indexOf(c_COOKIE_PREFIX)) != -1)
      {

				// get the index of the end of the cookie id parameter
				int endPos = _header.indexOf("\r\n", cookiePos);

				// no end to the cookie id parameter
				if (endPos != -1)
        {

					// get the cookie id
					cookiesString = _header.substring(cookiePos + c_COOKIE_PREFIX.length(), endPos).trim();
		// get the index of "Host" parameter
		            int HostPos;
		            // Text before "Host" becomes the id unless a User= pair is found below.
		            if ((HostPos = cookiesString.indexOf(c_HOST_PREFIX)) != -1)
		            {
		            	cookieID = cookiesString.substring(0, HostPos);
		            }
					// get the index of "Content" parameter
		            int ContentPos;
		            // The cookie text is cut before any "Content" substring.
		            if ((ContentPos = cookiesString.indexOf(c_SHORT_CONTENT_DISPOSITION)) != -1)
		            {
		            	cookiesString = cookiesString.substring(0,ContentPos);	
		            }
					st = new StringTokenizer(cookiesString.trim(),";");					
					while(st.hasMoreElements())
					{
						str=st.nextToken();
						delimeterPos = str.indexOf("=");
						// Pairs are read until a User pair or a token with no key before '='.
						// Example: "a=1; User=bob" sets the id to "bob".
						if(delimeterPos > 0)
						{
							key = str.substring(0,delimeterPos);
							value = str.substring(delimeterPos+1);
							if(key.trim().equals(c_USER_COOKIE_PREFIX))
							{
								cookieID = value.trim();
								break;								
							}
								
						}
						else
							break;
					}
										
				}

			} else
				cookieID = "";
		}
		catch (Throwable e)
		{
			Logger.ERROR("ERROR in getting the cookie,CookiID=" + cookieID, e);
		}
		finally
		{
			// _cookieID always receives the local value, even after an error; without a Cookie
			// header it is the empty string.
			_cookieID = cookieID;
		}

	}



	/**
	 * parsit the params from the body
	 */
	public void getParamsFromBody()
	{
		// an object from String tokenizer
		String str = null;
		// The body is form-encoded: '&' separates pairs and '=' splits them, e.g. "a=1&b=x%20y"
		// stores a as "1" and b as "x y".
		SmartStringTokenizer st = new SmartStringTokenizer(_stringBody, '&');
		String key = null;
		String value = null;


		try
		{
			
			// loop on all the tokens
			while (st.hasMoreElements())
			{

				// get next token
				str = ((SmartString)st.nextElement()).toString();

					int delimeterPos = str.indexOf("=");
					// A token without a key before '=' stops reading, so later pairs are not
					// stored.
					if(delimeterPos > 0)
					{
						key = str.substring(0,delimeterPos);
		      	// Only the value is URL-decoded; the key is stored as sent.
		      	value = URLDecoder.decode(str.substring(delimeterPos+1));
						_tableOfParam.put(key.trim(), value.trim());
					}
					else
						return;
			}
		}
		catch (StringIndexOutOfBoundsException e)
		{
			Logger.ERROR("ERROR IN getParamFromHeader:Next token", e);
		}
		catch (Throwable e)
		{

			Logger.ERROR("Http Body Parser exception", e);
		}

	}

	// get the file body from the temp file and put it in a smart string
	protected SmartString getSmartStringFromFile()
	{
		if(_fileBody != null)
		{
			FileInputStream fin = null;
			SmartString ret = new SmartString();
			buffer = new byte[c_BUFFER_SIZE];
			try
			{
				fin = new FileInputStream(_fileBody);
				int read = fin.read(buffer);
				
				do
				{
					// Same chunk handling as getSmartByteFromFile.
					if(read < c_BUFFER_SIZE)
					{
						if(read > 0)
							ret.append(buffer,0,read);
					}
					else
						ret.append(buffer);
				}
				while ((read=fin.read(buffer)) >= 0);
				fin.close();
				return ret;
			}
			catch(Throwable e)
			{
				Logger.ERROR("Error getting byte array body. File name = "+_fileBody.toString(),e);
			}
		}//if(_fileBody != null)
		// Null when there is no file or reading fails.
		return null;
	}


	/**
	 * get the _isServerServicesRequest
	 */
	public boolean is_isServerServicesRequest() 
	{
		return _isServerServicesRequest;
	}

	/**
	 * get the _needReflection
	 */
	public boolean is_needReflection() 
	{
		return _needReflection;
	}

	/**
	 * init all parameters and call some methods to fill the variables
	 */
	protected void init()
	{
		// Each step logs and swallows its own error, so one bad header does not stop the others.
		parseHTTPContentType();
		parseHTTPContentLength();
		parseHTTPCookie();
		parseHTTPUserAgent();
		parseHTTPHostName();
	}


	/**
	 * parsit the http request
	 * The parameters will be saved in the hashTable
	 */
	public void parse()
	{
		int httpPos           = 0;
		int ServerClassPos    = 0;
		String contentType    = "";
		String sspMessage	  = "";
		
		init();
		
		try
		{
			// check if the table of params is null - therefore create a table
			if (_tableOfParam == null) 
			{
				_tableOfParam = new Hashtable();
			}//if (_tableOfParam == null)

			// get the http position
			httpPos = _header.indexOf(c_HTTP_PREFIX);
			ServerClassPos = _header.indexOf(c_SERVER_PREFIX);
			// _method must be set before parse; a null method makes the GET check below throw, and
			// the error is only logged. The path runs from after the slash to "HTTP/", e.g. "GET
			// /page.html HTTP/1.0" gives "page.html".
			int relativeUrlPathPos = _header.indexOf(_method+" /");

			// if we have a "HTTP/" and a "Server.class/" before it,
			// the request type lies between them
			if (httpPos != -1 && 
					ServerClassPos	!= -1 &&
					ServerClassPos < httpPos)
			{
				// Example: "POST /Server.class/Foo HTTP/1.1" gives "Foo".
				_requestType = _header.substring(ServerClassPos + c_SERVER_PREFIX.length(), httpPos).trim();
					          		        
	    }
	    else	    
			if (httpPos != -1 && 
				relativeUrlPathPos !=	-1)
			{
				//getting the filename of the file that we want to retrive
				_requestType = _header.substring(relativeUrlPathPos + 
																				_method.length() + 2, 
																				httpPos).trim();		          		

				// map the site server paths to their request types
				if (_requestType.toLowerCase().equals(c_SHORT_LOGIN_REQUEST))
				{
					// The two site server paths are matched ignoring case.
					_requestType = c_LOGIN_REQUEST;
	    	}
				else if (_requestType.toLowerCase().equals(c_SHORT_STOP_REQUEST))
	    	{
					_requestType = c_STOP_SITE_REQUEST;
	    	}
				else
	    	{
					// If other site references
					// Set the isServerServiceRequest to false
					// And set the urlPrefix

					_needReflection = false;
					// Any other path is served under the Server.class/ prefix without reflection.
					_isServerServicesRequest = false;
					_urlPrefix = c_SERVER_PREFIX;
				}

			}//if(); else
			if(_method.equals(c_GET_REQUEST))
			{
			  // For GET the query string becomes the body for getParamsFromBody, e.g. "Foo?a=1"
			  // gives type "Foo" and body "a=1"; without '?' the body is empty.
			  int delimiterPos = _requestType.indexOf("?");
			  if(delimiterPos != -1)
			  {
			  	_stringBody = new SmartString(_requestType.substring(delimiterPos+1));
			  	_requestType = _requestType.substring(0,delimiterPos);
			  }
			  else
			  	_stringBody = new SmartString();
			}//if(_method.equals("GET"))
			else 
				if(_requestType.indexOf("?") != -1)
	      			_requestType = _requestType.substring(0,_requestType.indexOf("?"));

		}
		catch (Throwable e)
		{
			Logger.ERROR("Error in ParseHttpRequest."+
			"\nRequestHeader="+_header +"\nMethod=" + _method+", ContentType="+contentType +","+
			"CookieID="+_cookieID+"\nSSPMessage="+sspMessage,e);
			
		}

	}


	/**
	 * set the _method
	 */
	public void set_method(String new_method) 
	{
		_method = new_method;
	}

	/**
	 * set the _requestSource
	 */
	public void set_requestSource(int new_requestSource) 
	{
		_requestSource = new_requestSource;
	}

	/**
	 * set the request type
	 */
	public void set_requestType(String new_requestType) 
	{
		_requestType = new_requestType;
	}

	/**
	 * set the url prefix
	 */
	public void set_urlPrefix(String new_urlPrefix) 
	{
		_urlPrefix = new_urlPrefix;
	}
	  
	/**
	 * Extracts and returns the HTTP Content Length from an HTTP Header
	 * @param header	The header from which the HTTP Content Length is returned
	 * @return	The HTTP Content Length, or -1 if it cannot be read
	 */
  
	public static int getHTTPContentLength(String header)
	{
		String res = null;
		try
		{
			// get the index of "ContentLength:" parameter
			int contentLengthPos = header.indexOf(c_CONTENT_LENGTH_PREFIX);

			// check if "ContentLength" does not appear in the http response
			if (contentLengthPos == -1)
			{
			  // The lower-case spelling has the same length, so the prefix length below fits both.
			  contentLengthPos = header.indexOf(c_CONTENT_LENGTH_PREFIX2);
			}            
			if (contentLengthPos == -1)
			{
			  return -1;
			}

			// get the index of the end of the contentLength parameter
			int endPosOfContentType = header.indexOf("\n", contentLengthPos +  c_CONTENT_LENGTH_PREFIX.length());

			// no end to the contentLength parameter
			if (endPosOfContentType == -1)
			{
				return -1;
			}

			res = header.substring(contentLengthPos + c_CONTENT_LENGTH_PREFIX.length(), endPosOfContentType).trim();
			return Integer.parseInt(res);
		}
		catch (Throwable e)
		{
			Logger.ERROR("ERROR in getting the contentLength,requestHeader=" + header, e);
			return -1;
		}

	}
	
	// get the browser type 
	public int getBrowserType()
	{
		return _browserType;
	}
}//public class HttpRequest
