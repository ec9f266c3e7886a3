package de.talnolor.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

import de.talnolor.main.UrlBuilder;

/**
 * Fetches the update notes of the server (config URL_ONLINE_UPDATES, "key=value" lines, e.g. the
 * newest app version) into the PrefStore "onlineupdates".
 */
public class OnlineUpdates {

	public static void refresh(TalnolorContext ctx) {
		Properties notes = fetch(ctx, "URL_ONLINE_UPDATES");
		if (notes != null) {
			PrefStore store = PrefStore.open(ctx, "onlineupdates");
			for (Enumeration e = notes.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				// Notes are merged into the store; keys missing from the answer keep their old
				// values.
				store.put(key, notes.getProperty(key));
			}
		}
	}

	/**
	 * The "key=value" list at the URL of the config key, or null when the key is not set or the
	 * server cannot be reached.
	 */
	static Properties fetch(TalnolorContext ctx, String urlKey) {
		String url = ctx.getMainContext().getValue(urlKey);
		if (url == null) {
			return null;
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(UrlBuilder.localizeUrl(ctx, url)).openConnection();
			try {
				InputStream in = con.getInputStream();
				Properties p = new Properties();
				// The answer is read as UTF-8, not as the ISO-8859-1 that Properties.load reads
				// from a plain stream.
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				return p;
			} finally {
				// Disconnects even when reading fails.
				con.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure, including a malformed URL or an HTTP error status, yields null.
			return null;
		}
	}
}
