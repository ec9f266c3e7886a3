package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorBaseApp;

/**
 * Registers the app for the URL connections of the process: every request names the app and
 * its version as user agent.
 */
public class UrlProcessor {

	public static void register(TalnolorBaseApp app) {
		// HttpURLConnection reads http.agent as its default User-Agent, so this must run before
		// the first connection opens.
		System.setProperty("http.agent", AppConfig.getUserAgent(app));
	}
}
