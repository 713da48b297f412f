package HttpTools;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import logger.Logger;

import tool.TempFile;

public class HttpPutRequest extends HttpRequest 
{
	// constructor
	public HttpPutRequest(String i_header, TempFile i_fileBody)
	{
		super(i_header, i_fileBody);
	}
	
	// no params are read from the body of a put request; only drop the byte body
	public void getParamsFromBody()
	{
		_smartByteBody = null;
	}
	
	public void parse()
	{
		// Only init runs, not the base parse, so no request type is taken from the URL;
		// parsePutRequest sets it.
		super.init();
		if (_tableOfParam == null)
		{
			_tableOfParam = new Hashtable();
		}
		parsePutRequest();
	}
	
	// parse put request
	public void parsePutRequest()
	{
		
		String key = null;
		String value = null;
		StringTokenizer param = null;
		BufferedReader headerStream = new BufferedReader(new StringReader(_header));
		String line = null;
		
		try
		{
			//update the status
			_requestSource = c_DIRECT_SOURCE;

			//update the requestType
			_requestType = c_DIRECT_PREFIX + c_IMPORT_REQUEST;

			//get the first line of the message					
			line = headerStream.readLine();					

			//starting with the second line,read all lines (except the last empty line).
			while((line = headerStream.readLine())!= null && !line.equals(""))
			{
				// The key is the text before the first ':' and the value the rest of the line,
				// e.g. "Host: a:80" stores "a:80". A line without ':' is passed over.
				param = new StringTokenizer(line,":",false);
				if(param.hasMoreTokens() && line.indexOf(':') != -1)
				{
					//get the key of the parameter
					key = (String) param.nextElement();
					if(key != null)
					{
						//get the value of the parameter
						value = line.substring(key.length() + 1);
						if(value != null)
						{
							//add the pair of key and value to the hashtable
							_tableOfParam.put(key.trim(),value.trim());
						}
					}

				}
			}
			//adding the message to the parameters hash table
			_tableOfParam.put(c_MESSAGE,_fileBody);
		}
		catch (Throwable e)
		{
			Logger.LOG("Error parsing http put request.\n requestHeader = " + _header);
		}
	}
}
