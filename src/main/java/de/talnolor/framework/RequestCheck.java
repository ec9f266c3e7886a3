package de.talnolor.framework;

import de.talnolor.main.SearchRequest;

/**
 * Decides whether a request can be sent to the server.
 */
public class RequestCheck {

	/**
	 * True when online use is allowed and the request has a start location.
	 */
	public static boolean accepts(TalnolorContext ctx, SearchRequest request) {
		// Both conditions must hold, so a request without a start is never sent, even when online.
		return AppConfig.isOnlineAllowed(ctx) && request.getStart() != null;
	}
}
