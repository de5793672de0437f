/*
 * Tests the HTTP client against an in-process server on a free local port that records each
 * request's method, URI, content type and body, and answers with the reply and code the test sets.
 * Setup points the cyberlink.serviceHost property at that server and stores credentials before
 * getting the client. The tests check how a GET URL is built and how a multipart POST carries a
 * file. They also check that an HTTP error maps to status 0 and an unreachable server to status
 * -1.
 */
package ch.itrust.pareto.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.utils.DataCache;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP client's contract, against a tiny local server that records what it got. */
@RunWith(RobolectricTestRunner.class)
public class BaseCommunicationIterfaceTest {
	private HttpServer server;
	private BaseCommunicationIterface comm;
	/**
	 * JUnit creates a new instance for each test, so only the error test sees a code other than
	 * 200.
	 */
	private int code = 200;
	private String reply;
	private String method, uri, contentType, body;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		// Port 0 lets the system choose a free port, and the real port is read back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request overwrites the recorded fields, so the assertions see only the last
		// request.
		server.createContext("/rest/", ex -> {
			method = ex.getRequestMethod();
			uri = ex.getRequestURI().toString();
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		// The host ends in /rest to match the context path, so the action names are expected to
		// follow as /rest/<action>.
		System.setProperty("cyberlink.serviceHost", "http://127.0.0.1:" + server.getAddress().getPort() + "/rest");
		// The & and the space must appear as %26 and + in the GET query, and unencoded in the
		// multipart body.
		DataCache.saveInternalCredentials(RuntimeEnvironment.getApplication(), "anna@example.ch", "p&ss wort");
		comm = BaseCommunicationIterface.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static BaseQueueItem item(String action, String parameters) {
		BaseQueueItem item = new BaseQueueItem();
		item.setAction(action);
		item.setActionParameters(parameters);
		return item;
	}

	@Test
	public void getRequestGoesToInterfaceUrlWithCredentialsAndParametersAndParsesReply() throws Exception {
		reply = "{\"status\":1,\"message\":200,\"data\":[],\"ad\":\"Werbung\"}";
		String parameters = new JSONObject().put("search_term", "Alpen Netz").put("message_id", 7).toString();

		BaseRequestResult result = comm.getRequest(item("getPartners", parameters), false);

		String url = comm.getInterfaceUrl("getPartners", parameters, false);
		assertEquals("GET", method);
		// The URL from getInterfaceUrl must equal the one the server received, host and port
		// included.
		assertEquals(url, "http://127.0.0.1:" + server.getAddress().getPort() + uri);
		assertTrue(uri.startsWith("/rest/getPartners?"));
		// The order of the query parameters is not checked, only that each encoded pair is
		// present.
		for (String parameter : new String[] {"email=anna%40example.ch", "password=p%26ss+wort", "search_term=Alpen+Netz", "message_id=7"}) {
			assertTrue(uri, uri.contains(parameter));
		}
		assertEquals(1, result.status);
		assertEquals(200, result.message);
		// The data array is expected back as its JSON text.
		assertEquals("[]", result.json);
		assertEquals("Werbung", result.ad);
	}

	@Test
	public void postRequestSendsMultipartPartsWithFileAndParsesReplyWithoutDataAndAd() throws Exception {
		// The reply has no data or ad, and the result should then hold empty strings for json and
		// ad.
		reply = "{\"status\":1,\"message\":220}";
		File audio = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec.mp4");
		Files.write(audio.toPath(), "AUDIO-BYTES".getBytes(StandardCharsets.UTF_8));
		BaseQueueItem item = item("insertAnfragenMessage", new JSONObject().put("message_type", "1").put("message_text", "Hallo").toString());
		item.setFilePath(audio.getPath());

		BaseRequestResult result = comm.postRequest(item, false);

		assertEquals("POST", method);
		assertEquals("/rest/insertAnfragenMessage", uri);
		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		// Each part is matched as a substring: its name, a blank line, the value and a CRLF.
		for (String part : new String[] {"name=\"email\"\r\n\r\nanna@example.ch\r\n", "name=\"password\"\r\n\r\np&ss wort\r\n",
				"name=\"message_type\"\r\n\r\n1\r\n", "name=\"message_text\"\r\n\r\nHallo\r\n", "name=\"file\"; filename=\"rec.mp4\""}) {
			assertTrue(body, body.contains(part));
		}
		assertTrue(body.contains("\r\n\r\nAUDIO-BYTES\r\n"));
		assertEquals(1, result.status);
		assertEquals(220, result.message);
		assertEquals("", result.json);
		assertEquals("", result.ad);
	}

	@Test
	public void httpErrorGivesStatusZeroWithTheHttpCode() {
		code = 500;
		reply = "Internal Server Error";

		// An HTTP 500 should give status 0 with the code as the message, not an exception.
		BaseRequestResult result = comm.getRequest(item("checkLogin", ""), false);

		assertEquals(0, result.status);
		assertEquals(500, result.message);
	}

	@Test
	public void noAnswerGivesStatusMinusOneWithTheErrorMessage() throws Exception {
		// With the server stopped, the connection fails, and the client should report the error as
		// JSON in json.
		server.stop(0);

		BaseRequestResult result = comm.getRequest(item("checkLogin", ""), false);

		assertEquals(-1, result.status);
		assertEquals("Keine Internetverbindung oder der Server reagiert nicht.", new JSONObject(result.json).getString("errorMessage"));
	}
}
