package HttpTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import logger.Logger;

import tool.FileKey;
import tool.FileKeyFactory;
import tool.TempFile;

/**
 * Sends one GET, POST or PUT request over HTTP or HTTPS and collects the reply. Each instance
 * keeps the streams, buffer and status of its last request in fields, so use a fresh instance per
 * request rather than sharing one across threads.
 */
public class HttpUtil {


    public static final int	c_MALFORMED_URL	= 1;
    public static final int	c_VALID_URL		= 3;
    public static final int	c_WRONG_URL		= 2;
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
	public static final String	c_CONCATINATE		= "&";
	public static final String	c_EQUAL		= "=";
	public static final String	c_HTTP_GET_PREFIX		= "GET";
	public static final String	c_HTTP_POST_PREFIX		= "POST";
    public static final String	c_HTTP_PUT_PREFIX		= "PUT";
	public static final String	c_PARAMS_PREFIX		= "?";
    private static final int    c_BUFFER_SIZE                   = 4096;
    private static final String c_SUCCESS                       = "0";
    private static final String c_SUCCESS_WRITING_TO_VIRTUAL_DIR  = "Succeeded writing to virtual directory.";
    private static final int c_IIS_WRITE_OK = 201; // OK - created
    private static final int c_COMS_WRITE_OK = 200; // OK 
    
    
    private ByteArrayOutputStream	_answerFromVSN      = null;
    private BufferedInputStream 			_in 		= null;
    private byte [] _buffer = null;
    private int _responseCode = 200;
    private DataOutputStream _dos = null;
    private FileKey _fileKey = null;
    private FileInputStream _fis = null;
    
    private HttpUtil()
    {
    	
    }

    /**
     * Returns a new object on every call, so callers never share the per-request fields.
     */
    public static HttpUtil getInstance()
    {
    	return new HttpUtil();
    }
    
	/**
	 * The parameters go out in the query string as "key=value&" pairs, on a connection to the same
	 * URL with that query, since a request body would turn the GET into a POST. Returns the whole
	 * reply body as a String.
	 */
	private Object handleGetRequest(final String i_urlAddress,
											final String servlet,
											final File i_byteArrayToSend,
											final Hashtable i_headers,
											final Hashtable i_tableOfParams,
											final HttpURLConnection conn) throws Exception
	{
    	Enumeration enumeration = null;
    	String currentKey = null;
		int		i 		= 1;

		// set method
	    conn.setRequestMethod ("GET");
	    	    
		// set the headers.
		if ((i_headers != null) && (i_headers.size() > 0))
		{
			enumeration = i_headers.keys();

			while (enumeration.hasMoreElements())
			{
				currentKey = (String) enumeration.nextElement();

				if ((currentKey != null) && (!currentKey.equals("")))
				{
					conn.setRequestProperty(currentKey, (String) i_headers.get(currentKey));
				}
			} // end while
		} // end if const header file (usually length) is set.

		// --------------------------------------------------------------
		// Write the parameters to the query string.
		StringWriter query = new StringWriter();
		PrintWriter pw = new PrintWriter(query);

		if ((i_tableOfParams != null) && (i_tableOfParams.size() > 0))
		{
			enumeration = i_tableOfParams.keys();

			while (enumeration.hasMoreElements())
			{
				currentKey = (String) enumeration.nextElement();

				if ((currentKey != null) && (!currentKey.equals("")))
				{
					// Every pair gets a trailing "&", so two params give a query like "a=1&b=2&".
					// Hashtable order decides the order of the pairs, and values go out without
					// URL encoding.
					pw.write(currentKey + c_EQUAL + (String) i_tableOfParams.get(currentKey) + c_CONCATINATE);
				}
			} // end while on hash table.
		} // end hashtable not null and size > 0.
		pw.flush();
		pw.close();
		HttpURLConnection getConn = conn;
		if (query.getBuffer().length() > 0)
		{
			// the same request, headers and socket factory, on the URL with the query; the headers
			// come from the table, as the connection does not hand back Authorization headers
			getConn = (HttpURLConnection) new URL(conn.getURL() + (conn.getURL().getQuery() == null ? "?" : "&") + query).openConnection();
			if (i_headers != null)
				for (Object key : i_headers.keySet())
					if (!key.equals(""))
						getConn.setRequestProperty((String) key, (String) i_headers.get(key));
			if (conn instanceof HttpsURLConnection)
				((HttpsURLConnection) getConn).setSSLSocketFactory(((HttpsURLConnection) conn).getSSLSocketFactory());
		}

		// receive answer if any...
		try
		{
			// read host answer.
			_in = new BufferedInputStream(getConn.getInputStream());
			_answerFromVSN = new ByteArrayOutputStream();

			// get the http status...
			_responseCode = getConn.getResponseCode();

			i = 1;
			_buffer = new byte[c_BUFFER_SIZE];

			// Reads until read returns -1. A zero-byte read is skipped, and the loop continues
			// while i is positive.
			while (i > 0)
			{
				i = _in.read(_buffer);

				if (i > 0)
				{
					if (i < c_BUFFER_SIZE)
					{
						_answerFromVSN.write(_buffer, 0, i);
					}
					else // i = buffer size.
					{
						_answerFromVSN.write(_buffer);
					}
				} // end if not end of stream
			} // end while not end of stream
		} // end try
		catch (IOException ioe)
		{
			
			throw ioe;
		} // end catch
		catch (NullPointerException nullExc)
		{		
			throw nullExc;
		} // end catch
		finally
		{
			if (_in != null)
			{
			    _in.close();
			}
		}
		
		// Decodes with the platform default charset.
		return new String(_answerFromVSN.toByteArray());	    
	}
   
    /**
     * On a 200 reply, the body is written to a new temp file and that File is returned. Any other
     * status returns the body as a String, so callers must check the returned type.
     */
    private Object handlePostRequest(final String i_urlAddress,
			final String servlet, 
			final File i_byteArrayToSend, 
			final Hashtable i_headers, 
			final Hashtable i_tableOfParams,
			final HttpURLConnection conn) throws Exception
	{

    	PrintWriter pw = null;
    	Enumeration enumeration = null;
    	String currentKey = null;
		// handle post request.
		Logger.LOG( "Creating http post request...");	    
	
		// set method
	    conn.setRequestMethod ("POST");
	    	    
		// set the headers.
		if ((i_headers != null) && (i_headers.size() > 0))
		{
			enumeration = i_headers.keys();
	
			while (enumeration.hasMoreElements())
			{
				currentKey = (String) enumeration.nextElement();
	
				if ((currentKey != null) && (!currentKey.equals("")))
				{
					conn.setRequestProperty( currentKey, (String) i_headers.get(currentKey));
				}
			} // end while
		} // end if const header file (usually length) is set.
	
	    pw = new PrintWriter (conn.getOutputStream());
	  
	    if ((i_tableOfParams != null) && (i_tableOfParams.size() > 0))
		{
			enumeration = i_tableOfParams.keys();
		
			while (enumeration.hasMoreElements())
			{
				currentKey = (String) enumeration.nextElement();
		
				if ((currentKey != null) && (!currentKey.equals("")))
				{
					pw.write( currentKey + c_EQUAL + (String) i_tableOfParams.get(currentKey) + c_CONCATINATE);
				}
			} // end while on hash table.
		} // end hashtable not null and size > 0.
	    
	    pw.flush();
		pw.close();

		FileOutputStream fos = null;
		
		try {
			// read host answer.
			_in = new BufferedInputStream(conn.getInputStream());

			// get the httpstatus...
			_responseCode = conn.getResponseCode();

			if (_responseCode == c_COMS_WRITE_OK)
			{
				
				//Generate a file key.
				_fileKey = FileKeyFactory.getFileKey(this);
				File messages = new TempFile(_fileKey.getFullPathKey());
				
				fos = new FileOutputStream( messages );

				int i = 1;
				_buffer = new byte[c_BUFFER_SIZE];

				// The body is copied to the end of the stream, with or without a Content-Length.
				while (i > 0)
				{

					i = _in.read(_buffer);

					if (i > 0)
					{
						if (i < c_BUFFER_SIZE)
						{
							fos.write(_buffer, 0, i);
						}
						else // i = buffer size.
						{
							fos.write(_buffer);
						}
					} // end if not end of stream
				} // end while not end of stream
				return messages;
			} // end if no exception retrieved from the server.
			else{				
			
				_answerFromVSN = new ByteArrayOutputStream();
				int i = 1;
				_buffer = new byte[c_BUFFER_SIZE];

				while (i > 0) {

					i = _in.read(_buffer);
	
					if (i > 0) {
						if (i < c_BUFFER_SIZE) {
							_answerFromVSN.write(_buffer, 0, i);
						}
						else // i = buffer size.
						{
							_answerFromVSN.write(_buffer);
						}
					} // end if not end of stream
				} // end while not end of stream
				return new String(_answerFromVSN.toByteArray());
			} // end else
		} // end try
		catch (IOException ioe)
		{
	
			throw ioe;
		} // end catch
		catch (NullPointerException nullExc)
		{
			throw nullExc;
	    } // end catch
		finally
		{
			if (_in != null)
			{
			    _in.close();
			}
			// Closing fos here also closes the temp file when the method returns from inside the
			// try.
			if (fos != null){
				fos.close();
			}
		}
	}
    
	/**
	 * Header and parameter tables both become request headers. The file is streamed as the body in
	 * 4096-byte chunks. The method returns a success message only for status 200 or 201, and
	 * throws UnknownHostException for any other status; a file that is not sent whole throws.
	 */
	private Object handlePutRequest(final String i_urlAddress,
									final String servlet, 
									final File i_byteArrayToSend, 
									final Hashtable i_headers, 
									final Hashtable i_tableOfParams,
									final HttpURLConnection conn) throws Exception
	{

		Enumeration enumeration = null;
		String currentKey = null;
		long rest = 0;
		int result = 0;
		
		// set the headers.
		if ((i_headers != null) && (i_headers.size() > 0))
		{
			enumeration = i_headers.keys();

			while (enumeration.hasMoreElements())
			{
				currentKey = (String) enumeration.nextElement();

				if ((currentKey != null) && (!currentKey.equals("")))
				{
					conn.setRequestProperty(currentKey, (String) i_headers.get(currentKey));
				}
			} // end while
		} // end if const header file (usually length) is set.
		
		if ((i_tableOfParams != null) && (i_tableOfParams.size() > 0))
		{
			enumeration = i_tableOfParams.keys();

			while (enumeration.hasMoreElements())
			{
				currentKey = (String) enumeration.nextElement();

				if ((currentKey != null) && (!currentKey.equals("")))
				{
					conn.setRequestProperty(currentKey, (String) i_tableOfParams.get(currentKey) );
				}
			} // end while on hash table.
		} // end hashtable not null and size > 0.
		
		// Chunked mode must be set before getOutputStream, so the file length does not need to be
		// known in advance.
		conn.setChunkedStreamingMode(c_BUFFER_SIZE);
		
		    _dos = new DataOutputStream(conn.getOutputStream());
			    _fis = new FileInputStream(i_byteArrayToSend);
			    
			    try
			    {		    	
			    	// available() is used as the test for end of file. A file of length zero sends
			    	// an empty body.
			    	rest = _fis.available();
			    	if (rest > 0)
			    	{				    	
			    		_buffer = new byte[c_BUFFER_SIZE];
				    	
					    do
					    {
					    	result = _fis.read(_buffer);
							
					    	//Was able to read from the file.
					    	if (result > 0){
					    		_dos.write(_buffer, 0, result);
							}
					    	
					    	//Check if have more to read.
					    	rest = _fis.available();
							
					    }while (rest > 0); // while there is something to read.
			    		
			    	} // end if rest to read is > 0
			    	
			    } // end try
			    catch( Throwable t)
			    {
				    Logger.ERROR( "Error sending put request. File name = " + i_byteArrayToSend.toString() + ", servlet = " + servlet + " ," + "i_urlAddress = " + i_urlAddress, t);
				    // a body that was not sent whole fails the request; the connection is dropped
				    // unclosed, as closing the stream would end the body as if it were whole
				    _dos = null;
				    conn.disconnect();
				    throw t;
			    }
			    finally
			    {
			    	// close stream
			    	if (_fis != null) 
			    	{
			    		_fis.close();
			    	}
			    	// close open connection.
					if (_dos != null) 
					{
						_dos.flush();
						_dos.close();
					}
			    }	

		// receive answer if any...
		try
		{
			
			// read host answer.
			_in = new BufferedInputStream(conn.getInputStream());
			_answerFromVSN = new ByteArrayOutputStream();

			// get the http status...
			_responseCode = conn.getResponseCode();

			int i = 1;
			// The reply is read only while available() reports buffered bytes. Any part of the
			// body that has not yet arrived is left unread, so the reply bytes are not relied on
			// here.
			rest = _in.available();
			_buffer = new byte[c_BUFFER_SIZE];
	
			while (rest > 0)
			{
	
				i = _in.read(_buffer);
	
				if (i > 0)
				{
					if (i < c_BUFFER_SIZE)
					{
						_answerFromVSN.write(_buffer, 0, i);
					}
					else // i = buffer size.
					{
						_answerFromVSN.write(_buffer);
					}
				} // end if not end of stream
	
				rest = _in.available();
			} // end while not end of stream
		} // end try
		catch (IOException ioe)
		{
				
			throw ioe;
		} // end catch
		catch (NullPointerException nullExc)
		{		
			throw nullExc;
		} // end catch
	    finally
	    {
	    	if (_in != null)
	    	{
	    	 _in.close(); 
	    	}
	    }
	    
	    //Return the message to the server.
	    if ( (_responseCode == c_IIS_WRITE_OK) || (_responseCode == c_COMS_WRITE_OK)){
    		SSPReturnMessage returnMsg = new SSPReturnMessage(c_SUCCESS,c_SUCCESS_WRITING_TO_VIRTUAL_DIR);
    		return returnMsg.toString();
	    }
	    else{
	    	throw new UnknownHostException();
	    }
		
	} // end handle put request.
   
    /**
     * The address is checked without a scheme, as "host" or "host:port". More than one ":" is
     * rejected, and a port must parse and be below 65536. For example, "h:65536" is invalid and
     * "h:80" is valid.
     */
    public boolean isURLValid(String urlAddress)
    {
        boolean isValid = true;
        try
        {
            // Building the URL only checks the syntax. The result is unused.
            URL url = new URL( HTTP_PREFIX + urlAddress );
            StringTokenizer portToken = new StringTokenizer(urlAddress,":");
            int countTokens = portToken.countTokens();
            if (countTokens> 2)
            {
            	isValid = false;
            }
            else if(countTokens == 2)
            {
            	portToken.nextToken();
            	String portStr = portToken.nextToken();
            	long port = Long.parseLong(portStr);
            	if(port >= Math.pow(2,16))
            	{
            		Logger.ERROR("port " + portStr + " is too big");
            		isValid = false;
            	}
            }
        }
        catch (MalformedURLException mue)
        {
            isValid = false;
        }
        catch ( Throwable t )
        {
            isValid = false;
        }

        return isValid;
    }

	/**
		 * Opens an HTTP or HTTPS connection and sends a PUT, GET or POST request.
		 * @param i_urlAddress host address without the protocol prefix
		 * @param servlet
		 * @param type the request type (PUT, GET, otherwise POST)
		 * @param i_byteArrayToSend the file to send with a PUT request
		 * @param i_headers
		 * @param i_tableOfParams
		 * @param sslConnection
		 * @param vendorID
		 * @return the server answer, or null on an unexpected error
		 * @throws Exception
		 */
		public Object handleHttpConnection(final String i_urlAddress,
										   final String servlet,
										   final String type,
										   final File i_byteArrayToSend, 
										   final Hashtable i_headers, 
										   final Hashtable i_tableOfParams,
										   final boolean sslConnection,
										   final String vendorID) throws Exception {
		    
	        HttpURLConnection conn = null;
	        URL url = null;
	        String urlAddress = i_urlAddress;
	    	
			try
		    {
				if( sslConnection )
				{
					HttpsURLConnection conns = null; 
					urlAddress = HTTPS_PREFIX + urlAddress;
	                // servlet is resolved against the host URL. A relative path is appended after
	                // the host, and an absolute URL replaces it.
	                url = new URL(new URL( urlAddress), servlet);
	                conns = (HttpsURLConnection)url.openConnection();
	                
	                SSLSocketFactory sslSockFact =
	                	SSLSocketFactoryManager.getInstance().
	                	  getSSLSocketFactory(vendorID, i_headers );
	                conns.setSSLSocketFactory(sslSockFact );
	                conn = conns;
				}
				else
				{
	                urlAddress = HTTP_PREFIX + urlAddress;
					url = new URL(new URL(urlAddress), servlet);
					conn = (HttpURLConnection) url.openConnection();
				}
                
	            if (conn != null)
	            {
	                
	                // The method is preset to PUT. The GET and POST handlers then override it,
	                // while the PUT handler relies on this value.
	                conn.setRequestMethod ("PUT");
	                conn.setDoOutput (true);
	                conn.setDoInput(true);
	            }
	            else
	            {
	 
	                throw new Exception ("Could not open connection." + "URL = " + urlAddress);
	            }

				// A null type throws NullPointerException, which the Throwable catch below logs,
				// and the method returns null.
				if(type.equals(c_HTTP_PUT_PREFIX))
				{
					return handlePutRequest(urlAddress, servlet, i_byteArrayToSend, i_headers, i_tableOfParams, conn );
				}
				else if (type.equals(c_HTTP_GET_PREFIX))
				{
					return handleGetRequest(urlAddress, servlet, i_byteArrayToSend, i_headers, i_tableOfParams, conn );
				}
				else // post
				{
					return handlePostRequest(urlAddress, servlet, i_byteArrayToSend, i_headers, i_tableOfParams, conn );
				}
	        }
	    	catch (UnknownServiceException use)
    		{
            	Logger.ERROR( "Failure in HTTP Connection " + use.toString() );            	
            	throw use;
        	}
            catch (IOException ioe)
            {
                // The "FileName" parameter appears in the log only for context. It is null when
                // absent.
                String fileName =  i_tableOfParams == null ? "FileName: NONE" : "FileName: " + (String)i_tableOfParams.get("FileName");
            	Logger.ERROR( "Failed Create Http Connection [" + url + "] " + type +  " to vendor id " + vendorID + " [" + fileName + "] " + " " + ioe.toString() ); 
                
                throw ioe;
            }
	        catch (Throwable t)
	        {				            	
	        	Logger.ERROR( "Error sending the request." + "\r\n" + 
	        			 "URL address = " + urlAddress + "\r\n" + 
	        			"Servlet address = " + servlet + ".\r\n", t);
	            
	        	 
	        	// Any failure that is not an IOException yields null instead of an exception, so
	        	// callers must check for null.
	        	return null;
	        }
	    } // end send request method.

}
