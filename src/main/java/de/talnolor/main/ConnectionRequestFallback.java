package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * Shows the result of a request from the offline plan or the stored channel data, without going
 * online.
 */
public class ConnectionRequestFallback implements Runnable {
	private final TalnolorContext context;
	private final SearchRequest request;
	private final TalnolorFragment screen;
	private final String source;

	public ConnectionRequestFallback(TalnolorContext context, SearchRequest request, TalnolorFragment screen,
			String source) {
		this.context = context;
		this.request = request;
		this.screen = screen;
		this.source = source;
	}

	/**
	 * The arguments are kept as given and passed on unchanged when run.
	 */
	@Override
	public void run() {
		ConnectionRequest.showConnectionResult(context, request, screen, source);
	}
}
