package de.talnolor.framework;

import de.talnolor.main.SearchRequest;

/**
 * Context of a connection list computed from the offline plan: the request it was computed for.
 */
public class ConnectionContext {
	private final SearchRequest request;

	public ConnectionContext(SearchRequest request) {
		// The request is kept as given, not copied.
		this.request = request;
	}

	public SearchRequest getRequest() {
		return request;
	}
}
