package de.talnolor.framework;

import de.talnolor.main.Connection;

/**
 * A train's run that knows the search mode of each of its sections.
 */
public interface TrainJourney extends Connection {

	/**
	 * Returns one mode per section, looked up by the section's index.
	 */
	public int getMode(int section);
}
