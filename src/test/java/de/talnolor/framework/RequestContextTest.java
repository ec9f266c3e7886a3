/*
 * Checks RequestContext's HTTP layer against a local com.sun HttpServer that the @Before method
 * starts on a free port and the @After method stops, so every test gets a fresh server and its own
 * base URL. Three paths serve fixed answers: /echo returns the request's query and X-Key header,
 * /xml.gz a gzip-packed XML body, and /broken an unfinished XML body. The tests cover fetch with
 * headers, the codes that failures carry in TalnolorError, and request() feeding parsed XML to a
 * MatchParser callback.
 */
package de.talnolor.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import de.talnolor.main.MatchParser;
import de.talnolor.main.NetworkCallback;
import de.talnolor.main.TalnolorError;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RequestContextTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/echo", x -> {
			// The body joins query and header with "|", so for "?S=Nord&T=1" with X-Key k1 the
			// answer is "S=Nord&T=1|k1", and one comparison proves both reached the server.
			byte[] body = (x.getRequestURI().getQuery() + "|" + x.getRequestHeaders().getFirst("X-Key"))
					.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.createContext("/xml.gz", x -> {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// The gzip stream must be closed before b.size() is read, or the trailer is missing
			// and the stated length is too short.
			OutputStream gz = new GZIPOutputStream(b);
			gz.write("<Res><St name=\"A\" evaId=\"1\"/><St name=\"B\"><Attribute code=\"WL\"/></St></Res>"
					.getBytes(StandardCharsets.UTF_8));
			gz.close();
			x.sendResponseHeaders(200, b.size());
			x.getResponseBody().write(b.toByteArray());
			x.close();
		});
		server.createContext("/broken", x -> {
			// The elements are never closed, so parsing this body fails;
			// requestDecodesAndParsesXml expects error code 1 from it.
			byte[] body = "<Res><St>".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** GET with the query and request headers sent, the body returned. */
	@Test
	public void fetchSendsQueryAndHeaders() throws Exception {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("X-Key", "k1");
		byte[] body = new RequestContext(null).fetch(base + "/echo?S=Nord&T=1", headers);
		assertArrayEquals("S=Nord&T=1|k1".getBytes(StandardCharsets.UTF_8), body);
	}

	/** The callers show INET_ERR_<code>: the HTTP status, 0 for an unreachable server or a cancelled request. */
	@Test
	public void failuresBecomeTalnolorErrorCodes() throws Exception {
		// No context is registered for /missing, so the server answers 404 and that status becomes
		// the error code.
		assertEquals(404, errorCode(new RequestContext(null), base + "/missing?x=1"));
		RequestContext cancelled = new RequestContext(null);
		// The request is cancelled before fetch runs, and the expected code for it is 0.
		cancelled.cancel();
		assertTrue(cancelled.isCancelled());
		assertEquals(0, errorCode(cancelled, base + "/echo"));
		// With the server stopped the connection is refused, which also yields code 0.
		server.stop(0);
		assertEquals(0, errorCode(new RequestContext(null), base + "/echo"));
	}

	/**
	 * fail always throws AssertionError, so the trailing return -1 is never reached; Java still
	 * needs a return on that path.
	 */
	private static int errorCode(RequestContext rc, String url) {
		try {
			rc.fetch(url);
			fail("no error for " + url);
		} catch (TalnolorError e) {
			return e.getCode();
		}
		return -1;
	}

	/** request() unpacks a gzip answer and reports its XML elements in document order, the last one marked. */
	@Test
	public void requestDecodesAndParsesXml() throws Exception {
		Vector<String> seen = new Vector<String>();
		NetworkCallback cb = new NetworkCallback() {
			public boolean onResponse(String tag, Hashtable attr, boolean last, String text) {
				// Each callback entry is the tag, ":" and the name attribute when present, and "!"
				// when last is true, so "Attribute!" marks the final element.
				seen.add(tag + (attr.containsKey("name") ? ":" + attr.get("name") : "") + (last ? "!" : ""));
				return false;
			}

			public void onStart() {
				seen.add("start");
			}

			public void onFinish() {
				seen.add("finish");
			}
		};
		new RequestContext(null).request(base + "/xml.gz", null, new MatchParser(cb), true);
		assertEquals("[start, Res, St:A, St:B, Attribute!, finish]", seen.toString());
		try {
			new RequestContext(null).request(base + "/broken", null, new MatchParser(cb), false);
			fail();
		} catch (TalnolorError e) {
			assertEquals(1, e.getCode());
		}
	}
}
