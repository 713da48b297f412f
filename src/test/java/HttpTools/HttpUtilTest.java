/*
 * Runs HttpUtil and HttpThread against a JDK HttpServer on the loopback interface. For each
 * request, reply records the method, X-Site header, body plus raw query, and Authorization header
 * into received, then answers "answer to " plus that body with a fixed status per context.
 * /chunked instead streams its reply with no declared length. The tests check what reached the
 * server, the reply type returned for each method, and how non-success statuses and connection
 * failures surface.
 */
package HttpTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tool.FileKeyFactory;
import tool.HandleFiles;

class HttpUtilTest
{
	@TempDir
	Path dir;

	private HttpServer server;
	private String address;
	private final List<String> received = new CopyOnWriteArrayList<String>();

	@BeforeEach
	void start() throws Exception
	{
		FileKeyFactory.setPath(dir.resolve("keys").toString());
		// Port 0 makes the system pick a free port; address is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", exchange -> reply(exchange, 200));
		server.createContext("/created", exchange -> reply(exchange, 201));
		server.createContext("/accepted", exchange -> reply(exchange, 202));
		server.createContext("/missing", exchange -> reply(exchange, 404));
		server.createContext("/chunked", exchange -> {
			// A length of 0 makes the JDK server use chunked transfer encoding, so the client gets
			// no Content-Length and must read to the end.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write("sent in chunks".getBytes());
			}
		});
		server.start();
		address = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	private void reply(HttpExchange exchange, int status) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		// GET parameters arrive in the query and POST ones in the body; appending both gives one
		// string to compare in either case.
		String body = new String(exchange.getRequestBody().readAllBytes()) + (query == null ? "" : query);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// received is a CopyOnWriteArrayList because the handlers run on the server's threads
		// while the test thread reads the list.
		received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Site") + " " + body
				+ (authorization == null ? "" : " " + authorization));
		// The reply echoes the body, so each assertion can tell which request a reply answers.
		byte[] answer = ("answer to " + body).getBytes();
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}

	private static Hashtable table(String key, String value)
	{
		Hashtable table = new Hashtable();
		table.put(key, value);
		return table;
	}

	@Test
	void getPostAndPutReachTheServer() throws Exception
	{
		HttpUtil http = HttpUtil.getInstance();
		Hashtable headers = table("X-Site", "s1");
		headers.put("Authorization", "Basic c2l0ZTpwdw==");
		// Parameters are expected to be encoded as key=value followed by '&', so a=1 becomes a=1&.
		// A GET returns its reply as a String, and the Authorization header passed in is sent on.
		Object got = http.handleHttpConnection(address, "/echo", "GET", null, headers, table("a", "1"), false, "V1");
		assertEquals("answer to a=1&", got);

		// A POST reply with status 200 is expected as a File under the FileKeyFactory path, not as
		// text.
		Object posted = http.handleHttpConnection(address, "/echo", "POST", null, table("X-Site", "s2"), table("b", "2"), false, "V1");
		assertTrue(posted instanceof File);
		assertTrue(((File) posted).getPath().startsWith(FileKeyFactory.get_path()));
		assertEquals("answer to b=2&", HandleFiles.readToString((File) posted));
		// Null header and parameter tables are accepted, and the chunked reply is still read fully
		// into the file.
		Object chunked = http.handleHttpConnection(address, "/chunked", "POST", null, null, null, false, "V1");
		assertEquals("sent in chunks", HandleFiles.readToString((File) chunked));

		File upload = new File(dir.toFile(), "upload.txt");
		HandleFiles.writeToFile(upload, "file content", false);
		// The PUT sends the file's content as its body; the 201 reply text is read by
		// SSPReturnMessage, which should give error code "0".
		Object put = http.handleHttpConnection(address, "/created", "PUT", upload, table("X-Site", "s3"), table("FileName", "upload.txt"), false, "V1");
		assertEquals("0", new SSPReturnMessage((String) put).get_errorCode());

		// The order matches the call order, since each call returns only after its reply. FileName
		// never reaches the server as body or query.
		assertEquals(List.of("GET s1 a=1& Basic c2l0ZTpwdw==", "POST s2 b=2&", "PUT s3 file content"), received);
	}

	@Test
	void repliesOtherThanSuccessAreReported() throws Exception
	{
		HttpUtil http = HttpUtil.getInstance();
		// A 202 counts as success, and this POST reply comes back as a String; with no parameters,
		// the echoed body is empty.
		assertEquals("answer to ", http.handleHttpConnection(address, "/accepted", "POST", null, null, null, false, "V1"));
		// A 404 surfaces as an IOException.
		assertThrows(IOException.class, () -> http.handleHttpConnection(address, "/missing", "POST", null, null, null, false, "V1"));
		File upload = new File(dir.toFile(), "upload.txt");
		HandleFiles.writeToFile(upload, "x", false);
		// The same 202 context answering a PUT is expected to throw UnknownHostException.
		assertThrows(UnknownHostException.class, () -> http.handleHttpConnection(address, "/accepted", "PUT", upload, null, null, false, "V1"));
	}

	@Test
	void theThreadReportsTheResultOrTheFailureOnce() throws Exception
	{
		List<ActionEvent> events = new CopyOnWriteArrayList<ActionEvent>();
		// events::add serves as the listener; join waits at most 10 seconds, so a stuck thread
		// fails the count instead of hanging.
		Thread ok = new Thread(new HttpThread(address, "/accepted", null, null, table("c", "3"), "GET", events::add, false, "V2"));
		ok.start();
		ok.join(10000);
		assertEquals(1, events.size());
		// The event's source carries the reply text.
		assertEquals("answer to c=3&", events.get(0).getSource());

		int closedPort;
		// The socket is opened and closed at once, leaving a port with no listener, so the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = s.getLocalPort();
		}
		events.clear();
		Thread failing = new Thread(new HttpThread("127.0.0.1:" + closedPort, "/echo", null, null, null, "POST", events::add, false, "V2"));
		failing.start();
		failing.join(10000);
		assertEquals(1, events.size());
		// A failure is delivered as a single event whose source is the IOException itself.
		assertTrue(events.get(0).getSource() instanceof IOException);
	}

	@Test
	void urlsAreCheckedForHostAndPort()
	{
		HttpUtil http = HttpUtil.getInstance();
		// A host alone is valid. A port must be numeric and at most 65535, with only one colon
		// allowed.
		assertTrue(http.isURLValid("127.0.0.1:8080"));
		assertTrue(http.isURLValid("localhost"));
		assertFalse(http.isURLValid("127.0.0.1:65536"));
		assertFalse(http.isURLValid("127.0.0.1:80:81"));
		assertFalse(http.isURLValid("127.0.0.1:port"));
	}
}
