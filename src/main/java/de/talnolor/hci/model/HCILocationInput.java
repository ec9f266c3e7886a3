/*
 * The input of a location match: a field, the location to match and maxLoc. An unset maxLoc stays
 * 0 and is sent as 0.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCILocationInput {
	@Expose
	private HCILocationField field;
	@Expose
	private HCILocation loc;
	@Expose
	private int maxLoc;

	public void setField(HCILocationField field) {
		this.field = field;
	}

	public void setLoc(HCILocation loc) {
		this.loc = loc;
	}

	public void setMaxLoc(int maxLoc) {
		this.maxLoc = maxLoc;
	}
}
