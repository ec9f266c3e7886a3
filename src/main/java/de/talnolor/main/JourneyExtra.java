package de.talnolor.main;

/**
 * A train run shown with all its stops (the sections are the legs between the stops).
 */
public interface JourneyExtra extends Connection {
	/**
	 * Number of stops of the given section.
	 */
	int getStopCount(int section);
}
