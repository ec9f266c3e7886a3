/*
 * Authentication types; fromValue accepts exact constant names and throws on any other.
 */
package de.talnolor.hci.model;

public enum HCIAuthType {
	AID, USER;

	public static HCIAuthType fromValue(String value) {
		return valueOf(value);
	}
}
