/*
 * Holds the encoded coordinate text in the form PolylineDecoder reads.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIPolyline {
	@Expose
	private String crdEncYX;

	public String getCrdEncYX() {
		return this.crdEncYX;
	}
}
