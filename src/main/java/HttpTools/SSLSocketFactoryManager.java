package HttpTools;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import tool.NNSecurityManager;

/**
 * Loads and caches an SSL socket factory for each vendor certificate store. 
 *
 */
public class SSLSocketFactoryManager {
	
	/**
	 * Lazily created singleton. The cache map is static, so it is shared by every instance.
	 */
	private static SSLSocketFactoryManager sslSocketFactoryManager;
	
	private static Map < String, SSLSocketFactory > sslSocketFactoryMap = 
		new HashMap< String, SSLSocketFactory >( 1 );
	
	/**
	 * Gets the Singleton instance of SSLSocketFactoryManager.
	 * @return the Singleton instance of SSLSocketFactoryManager.
	 */
	public static SSLSocketFactoryManager getInstance(){
		// Double-checked creation without volatile. Only the first-call race is guarded by the
		// lock.
		if ( sslSocketFactoryManager == null ){
			synchronized ( SSLSocketFactoryManager.class ) {
				if ( sslSocketFactoryManager == null ){
					sslSocketFactoryManager = new SSLSocketFactoryManager();
				}
				
			}
		}
		
		return sslSocketFactoryManager;
		
	}	
	/**
	 * Retrieves the relevant <code>SSLSocketFactory</code> for the vendor. When an
	 * https proxy is set, an <code>SSLTunnelSocketFactory</code> wrapping it
	 * is returned in order to create the tunnel through the proxy.
	 * @param vendorID a server id of the vendor server we connect to. 
	 * @param i_headers the http headers of the request.
	 * @return the relevant <code>SSLSocketFactory</code>. 
	 * @throws Throwable .
	 */
	public SSLSocketFactory getSSLSocketFactory( String vendorID, Hashtable i_headers ) 
		throws Throwable{
		
		// Tunnel through the proxy when an https proxy is set.
		String tunnelProxy = System.getProperties().getProperty("https.proxySet");
		// When the https.proxySet system property is "true", the factory is wrapped in a tunnel
		// factory on every call. The cached inner factory is reused, and each tunnel wrapper is
		// built fresh with the request headers.
		if( tunnelProxy != null && tunnelProxy.equalsIgnoreCase("true") ){
	 	  return new SSLTunnelSocketFactory(getSSLSocketFactory(vendorID), i_headers );         
		}
	 	
			return getSSLSocketFactory( vendorID );	
	}
	/**
	 * Retrieves the relevant SSL Socket Factory appropriate to the vendorID
	 * (a vendor server id). 
	 * @param vendorID a vendor server id. 
	 * @return a socket factory to use for SSL connection. 
	 * @throws Throwable .
	 */
	private synchronized SSLSocketFactory getSSLSocketFactory( String vendorID ) throws Throwable{
		if ( vendorID == null ){
			throw new IllegalArgumentException( "Null vendor server id is not allowed" );
		}

		SSLSocketFactory socketFactory = 
			sslSocketFactoryMap.get( vendorID );
		
		if ( socketFactory == null ){
			
			final KeyStore store = NNSecurityManager.loadSpecificCertificateStore( vendorID );
			socketFactory = loadSSLSocketFactory( store );

			sslSocketFactoryMap.put( vendorID , socketFactory );
			
		}
		return socketFactory;

	}
	
	/**
	 * Clears the SSLSocketFactory cache, so new ones will be created
	 * when needed. 
	 *
	 */
	public synchronized void clearSSLSocketFactoryCache(){
		// Clearing the cache only affects connections opened afterwards. Connections that already
		// exist keep their factories.
		sslSocketFactoryMap.clear();
	}
	

	/**
	 * Loads the SSL socket factory.
	 * @return an initialized SSL socket factory
	 * @throws Throwable .
	 */
	private SSLSocketFactory loadSSLSocketFactory( KeyStore store ) 
		throws Throwable{

		final TrustManager[] trustManagers =
								NNSecurityManager.getTrustManagers( store );
		final KeyManager[] keyManagers = NNSecurityManager.getKeystoreManagers();
	       
		// The protocol name "SSL" is passed to SSLContext.getInstance. A null SecureRandom below
		// makes the context use the platform default.
		final SSLContext sslContext = 
								SSLContext.getInstance( "SSL" );
		
		/*
		 * initialize the ssl context we create here. 
		 */
		sslContext.init( keyManagers, trustManagers, null );
		return sslContext.getSocketFactory();
		
	}




}
