package de.talnolor.hci.model;

/**
 * ALL: any, S: station, A: address, P: point of interest.
 */
public enum HCILocationType {
	/**
	 * Gson matches constants by name; renaming one breaks reading responses.
	 */
	ALL, S, A, P;
}
