package de.talnolor.framework;

import de.talnolor.main.Connection;

/**
 * A connection whose details (the stops of its sections) are loaded by the connection itself.
 */
public interface LoadableConnection extends Connection {

	/**
	 * Fills in this connection's section stops itself, using context for the request.
	 */
	public void load(TalnolorContext context);
}
