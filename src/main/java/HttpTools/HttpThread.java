/*
 * Runs one HTTP exchange on its own thread and reports the outcome to a listener as an ActionEvent
 * with command "Http". run names the thread after the vendor and type, adds a Proxy-Authorization
 * header taken from a system property, then passes every stored argument to the shared HttpUtil
 * instance. If the call throws, the Throwable becomes the event source and the thread then stops
 * because ret stays null. A non-null result is sent the same way, and a null result sends no
 * event.
 */
package HttpTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import logger.Logger;

public class HttpThread implements Runnable
{
	private String _url ;
	private String _ret = null;
	private String _vendorID = null;
	private String _type = null;
	private String _servlet;
	private ActionListener _listener;
	private boolean _sslConnection;
	private File _byteArrayToSend;
	private Hashtable _tableOfParams = null;
	private static final String c_PROXY_AUTHENTICATION = "Proxy-Authorization";
	/**
	 * May start as null and is then created by setProxyAuthorization when the proxy property is
	 * set.
	 */
	private Hashtable _headersHash = null;
	
	private HttpThread()
	{
	}
	
	public HttpThread(String url,
		String servlet,
		File byteArrayToSend,
		Hashtable i_headersHash,
		Hashtable i_hashtable,
		String type,
		ActionListener listener,
		boolean sslConnection,
                String vendorID)
	{
		_url = url;
		_servlet = servlet;
		_byteArrayToSend = byteArrayToSend;
		_type = type;
		_listener = listener;
		_sslConnection = sslConnection;
		_tableOfParams = i_hashtable;
		_headersHash = i_headersHash;
		_vendorID = vendorID;
	}
	
	public void run()
	{

		Thread.currentThread().setName("["+_vendorID+" "+_type+"]");
		Object ret = null;
		HttpUtil http = HttpUtil.getInstance();
		Logger.LOG("Http Thread starts running for Service Center "+_vendorID);


		try
		{
                  // Must run before handleHttpConnection so that the proxy header is in the map
                  // when the request is built.
                  setProxyAuthorization();
                  ret = http.handleHttpConnection(_url,
                                                  _servlet,
                                                  _type,
                                                  _byteArrayToSend,
                                                  _headersHash,
                                                  _tableOfParams,
                                                  _sslConnection,
                                                  _vendorID);
		}
		catch (Throwable ex)
		{
		  ActionEvent e = new ActionEvent(ex, ActionEvent.ACTION_PERFORMED, "Http");
			_listener.actionPerformed(e);
		}
		
		// Covers both a null result and the failure path, so the listener gets at most one event
		// per run.
		if(ret == null)
		{
			return;			
		}

		ActionEvent e = new ActionEvent(ret, ActionEvent.ACTION_PERFORMED, "Http");
		_listener.actionPerformed(e);
	}

	public String get_ret()
	{
		return _ret;
	}

  /**
   *	Adds the Proxy-Authorization system property, if set, to the request headers.
   */
	private void setProxyAuthorization()
	{
		Properties systemproperties = System.getProperties();
		String se = systemproperties.getProperty(c_PROXY_AUTHENTICATION);

		// An empty property value is ignored; a non-empty one replaces any Proxy-Authorization
		// entry the caller put in the map.
		if (se != null && se.length() >= 1)
		{
			if(_headersHash == null)
				_headersHash = new Hashtable(3);
			_headersHash.put(c_PROXY_AUTHENTICATION,se);
		}
	}

	
}
