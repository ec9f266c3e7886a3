package de.talnolor.hci.model;

/**
 * F: found, M: matched (the server picked this one; a follow-up match completes it).
 */
public enum HCILocationState {
	/**
	 * Gson matches constants by name; renaming one breaks reading responses.
	 */
	F, M;
}
