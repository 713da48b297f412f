/*
 * Drives HttpGetRequest, HttpPostRequest and HttpPutRequest over raw header text, with bodies
 * written as files in a per-test temporary directory. The tests check the request type, parameter
 * table, cookie id, host and browser type that each request extracts. Before each test,
 * FileKeyFactory's path is pointed at a keys folder inside that directory.
 */
package HttpTools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tool.FileKeyFactory;
import tool.HandleFiles;
import tool.TempFile;

/**
 * Parses requests as the serving code does: set_method, parse, then getParamsFromBody.
 */
class HttpRequestTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void setUp()
	{
		// The temporary directory is new for each test, so the path is set again before every test
		// rather than once.
		FileKeyFactory.setPath(dir.resolve("keys").toString());
	}

	private TempFile body(String text)
	{
		// The file name is built from the text's hash, so different bodies in one test get
		// separate files, while the same text twice reuses one file.
		TempFile file = new TempFile(dir.resolve("body" + text.hashCode()).toString());
		HandleFiles.writeToFile(file, text, false);
		return file;
	}

	@Test
	void aGetRequestTakesItsQueryAsParameters()
	{
		// The query should give a=1, and b with %20 decoded to a space. The Cookie header's User
		// value should become the cookie id, and the MSIE token in User-Agent should map to the IE
		// browser type.
		HttpGetRequest request = new HttpGetRequest("GET /Server.class/Report?a=1&b=x%20y HTTP/1.1\r\nHost: 127.0.0.1:8080\r\n"
				+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows)\r\nCookie: theme=dark; User=bob\r\n\r\n", null);
		request.set_method("GET");
		request.parse();
		request.getParamsFromBody();

		assertEquals("Report", request.get_requestType());
		assertEquals(Map.of("a", "1", "b", "x y"), request.get_tableOfParam());
		assertEquals("bob", request.get_cookieID());
		assertEquals("127.0.0.1:8080", request.getHostName());
		assertEquals(IHttpToolsConstants.c_BROWSER_TYPE_IE, request.getBrowserType());

		// A bare /SiteServer path, with no part after it, is expected to map to the login request
		// type.
		HttpGetRequest login = new HttpGetRequest("GET /SiteServer HTTP/1.1\r\n\r\n", null);
		login.set_method("GET");
		login.parse();
		assertEquals(IHttpToolsConstants.c_LOGIN_REQUEST, login.get_requestType());
	}

	@Test
	void aPostRequestTakesFormAndMultipartBodies() throws Exception
	{
		// The query's mode=full is absent from the expected table, so only the form body's pairs
		// count here; %21 decodes to '!'.
		HttpPostRequest form = new HttpPostRequest("POST /Server.class/Save?mode=full HTTP/1.1\r\n"
				+ "Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\nContent-Length: 13\r\n\r\n", body("c=3&d=4%21five"));
		form.set_method("POST");
		form.parse();
		form.getParamsFromBody();
		assertEquals("Save", form.get_requestType());
		assertEquals(Map.of("c", "3", "d", "4!five"), form.get_tableOfParam());

		// a zip part past SmartString's 10,240 characters, and a certificate, both with every byte value
		byte[] zip = new byte[12000];
		byte[] cert = new byte[256];
		// The (byte) cast cycles 0..255 repeatedly, and the certificate takes the first 256 bytes,
		// so it holds each byte value exactly once.
		for (int i = 0; i < zip.length; i++)
			zip[i] = (byte) i;
		System.arraycopy(zip, 0, cert, 0, cert.length);
		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
		// Three parts share the boundary XyZ: a text field, the zip file, and a part named message
		// whose content type marks it as a certificate.
		multipart.write(("--XyZ\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue one\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"ZipFile\"; filename=\"a.zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes());
		multipart.write(zip);
		multipart.write("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"message\"\r\nContent-Type: application/x-x509-ca-cert\r\n\r\n".getBytes());
		multipart.write(cert);
		multipart.write("\r\n--XyZ--\r\n".getBytes());
		// Files.write keeps the bytes exact, which a detour through text would not for values
		// above 127.
		TempFile uploadBody = new TempFile(dir.resolve("multipart").toString());
		Files.write(uploadBody.toPath(), multipart.toByteArray());
		HttpPostRequest upload = new HttpPostRequest("POST /Server.class/Import HTTP/1.1\r\n"
				+ "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + multipart.size() + "\r\n\r\n", uploadBody);
		upload.set_method("POST");
		upload.parse();
		assertEquals("value one", upload.get_tableOfParam().get("field"));
		// The zip part is expected back as a File with identical bytes. The certificate part is
		// expected under the key Cert as a byte array, not under its form name.
		assertArrayEquals(zip, Files.readAllBytes(((File) upload.get_tableOfParam().get("ZipFile")).toPath()));
		assertArrayEquals(cert, (byte[]) upload.get_tableOfParam().get("Cert"));

		// a content type without parameters ends at its line, not at a later ';'
		HttpPostRequest plain = new HttpPostRequest("POST /Server.class/Import HTTP/1.1\r\nContent-Type: multipart/form-data\r\n"
				+ "Cookie: theme=dark; User=bob\r\n\r\n", body("--B\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nv\r\n--B--\r\n"));
		// The Cookie line after the content type has a ';', which must not be taken as the start
		// of the content type's parameters.
		plain.set_method("POST");
		plain.parse();
		assertEquals("v", plain.get_tableOfParam().get("field"));
	}

	@Test
	void aPutRequestTakesItsHeadersAndTheBodyFile()
	{
		TempFile file = body("payload");
		// X-Sent-At has colons in its value, so only the first ": " may split the header name from
		// its value.
		HttpPutRequest request = new HttpPutRequest("PUT /upload HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nX-Sent-At: 12:30:05\r\n\r\n", file);
		request.set_method("PUT");
		request.parse();

		// A PUT maps to a fixed request type and the direct source, whatever its path.
		assertEquals("SendMessageImportRef_Import", request.get_requestType());
		assertEquals(IHttpToolsConstants.c_DIRECT_SOURCE, request.get_requestSource());
		assertEquals("127.0.0.1:8080", request.get_tableOfParam().get("Host"));
		assertEquals("12:30:05", request.get_tableOfParam().get("X-Sent-At"));
		// assertSame: the body file object itself is stored under message, not a copy of it.
		assertSame(file, request.get_tableOfParam().get("message"));
	}
}
