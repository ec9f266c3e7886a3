/*
 * Protocol versions, each written by Gson as its dotted string through @SerializedName.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.SerializedName;

public enum HCIVersion {
	@SerializedName("1.10")
	V_1_10("1.10"),
	@SerializedName("1.11")
	V_1_11("1.11"),
	@SerializedName("1.12")
	V_1_12("1.12"),
	@SerializedName("1.13")
	V_1_13("1.13"),
	@SerializedName("1.14")
	V_1_14("1.14"),
	@SerializedName("1.15")
	V_1_15("1.15"),
	@SerializedName("1.16")
	V_1_16("1.16");

	private final String value;

	HCIVersion(String value) {
		this.value = value;
	}

	/**
	 * Finds a constant by its dotted string, e.g. "1.13" gives V_1_13; an unknown value or null
	 * throws IllegalArgumentException.
	 */
	public static HCIVersion fromValue(String value) {
		for (HCIVersion c : values())
			if (c.value.equals(value))
				return c;
		throw new IllegalArgumentException(value);
	}
}
