package de.talnolor.framework;

/**
 * A connection whose stops are held locally and can be loaded without a server request.
 */
public interface PreloadedConnection {
	/**
	 * Loads the stops held locally into the connection's sections.
	 */
	public void load(TalnolorContext context);
}
