package de.talnolor.hci.model;

/**
 * JNY: a ride on a journey, WALK: a footpath (with a GIS route).
 */
public enum HCIConSectionType {
	/**
	 * Gson reads constants by name; renaming one breaks matching the response.
	 */
	JNY, WALK;
}
