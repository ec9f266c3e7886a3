package de.talnolor.main;

import de.talnolor.framework.RequestContext;

/**
 * Holder of a running request: its status text, whether it was cancelled, and its request context.
 */
public interface BaseListener {

	public void setStatusText(String text);

	public boolean isCancelled();

	public RequestContext getRequestContext();

	/**
	 * This is an alias. Implementors override getRequestContext, and both methods then return the
	 * same context.
	 */
	public default RequestContext getMonitor() {
		return getRequestContext();
	}
}
