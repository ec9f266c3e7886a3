package de.talnolor.framework;

import de.talnolor.main.MatchParser;
import de.talnolor.main.TalnolorError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The app's HTTP access: GET requests over java.net, cancellable from another thread.
 * Failures become a TalnolorError whose code selects the INET_ERR_<code> text (the HTTP status,
 * or 0 when the server could not be reached).
 */
public class RequestContext {
	private final TalnolorContext context;
	private volatile boolean cancelled = false;
	private volatile HttpURLConnection connection;

	public RequestContext(TalnolorContext context) {
		this.context = context;
	}

	public TalnolorContext getContext() {
		return context;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		// The flag is set first so fetch stops at its next check; disconnecting then breaks a
		// connect or read that is blocked on the connection.
		cancelled = true;
		// The field is read once into a local, because fetch's finally may set it to null at the
		// same time.
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}

	public byte[] fetch(String url) throws TalnolorError {
		return fetch(url, null);
	}

	/**
	 * GET url with the given request headers (may be null) and return the body.
	 */
	public byte[] fetch(String url, Hashtable headers) throws TalnolorError {
		// Once cancelled, a context refuses every later fetch with code 0, the same code as an
		// unreachable server.
		if (cancelled)
			throw new TalnolorError(0, "cancelled", url);
		HttpURLConnection c = null;
		try {
			// java.net refuses line breaks in a URL (match me puts one after each trace point); a
			// space (match me's XML) may not stand in the request line either
			c = (HttpURLConnection) new URL(url.replace("\r", "%0D").replace("\n", "%0A").replace(" ", "%20")).openConnection();
			// The connection is published so that cancel can disconnect it from another thread.
			connection = c;
			c.setConnectTimeout(20000);
			c.setReadTimeout(60000);
			if (headers != null) {
				for (Enumeration e = headers.keys(); e.hasMoreElements();) {
					String k = (String) e.nextElement();
					c.setRequestProperty(k, (String) headers.get(k));
				}
			}
			int status = c.getResponseCode();
			// Any status other than 200 fails, and the status becomes the error code.
			if (status != HttpURLConnection.HTTP_OK)
				throw new TalnolorError(status, "HTTP " + status, url);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				if (cancelled)
					throw new TalnolorError(0, "cancelled", url);
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new TalnolorError(0, e, url);
		} finally {
			// The field is cleared before disconnecting, so a late cancel finds no connection left
			// to close.
			connection = null;
			if (c != null)
				c.disconnect();
		}
	}

	/**
	 * GET url and hand the XML answer to parser. With decode set, the answer first goes
	 * through ResponseDecoder.
	 */
	public void request(String url, Hashtable headers, MatchParser parser, boolean decode) throws TalnolorError {
		byte[] data = fetch(url, headers);
		try {
			if (decode)
				data = de.talnolor.android.ResponseDecoder.decode(data);
			parser.parse(data);
		} catch (Exception e) {
			// Decoding and parsing failures share code 1, which keeps them apart from HTTP
			// statuses and from 0.
			throw new TalnolorError(1, e, url);
		}
	}
}
