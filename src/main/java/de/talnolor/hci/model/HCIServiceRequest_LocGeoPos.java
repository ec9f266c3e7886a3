/*
 * Request body of a LOC_GEO_POS call, giving a rectangle and a ring; either stays null until set.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceRequest_LocGeoPos {
	@Expose
	private HCIGeoRect rect;
	@Expose
	private HCIGeoRing ring;

	public void setRect(HCIGeoRect rect) {
		this.rect = rect;
	}

	public void setRing(HCIGeoRing ring) {
		this.ring = ring;
	}
}
