package de.talnolor.main;

import de.talnolor.framework.JourneyStop;

import java.util.Vector;

/**
 * Tests on the rows of a connection's detail list.
 */
public class StartScreenHelper {

	/**
	 * A stop row carries a Vector as its data (name, section, ..., stop, departure flags).
	 */
	public static boolean isStopItem(JourneyStop item) {
		// Null items and rows whose data is not a Vector both count as non-stop rows.
		return item != null && item.getValue() instanceof Vector;
	}
}
