package de.talnolor.framework;

import de.talnolor.main.ConnectionRequestFallback;
import de.talnolor.main.SearchRequest;

/**
 * Checks whether a request can be answered from the offline plan and, if so, starts computing and
 * showing that answer.
 */
public class ConnectionChecker {
	private final TalnolorContext context;
	private final SearchRequest request;
	private final TalnolorFragment screen;
	private final OfflineButton template;
	private final String source;

	public ConnectionChecker(TalnolorContext context, SearchRequest request, TalnolorFragment screen,
			OfflineButton template, String source) {
		this.context = context;
		this.request = request;
		this.screen = screen;
		this.template = template;
		this.source = source;
	}

	/**
	 * @return true when the offline plan answers the request; its result is then being shown
	 */
	public boolean isAllowed() {
		// A request in state 1 is never answered offline. Nothing is started and false is
		// returned.
		if (request.getState() == 1 || !PlanManager.canUseOfflinePlan(context, request)) {
			return false;
		}
		Runnable task = new ConnectionRequestFallback(context, request, screen, source);
		// With a template the task starts through it. Otherwise it runs on a new thread, so
		// isAllowed returns at once.
		if (template != null) {
			template.start(task);
		} else {
			new Thread(task).start();
		}
		return true;
	}
}
