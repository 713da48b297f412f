/*
 * Supplies SSL sockets that reach their target through an HTTP proxy, whose host and port come
 * from the https.proxyHost and https.proxyPort system properties. Each new socket first opens a
 * plain connection to the proxy and sends a CONNECT request for the target host and port. It then
 * checks that the proxy's status line contains "200 Connection Established". Only after that is
 * the wrapped factory asked to layer SSL over the connected socket, so the SSL handshake runs end
 * to end with the target. The system property Proxy-Authorization chooses between a plain CONNECT
 * and a two-round NTLM exchange. Cipher suite queries go straight to the wrapped factory.
 */
package HttpTools;

import com.oaklandsw.http.ntlm.Ntlm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

/* Tunnels the SSL data through the HTTP proxy given by
 * https.proxyHost and https.proxyPort.
 */

public class SSLTunnelSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory _dfactory;
    private String _tunnelHost = System.getProperty("https.proxyHost");
    /**
     * Both proxy settings are read once, when each instance is built. https.proxyPort must hold an
     * integer: a missing or non-numeric value makes parseInt throw the NumberFormatException that
     * the constructor declares.
     */
    private int _tunnelPort = Integer.parseInt(System.getProperty("https.proxyPort"));
    /**
     * Maps header names to values, each sent as an extra line of the CONNECT request; when it is
     * null or empty, no extra headers are added.
     */
    private Hashtable _headersParams;

    public SSLTunnelSocketFactory (SSLSocketFactory dfactory, Hashtable headersParams)
                                            throws NumberFormatException  { 
        _dfactory = dfactory; 
        _headersParams = headersParams;
    }

    /**
     * Each of these overloads goes to the four-argument form with no existing socket and autoClose
     * set, so every socket is tunnelled through the proxy.
     */
    public Socket createSocket (String host, int port)
        throws IOException, UnknownHostException {
        return createSocket (null, host, port, true);
    }
    
    public Socket createSocket (String host, int port,
                                InetAddress clientHost, int clientPort)
        throws IOException, UnknownHostException {
        return createSocket (null, host, port, true);
    }
    
    /**
     * InetAddress targets are turned into host names with getHostName, because both the CONNECT
     * line and the SSL layer take the target as a name.
     */
    public Socket createSocket (InetAddress host, int port)
        throws IOException {
        return createSocket (null, host.getHostName(), port, true);
    }
    
    
    public Socket createSocket (InetAddress address, int port,
                                InetAddress clientAddress, int clientPort)
        throws IOException {
        return createSocket (null,
                             address.getHostName(),
                             port, true);
    }
    
    public Socket createSocket (Socket s, String host, int port, 
                                boolean autoClose)
        throws IOException, UnknownHostException {
        // A new connection to the proxy is opened on every call, and the tunnel handshake below
        // must finish on it before any SSL bytes are sent.
        Socket tunnel = new Socket (_tunnelHost, _tunnelPort);
        String proxyAuthScheme = System.getProperty("Proxy-Authorization", null);
        // A property value such as "NTLM" picks the NTLM exchange; a missing value or any other
        // scheme falls back to the plain CONNECT, which authenticates only through whatever
        // configured headers it carries.
        if (proxyAuthScheme != null && proxyAuthScheme.startsWith("NTLM")) {
            doTunnelHandshakeNTLM (tunnel, host, port);
        } else {
            doTunnelHandshake (tunnel, host, port);
        }
        // Layers SSL over the tunnelled socket, passing the target host and port to the SSL side;
        // with autoClose set, closing the SSL socket also closes the tunnel.
        SSLSocket result = (SSLSocket)_dfactory.createSocket (tunnel, host, port, autoClose);
        result.addHandshakeCompletedListener( new HandshakeCompletedListener() {
                public void handshakeCompleted (HandshakeCompletedEvent ev) {
                }
            });
        return result;
    }

    private void doTunnelHandshake (Socket tunnel, String host, int port)
        throws IOException  {
        OutputStream out=tunnel.getOutputStream();
        // The request line ends in a bare newline and the header block is closed by the CRLF pair
        // added below; the user agent is the JDK HTTP client's default string.
        String msg = ("CONNECT " + host + ":" + port + " HTTP/1.0\n"
                      + "User-Agent: "
                      + HttpURLConnection.userAgent);
        // Empty header names are skipped, and each value is written in its string form through
        // concatenation.
        if (_headersParams != null && _headersParams.size() > 0) {
            Enumeration enumeration = _headersParams.keys();
            String currentKey = null;
            for ( ; enumeration.hasMoreElements() ; ) {
                currentKey = (String) enumeration.nextElement();
                if (currentKey != null && !currentKey.equals("")) {
                    msg += "\n" + currentKey + ": " + _headersParams.get(currentKey);
                }
            }
        }
        msg += "\r\n\r\n";
        byte b[];
        // If the JVM does not know the ASCII7 charset name, the platform default encoding is used
        // instead.
        try {
            /*
             * We really do want ASCII7 -- the http protocol doesn't change
             * with locale.
             */
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            b=msg.getBytes();
        }

        out.write(b);
        out.flush();
        
	/*
	 * We need to store the reply so we can create a detailed
	 * error message to the user.
	 */
	byte reply[] = new byte[200];
	// Only the status line is kept, and only its first 200 bytes; later header lines are read but
	// thrown away.
	int replyLen = 0;
	int newlinesSeen = 0;
	boolean headerDone = false;     /* Done on first newline */

        InputStream in=tunnel.getInputStream();
        // Reads one byte at a time until two line feeds come with only carriage returns between
        // them, which is the blank line that ends the reply headers. For "HTTP/1.0 200 Connection
        // established\r\n\r\n", headerDone is set at the first \n and the loop stops at the
        // second. Reading single bytes leaves every byte after the headers in the socket for the
        // SSL handshake.
        while (newlinesSeen < 2) {
            int i=in.read();
	    if (i < 0) {
		throw new IOException("Unexpected EOF from proxy");
	    } 
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i == '\r') {
                /* Skip Carriage Return */
            } else {
                // Any other character resets the count, so the single line breaks between header
                // lines do not end the loop.
                newlinesSeen = 0;
		if (!headerDone && replyLen < reply.length) {
		     reply[replyLen++] = (byte) i;
		}
            }
        }

	String replyStr;
        try {
	    replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
	    replyStr = new String(reply, 0, replyLen);
        }

	/* Check for "200 Connection Established" in the status line */
	if (replyStr.toLowerCase().
            indexOf("200 connection established") == -1) {
            // The match ignores case and may sit anywhere in the stored status line, so "HTTP/1.1
            // 200 Connection Established" passes while a 407 reply or a bare "200 OK" fails.
            throw new IOException("Unable to tunnel through "
				  + _tunnelHost+":" + _tunnelPort
				  + ".  Proxy returns \"" 
				  + replyStr + "\"");
	}
    }

    /**
     * Both cipher suite lists come straight from the wrapped factory, which does all of the SSL
     * work.
     */
    public String[] getDefaultCipherSuites () {
        return _dfactory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites () {
        return _dfactory.getSupportedCipherSuites();
    }

    private void doTunnelHandshakeNTLM (Socket tunnel, String host, int port)
            throws IOException  {
        String replyStr = "";

        try {
            // The first NTLM message is built with a fixed loopback host name, while the third
            // message below uses the target host.
            String host_ntlm = "127.0.0.1";
            // Domain, user and password come from system properties and are null when those are
            // unset; they are handed on unchanged to the NTLM library.
            String domain = System.getProperty("siteServer.ProxyAuthDomain", null);
            String user = System.getProperty("siteServer.ProxyAuthUser", null);
            String password = System.getProperty("siteServer.ProxyAuthPass", null);

            // This runs again on every NTLM handshake, so changed properties take effect for the
            // next tunnel.
            setNTLMAuthFlags();

            // Initiate the handshake
            tunnel.setKeepAlive(true);

            InputStream is = tunnel.getInputStream();
            OutputStream os = tunnel.getOutputStream();

            // Both the reader and the writer use the platform default charset on the socket
            // streams.
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os));

            // Get the 'Type 1 Message'
            String fstMsg64 = Ntlm.getResponseFor("", user, password, host_ntlm, domain);

            // Initiate as CONNECT handshake
            String msg = ("CONNECT " + host + ":" + port + " HTTP/1.0\n"
                          + "User-Agent: "
                          + HttpURLConnection.userAgent);

            // A Proxy-Authorization entry in the header table is left out, whatever the case of
            // its name, so that the only such header sent is the NTLM one added below.
            if (_headersParams != null && _headersParams.size() > 0) {
                Enumeration enume = _headersParams.keys();
                String currentKey = null;
                for ( ; enume.hasMoreElements() ; ) {
                    currentKey = (String) enume.nextElement();
                    if (currentKey != null && !currentKey.equals("")) {
                        if (!currentKey.equalsIgnoreCase("Proxy-Authorization")) {
                            msg += "\n" + currentKey + ": " + _headersParams.get(currentKey);
                        }
                    }
                }
            }

            // Keep-Alive asks the proxy to hold this connection open, because the NTLM challenge
            // and the answer to it must travel on the same connection.
            msg += "\nProxy-Connection: Keep-Alive";
            msg += "\nProxy-Authorization: NTLM " + fstMsg64; // header has to contain 'Type 1 Message'

            // End of message
            msg += "\n\n";

            // Send the message
            w.write(msg);
            w.flush();

            // Receive the response headers carrying the 'Type 2 Message'
            String resp = " ";
            // This stays 0 when no Content-Length header arrives, so no body is skipped.
            int contentLength = 0;
            String message = "";
            String line = "";
            // Reads header lines up to the blank line. Only a line that begins exactly with
            // Proxy-Authenticate is taken, and a later one replaces an earlier one.
            while ((line = r.readLine()) != null && line.length() != 0) {
                if (line.startsWith("Content-Length")) {
                    // A non-numeric length throws NumberFormatException, which the catch below
                    // reports as a tunnel failure.
                    contentLength = Integer.parseInt(line.substring(line.indexOf(":") + 1).trim());
                } else if (line.startsWith("Proxy-Authenticate")) {
                    resp = line.substring(line.indexOf(":") + 1).trim();  // skip the "Proxy-Authenticate: " part
                }
                // add the messages to a single string
                message += line;
            }

            // skip the rest of the body
            r.skip(contentLength);

            // take the 'Type 2 Message' of the server that follows the scheme name
            resp = resp.substring(resp.indexOf(" ")).trim();
            // For a header value "NTLM abc=", the text after the first space, "abc=", is the
            // challenge. If no Proxy-Authenticate header came, resp is still a single space and
            // becomes empty. A value with no space makes substring throw, which is reported as a
            // tunnel failure.
            String trdMsg64 = Ntlm.getResponseFor(resp, user, password, host, domain);

            // Establishing the new connection
            msg = ("CONNECT " + host + ":" + port + " HTTP/1.0\n");
            // The second CONNECT carries only the user agent and the NTLM headers; the configured
            // header table is not sent again.
            msg += "User-Agent: " + HttpURLConnection.userAgent;

            msg += "\nProxy-Connection: Keep-Alive";
            msg += "\nProxy-Authorization: NTLM " + trdMsg64; // header has to contain 'Type 3 Message'

            // End of message
            msg += "\n\n";

            // Send the message
            w.write(msg);
            w.flush();

            // Read the status line, then the header lines up to the blank line that ends them,
            // so that none is left in the stream for the SSL handshake
            replyStr = r.readLine();
            while ((line = r.readLine()) != null && line.length() != 0)
                ;
        } catch (Exception e) {
            // Every failure in the exchange, including parse errors and exceptions from the NTLM
            // library, comes out as one IOException naming the proxy.
            throw new IOException("Unable to tunnel through "
                    + _tunnelHost+":" + _tunnelPort
                    + ".  Error: "+e.getMessage());
        }

    	/* Check for "200 Connection Established" in the status line */
	if (replyStr == null || replyStr.toLowerCase().
            indexOf("200 connection established") == -1) {
            // A null status line means the proxy closed the stream before answering the second
            // request.
            throw new IOException("Unable to tunnel through "
				  + _tunnelHost+":" + _tunnelPort
				  + ".  Proxy returns \"" 
				  + replyStr + "\"");
	}
    }
    
    /**
     * Optional overrides for the NTLM library's message settings, read from system properties as
     * decimal numbers; a missing or empty property leaves the current value. The values go into
     * static fields, so they apply to every NTLM exchange in the JVM. A non-numeric value throws
     * NumberFormatException, which the caller's catch turns into an IOException.
     */
    private void setNTLMAuthFlags() {
        String lmRes = System.getProperty("siteServer.NTLM.lmRes", null);
        String ntRes = System.getProperty("siteServer.NTLM.ntRes", null);
        String msgFlag = System.getProperty("siteServer.NTLM.msgFlags", null);   

        if(lmRes != null && lmRes.length() > 0) {
            Ntlm._authMessageLmResponse = Integer.parseInt(lmRes);
        }

        if(ntRes != null && ntRes.length() > 0) {
            Ntlm._authMessageNtResponse = Integer.parseInt(ntRes);
        }

        if(msgFlag != null && msgFlag.length() > 0) {
            Ntlm._authMessageFlags = Long.parseLong(msgFlag);
        }    
    }
}
