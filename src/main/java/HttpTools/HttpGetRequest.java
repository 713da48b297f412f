/*
 * Adds no parsing of its own; parse runs the shared request parser unchanged.
 */
package HttpTools;

import tool.TempFile;

public class HttpGetRequest extends HttpRequest 
{
	// constructor
	public HttpGetRequest(String i_header, TempFile i_fileBody)
	{
		super(i_header, i_fileBody);
	}
	
	public void parse()
	{
		super.parse();
	}
}
