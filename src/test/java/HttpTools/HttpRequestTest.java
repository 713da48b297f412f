package HttpTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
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
		FileKeyFactory.setPath(dir.resolve("keys").toString());
	}

	private TempFile body(String text)
	{
		TempFile file = new TempFile(dir.resolve("body" + text.hashCode()).toString());
		HandleFiles.writeToFile(file, text, false);
		return file;
	}

	@Test
	void aGetRequestTakesItsQueryAsParameters()
	{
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

		HttpGetRequest login = new HttpGetRequest("GET /SiteServer HTTP/1.1\r\n\r\n", null);
		login.set_method("GET");
		login.parse();
		assertEquals(IHttpToolsConstants.c_LOGIN_REQUEST, login.get_requestType());
	}

	@Test
	void aPostRequestTakesFormAndMultipartBodies() throws Exception
	{
		HttpPostRequest form = new HttpPostRequest("POST /Server.class/Save HTTP/1.1\r\n"
				+ "Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\nContent-Length: 13\r\n\r\n", body("c=3&d=4%21five"));
		form.set_method("POST");
		form.parse();
		form.getParamsFromBody();
		assertEquals("Save", form.get_requestType());
		assertEquals(Map.of("c", "3", "d", "4!five"), form.get_tableOfParam());

		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue one\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"ZipFile\"; filename=\"a.zip\"\r\nContent-Type: application/zip\r\n\r\nPKDATA\r\n"
				+ "--XyZ--\r\n";
		HttpPostRequest upload = new HttpPostRequest("POST /Server.class/Import HTTP/1.1\r\n"
				+ "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + multipart.length() + "\r\n\r\n", body(multipart));
		upload.set_method("POST");
		upload.parse();
		assertEquals("value one", upload.get_tableOfParam().get("field"));
		assertEquals("PKDATA\r\n", HandleFiles.readToString((File) upload.get_tableOfParam().get("ZipFile")));
	}

	@Test
	void aPutRequestTakesItsHeadersAndTheBodyFile()
	{
		TempFile file = body("payload");
		HttpPutRequest request = new HttpPutRequest("PUT /upload HTTP/1.1\r\nHost: 127.0.0.1\r\nX-File: data.bin\r\n\r\n", file);
		request.set_method("PUT");
		request.parse();

		assertEquals("SendMessageImportRef_Import", request.get_requestType());
		assertEquals(IHttpToolsConstants.c_DIRECT_SOURCE, request.get_requestSource());
		assertEquals("127.0.0.1", request.get_tableOfParam().get("Host"));
		assertEquals("data.bin", request.get_tableOfParam().get("X-File"));
		assertSame(file, request.get_tableOfParam().get("message"));
	}
}
