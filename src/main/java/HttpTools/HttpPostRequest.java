package HttpTools;

import java.io.IOException;

import logger.Logger;

import tool.SmartString;
import tool.TempFile;

public class HttpPostRequest extends HttpRequest 
{
	// constructor
	public HttpPostRequest(String i_header, TempFile i_fileBody)
	{
		super(i_header, i_fileBody);
	}
	
	// get the httpAttachmentAsBinary
	public void getHTTPAttachmentAsBinary(String i_name, int start, int end) throws IOException
	{
		// skip the "\r\n\r\n" separator before the value
		int index = start+4;

		// Offsets are found in _stringBody but used on _smartByteBody, so both must index the same
		// body bytes in the same order: one character a byte, under a single-byte default charset.
		TempFile t = _smartByteBody.getSubArrayAsFile(index, end);
		_tableOfParam.put(i_name, t);
	}
	
	/**
	 * get the httpAttachmentAsBinary from the certification
	 * @keyName : key name 
	 * @param start : buffer start position 
	 * @param end : buffer end position
	 */
	private void getHTTPCertificationAttachmentAsBinary(String keyName, int start, int end) throws IOException
	{
		// Same four-byte skip past the blank line, but the certificate bytes are kept in memory
		// instead of a temp file.
		int index = start + 4;
		byte[] arr = _smartByteBody.getSubArray(index, end);
		// put to hash 
		_tableOfParam.put(keyName, arr);
	}
	public String getHTTPContentTypeFromMultiPart(String requestHeader)
	{
		try
		{
			// get the index of "ContentType:" parameter
			int contentTypePos = requestHeader.indexOf(c_CONTENT_TYPE_PREFIX);

			// check if "ContentType" does not appear in the http response
			if (contentTypePos == -1)
			{
				return null;
			}

			// the contentType parameter runs to the end of the given part header
			int endPosOfContentType = requestHeader.length();

			// no end to the contentType parameter
			if (endPosOfContentType == -1)
			{
				return null;
			}

			// Everything after the prefix up to the end of the given text is returned trimmed, so
			// the caller must cut the text at the blank line that ends the part header.
			return requestHeader.substring(contentTypePos + c_CONTENT_TYPE_PREFIX.length(), endPosOfContentType).trim();

		}
		catch (Throwable e)
		{
			Logger.ERROR("ERROR in getting the contentType,requestBody=" + requestHeader, e);
			return null;
		}
	}


	public void parse()
	{
		super.parse();
		// init _stringBody
		_stringBody = getSmartStringFromFile();

		// _contentType is cut at the first ';' or the line end and may start with a space, so it is
		// trimmed before the exact match against multipart/form-data.
		if (_contentType != null && _contentType.trim().equals(c_MUTI_PART_MIME_TYPE))
		{	
			parseMultipartRequest();
		}
	}


  public void parseMultipartRequest()
  {
    int startNamePos = 0;
    int endNamePos = 0;
    int startValuePos = 0;
    int endValuePos = 0;
    String name = "";
    String value = "";
    String certificationType = null;
    startNamePos = _stringBody.indexOf(c_NAME);
    try
    {
    // get the binary array of bytes from the file
    getSmartByteFromFile();

    // The first body line is the part boundary, e.g. "--abc" from "--abc\r\n"; the trim drops the
    // '\r'.
    String boundaryString = _stringBody.substring(0, _stringBody.indexOf("\n")).trim();
    while (startNamePos != -1)
    {
    	//get the name of the parameter
    	//remove the "name" constant plus the " char and discard unwanted chars after the name
    	endNamePos = _stringBody.indexOf("\"", startNamePos + c_NAME.length());

    	// The part header runs from the closing quote of the name to the blank line; its
    	// Content-Type decides whether a "message" part is a certificate.
    	certificationType = getHTTPContentTypeFromMultiPart(_stringBody.substring(endNamePos, _stringBody.indexOf("\r\n\r\n", endNamePos)));
    	if (certificationType == null)
    		certificationType = "";
    	// With an empty name the name of the previous part is kept.
    	if (startNamePos + c_NAME.length() < endNamePos)
        name = _stringBody.substring(startNamePos + c_NAME.length(), endNamePos);

    	startValuePos = _stringBody.indexOf("\r\n\r\n",endNamePos);

      // The line break before the boundary belongs to the boundary, not to the value.
      endValuePos = _stringBody.indexOf("\r\n" + boundaryString, startValuePos );
      // if no more attachment then deal with the rest of the buffer.
      if (endValuePos == -1)
      {
        endValuePos = _stringBody.length();
      }

      if (startValuePos < endValuePos)
      {
      	// "cert" is matched anywhere in the part's Content-Type, ignoring case; such parts are
      	// stored under the key "Cert", not "message".
      	if (name.equals(c_MESSAGE) && certificationType.toLowerCase().lastIndexOf(c_CERT.toLowerCase()) >= 0)
        {
        	getHTTPCertificationAttachmentAsBinary(c_CERT, startValuePos, endValuePos);
        }
        else if(name.equals(c_ZIP_DIRECT_MESSAGE_PARAMETER))
        {
        	getHTTPAttachmentAsBinary(name,startValuePos,endValuePos);
        }
        else if(name.equals(c_MESSAGE))
        {
        	getHTTPAttachmentAsBinary(name,startValuePos,endValuePos);
        }
        else
        {
          value = _stringBody.substring(startValuePos, endValuePos).trim();
          _tableOfParam.put(name, value);
        }
      }
      // The next search starts at the value end, so a name=" inside a consumed value is not taken
      // as a new part.
      startNamePos = _stringBody.indexOf(c_NAME,endValuePos);
    }
    // The text body is dropped once all parts are stored.
    _stringBody = new SmartString();
    }
    catch (Throwable e)
    {
    	Logger.ERROR("ERROR in getting the http attachement.", e);
    }
  }
}
