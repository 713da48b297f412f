/*
 * Sets up logging, the key path, the site id and a copy of the JDK's cacerts file in a temporary
 * directory shared by all tests, then initializes NNSecurityManager there. It starts two HTTPS
 * servers on loopback with self-signed CN=localhost certificates from separate key pairs. Only the
 * vendor server's certificate is ever imported, so the stranger server shows that trust comes from
 * the certificate imported for a vendor id, not from the subject name. Proxy tests point the
 * https.proxy properties at an in-test Proxy thread. The properties are process-wide, so they are
 * cleared after each test.
 */
package HttpTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.Base64;
import logger.LogMessage;
import logger.MessageMngr;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oaklandsw.http.ntlm.Ntlm;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import support.TestFiles;
import tool.FileKeyFactory;
import tool.HandleFiles;
import tool.NNSecurityManager;

/**
 * HTTPS with vendor certificates against servers on 127.0.0.1, directly and through a proxy in
 * this test that tunnels with a plain or an NTLM CONNECT.
 */
class HttpsTest
{
	@TempDir
	static Path dir;

	private static X509Certificate vendorCert;
	private static HttpsServer vendorServer;
	private static HttpsServer strangerServer;
	private static File log;

	/**
	 * Every system property a proxy test may set, cleared after each test.
	 */
	private static final String[] c_PROXY_PROPERTIES = {"https.proxySet", "https.proxyHost", "https.proxyPort", "Proxy-Authorization",
			"siteServer.ProxyAuthUser", "siteServer.ProxyAuthPass", "siteServer.ProxyAuthDomain", "siteServer.NTLM.ntRes"};

	@BeforeAll
	static void setUp() throws Exception
	{
		String path = dir.toString() + File.separator;
		// The log opens before anything else, so a test can later wait for the alarm line written
		// to https.log.
		MessageMngr.getInstance().openLogFiles(path, path, "https.log", "script.log", 500, 100, LogMessage.INFORMATION);
		log = new File(path, "https.log");
		FileKeyFactory.setPath(path + "keys");
		// The site id goes into the subject of the site's own certificate, checked as CN=VSEsite1
		// below.
		System.setProperty("siteServer.siteID", "site1");
		// Gives the directory its own copy of the JDK's cacerts file before NNSecurityManager.init
		// runs on it.
		Files.copy(new File(System.getProperty("java.home"), "lib/security/cacerts").toPath(), dir.resolve("cacerts"));
		NNSecurityManager.init(path, null);

		KeyPair vendorKeys = keyPair();
		vendorCert = certificate(vendorKeys);
		vendorServer = httpsServer(vendorKeys, vendorCert);
		KeyPair strangerKeys = keyPair();
		strangerServer = httpsServer(strangerKeys, certificate(strangerKeys));
	}

	@AfterAll
	static void tearDown()
	{
		vendorServer.stop(0);
		strangerServer.stop(0);
		// javax.net.ssl.trustStore is process-wide; clearing it keeps later test classes in the
		// JVM from being pointed at this class's deleted directory.
		System.clearProperty("javax.net.ssl.trustStore");
	}

	@AfterEach
	void clearProxy()
	{
		for (String name : c_PROXY_PROPERTIES)
			System.clearProperty(name);
		// Resets the NTLM code's static NT-response setting, which clearing the system properties
		// does not undo.
		Ntlm._authMessageNtResponse = 1;
	}

	private static KeyPair keyPair() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(KeyPair keys) throws Exception
	{
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=localhost");
		// Serials from nanoTime keep the two certificates' serial numbers distinct.
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		generator.setIssuerDN(name);
		generator.setSubjectDN(name);
		// Valid from one minute ago to one day ahead (86,400,000 ms), so small clock differences
		// cannot make the certificate not yet valid.
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// "BC" names the BouncyCastle provider, which must already be registered in the JVM for
		// this lookup to succeed.
		return generator.generate(keys.getPrivate(), "BC");
	}

	private static HttpsServer httpsServer(KeyPair keys, X509Certificate cert) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty in-memory key store.
		store.load(null, null);
		store.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] {cert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The password must match the one the key entry was stored with, or init fails.
		kmf.init(store, "pw".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Key managers only and no trust managers, so the server presents its certificate without
		// checking the client.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/hello", exchange -> {
			byte[] answer = "secure hello".getBytes();
			// The POST body is read before replying so the exchange is consumed cleanly.
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static Object request(HttpServer server, String vendorId) throws Exception
	{
		// true selects HTTPS, and the vendor id selects which imported certificate the connection
		// trusts.
		return HttpUtil.getInstance().handleHttpConnection("127.0.0.1:" + server.getAddress().getPort(), "/hello", "POST",
				null, null, null, true, vendorId);
	}

	private static String text(Object reply)
	{
		return HandleFiles.readToString((File) reply);
	}

	@Test
	void vendorCertificatesAreImportedAndDeletedAndTheSiteHasItsOwnKeyStore() throws Exception
	{
		assertTrue(new File(NNSecurityManager.getNNKeyStorePath()).exists());
		// The certificate is imported, read back equal, deleted, and then read as null.
		NNSecurityManager.importCertificate("OTHER", vendorCert.getEncoded());
		assertEquals(vendorCert, NNSecurityManager.getVendorCertificate("OTHER"));
		NNSecurityManager.deleteCertificate("OTHER");
		assertNull(NNSecurityManager.getVendorCertificate("OTHER"));

		String fingerprint = NNSecurityManager.getVSECertificateFigerprint();
		// The fingerprint is 20 lowercase hex pairs joined by colons, i.e. 20 bytes, and a second
		// call returns the same value.
		assertTrue(fingerprint.matches("([0-9a-f]{2}:){19}[0-9a-f]{2}"), fingerprint);
		assertEquals(fingerprint, NNSecurityManager.getVSECertificateFigerprint());
		assertTrue(new File(dir.toFile(), "keystore").exists());
		// Waits up to 5 seconds, since the alarm line may reach the log file after this point.
		assertTrue(TestFiles.awaitText(log, "System alarm 2228290 raised", 5000).contains("System alarm 2228290 raised"));
		X509Certificate own = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(NNSecurityManager.getVSECertificate()));
		assertEquals("CN=VSEsite1", own.getSubjectX500Principal().getName());
	}

	@Test
	void onlyServersWithAnImportedCertificateAreTrusted() throws Exception
	{
		NNSecurityManager.importCertificate("VENDOR", vendorCert.getEncoded());
		// The right id against the vendor server succeeds. The stranger server fails even under
		// VENDOR, and an id with no imported certificate fails even against the vendor server.
		assertEquals("secure hello", text(request(vendorServer, "VENDOR")));
		assertThrows(IOException.class, () -> request(strangerServer, "VENDOR"));
		assertThrows(IOException.class, () -> request(vendorServer, "UNKNOWN_VENDOR"));
	}

	@Test
	void aPlainConnectTunnelsThroughTheProxy() throws Exception
	{
		NNSecurityManager.importCertificate("TUNNEL", vendorCert.getEncoded());
		try (Proxy proxy = new Proxy(false))
		{
			proxy.use();
			assertEquals("secure hello", text(request(vendorServer, "TUNNEL")));
			// The proxy's first recorded line is the CONNECT request line naming the target host
			// and port.
			assertEquals("CONNECT 127.0.0.1:" + vendorServer.getAddress().getPort() + " HTTP/1.0", proxy.seen.get(0));
		}
	}

	@Test
	void anNtlmConnectTunnelsThroughTheProxy() throws Exception
	{
		NNSecurityManager.importCertificate("NTLM", vendorCert.getEncoded());
		try (Proxy proxy = new Proxy(true))
		{
			proxy.use();
			// Proxy-Authorization set to NTLM, together with user, password and domain, makes the
			// client answer the proxy's 407 with an NTLM handshake.
			System.setProperty("Proxy-Authorization", "NTLM");
			System.setProperty("siteServer.ProxyAuthUser", "alice");
			System.setProperty("siteServer.ProxyAuthPass", "secret");
			System.setProperty("siteServer.ProxyAuthDomain", "LOOP");
			assertEquals("secure hello", text(request(vendorServer, "NTLM")));
			// The record shows user@domain, whether the LMv2 response matched a response
			// recomputed from the known password and challenge, and whether an NT response was
			// sent.
			assertTrue(proxy.seen.contains("type3 alice@LOOP lm=true nt=true"), proxy.seen.toString());

			// the NT response alone can be left out
			System.setProperty("siteServer.NTLM.ntRes", "0");
			// With ntRes 0, the NT response is expected to be empty while the LMv2 response still
			// verifies.
			assertEquals("secure hello", text(request(vendorServer, "NTLM")));
			assertTrue(proxy.seen.contains("type3 alice@LOOP lm=true nt=false"), proxy.seen.toString());
		}
	}

	/**
	 * A proxy on 127.0.0.1 that answers CONNECT, with an NTLM handshake when asked, and then
	 * relays bytes to the target. It records what it saw.
	 */
	private static class Proxy extends Thread implements AutoCloseable
	{
		private final ServerSocket socket;
		private final boolean ntlm;
		/**
		 * Written by the proxy thread and read by the test thread, hence the concurrent list.
		 */
		final List<String> seen = new CopyOnWriteArrayList<String>();

		Proxy(boolean ntlm) throws IOException
		{
			this.ntlm = ntlm;
			socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			// Daemon so an unclosed proxy cannot keep the JVM alive; started here, so the socket
			// is already accepting before use() is called.
			setDaemon(true);
			start();
		}

		void use()
		{
			System.setProperty("https.proxySet", "true");
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
		}

		public void run()
		{
			try
			{
				// Loops until close() makes accept throw, which the outer catch takes as the end
				// of the thread.
				while (true)
				{
					Socket client = socket.accept();
					try
					{
						serve(client);
					}
					catch (Throwable e)
					{
						// A failure is recorded in seen, so an assertion message printing seen
						// shows it.
						seen.add("error " + e);
						client.close();
					}
				}
			}
			catch (IOException closed)
			{
			}
		}

		private void serve(Socket client) throws Exception
		{
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			List<String> headers = readHeaders(in);
			String connect = headers.get(0);
			seen.add(connect);
			if (ntlm)
			{
				// The first Proxy-Authorization header carries type 1. The proxy answers 407 with
				// a type 2 challenge made from the fixed 8-byte server challenge and the domain
				// LOOP.
				Type1Message type1 = new Type1Message(Base64.decode(ntlmHeader(headers)));
				Type2Message type2 = new Type2Message(type1, "challeng".getBytes(), "LOOP");
				out.write(("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM "
						+ Base64.encode(type2.toByteArray()) + "\r\nContent-Length: 0\r\n\r\n").getBytes());
				out.flush();
				// The client's second header block, on the same connection, carries the type 3
				// message.
				Type3Message type3 = new Type3Message(Base64.decode(ntlmHeader(readHeaders(in))));
				byte[] lm = type3.getLMResponse();
				byte[] clientChallenge = new byte[8];
				// An LMv2 response is a 16-byte HMAC followed by the 8-byte client challenge, so
				// bytes 16 to 23 are copied out to recompute the expected response.
				System.arraycopy(lm, 16, clientChallenge, 0, 8);
				boolean lmOk = Arrays.equals(NtlmPasswordAuthentication.getLMv2Response("LOOP", "alice", "secret", "challeng".getBytes(), clientChallenge), lm);
				seen.add("type3 " + type3.getUser() + "@" + type3.getDomain() + " lm=" + lmOk + " nt=" + (type3.getNTResponse().length > 0));
			}
			out.write("HTTP/1.0 200 Connection established\r\n".getBytes());
			out.flush();
			if (ntlm)
			{
				// the header lines come in a packet of their own
				Thread.sleep(200);
			}
			// The blank line ends the proxy's reply; every byte after it belongs to the tunnel.
			out.write("Proxy-Agent: loop\r\n\r\n".getBytes());
			out.flush();
			// "CONNECT host:port HTTP/1.0" is split first on spaces, then on the colon.
			String[] target = connect.split(" ")[1].split(":");
			Socket server = new Socket(target[0], Integer.parseInt(target[1]));
			// One relay runs per direction, each on its own thread, so serve returns and the loop
			// goes back to accept.
			relay(server.getInputStream(), out);
			relay(in, server.getOutputStream());
		}

		private static String ntlmHeader(List<String> headers)
		{
			for (String header : headers)
				if (header.startsWith("Proxy-Authorization: NTLM "))
					return header.substring("Proxy-Authorization: NTLM ".length());
			// The throw reaches run, which records it in seen and closes the client.
			throw new IllegalStateException("no NTLM header in " + headers);
		}

		private static List<String> readHeaders(InputStream in) throws IOException
		{
			// Reads byte by byte up to the blank line, so none of the TLS bytes that follow are
			// consumed. CRs are dropped, and end of stream before the blank line throws.
			List<String> lines = new CopyOnWriteArrayList<String>();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1)
			{
				if (c == '\n')
				{
					String text = line.toString().replace("\r", "");
					if (text.isEmpty())
						return lines;
					lines.add(text);
					line.reset();
				}
				else
					line.write(c);
			}
			throw new IOException("headers not ended");
		}

		private static void relay(InputStream from, OutputStream to)
		{
			Thread pipe = new Thread(() -> {
				try
				{
					// Copies until the source ends, then closes the other side so the far end also
					// sees the end of the stream.
					from.transferTo(to);
					to.close();
				}
				catch (IOException ignored)
				{
				}
			});
			pipe.setDaemon(true);
			pipe.start();
		}

		public void close() throws IOException
		{
			// Closing the socket makes accept throw and ends run; relays already open keep going
			// as daemon threads.
			socket.close();
		}
	}
}
