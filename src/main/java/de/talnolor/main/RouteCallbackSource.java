package de.talnolor.main;

/**
 * A connection that can supply the location of one of its stops itself.
 */
public interface RouteCallbackSource {
	/**
	 * @return the location of the stop, or null when the caller shall build it from coordinates
	 */
	public Location getLocation(int stop, String name);
}
