package de.talnolor.main;

/**
 * Base of a server request for one search request, which it keeps as its query context.
 */
public class RequestBase {

	/**
	 * Not final, so the request may be replaced after construction.
	 */
	protected SearchRequest queryContext;

	public RequestBase(SearchRequest queryContext) {
		this.queryContext = queryContext;
	}
}
