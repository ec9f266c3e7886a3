/*
 * A rectangle for requests, given by its lower-left and upper-right corners; it has setters only.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIGeoRect {
	@Expose
	private HCICoord llCrd;
	@Expose
	private HCICoord urCrd;

	public void setLlCrd(HCICoord llCrd) {
		this.llCrd = llCrd;
	}

	public void setUrCrd(HCICoord urCrd) {
		this.urCrd = urCrd;
	}
}
