package de.talnolor.hci.model;

/**
 * INC includes, EXC excludes what the filter names.
 */
public enum HCIGisFilterMode {
	INC, EXC;

	public static HCIGisFilterMode fromValue(String value) {
		// Throws IllegalArgumentException for an unknown name and NullPointerException for null.
		return valueOf(value);
	}
}
