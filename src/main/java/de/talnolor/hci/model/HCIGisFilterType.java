package de.talnolor.hci.model;

/**
 * M: meta profile, P: profile; the filter value is the meta text.
 */
public enum HCIGisFilterType {
	M, P;

	public static HCIGisFilterType fromValue(String value) {
		// Throws IllegalArgumentException for an unknown name and NullPointerException for null.
		return valueOf(value);
	}
}
