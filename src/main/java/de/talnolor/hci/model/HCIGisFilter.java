/*
 * One GIS filter for a request: a type, a mode and a meta text. It has setters only, so it is only
 * sent.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIGisFilter {
	@Expose
	private HCIGisFilterType type;
	@Expose
	private HCIGisFilterMode mode;
	@Expose
	private String meta;

	public void setType(HCIGisFilterType type) {
		this.type = type;
	}

	public void setMode(HCIGisFilterMode mode) {
		this.mode = mode;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}
}
