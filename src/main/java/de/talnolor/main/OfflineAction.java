package de.talnolor.main;

/**
 * Shows the answer to the overview's request computed from the offline data.
 */
public class OfflineAction implements Runnable {
	private final ConnectionOverview overview;
	private final SearchRequest request;

	public OfflineAction(ConnectionOverview overview, SearchRequest request) {
		this.overview = overview;
		this.request = request;
	}

	@Override
	public void run() {
		// The result is shown under the "connection" key, the same as an online search.
		ConnectionRequest.showConnectionResult(overview.talnolorContext, request, overview, "connection");
	}
}
