package de.talnolor.main;

/**
 * A board entry whose train run (stops) is loaded on request. Flags of a section or stop: bit 0
 * departure cancelled, bit 1 arrival cancelled.
 */
public abstract class DepartureExtra implements Connection {
	/**
	 * Bits can combine: flags 3 mean both the departure and the arrival are cancelled.
	 */
	public static final int CANCELLED_DEPARTURE = 1, CANCELLED_ARRIVAL = 2;

	public static boolean isCancelled(int flags, boolean departure) {
		// For example isCancelled(2, true) is false and isCancelled(2, false) is true.
		return (flags & (departure ? CANCELLED_DEPARTURE : CANCELLED_ARRIVAL)) != 0;
	}

	/** The request loading the stops, null when none is running. */
	public abstract StopoverRequest getPendingRequest();
}
