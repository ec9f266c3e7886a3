/*
 * A ring around a centre coordinate; the centre is its only field.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIGeoRing {
	@Expose
	private HCICoord cCrd;

	public void setCCrd(HCICoord cCrd) {
		this.cCrd = cCrd;
	}
}
