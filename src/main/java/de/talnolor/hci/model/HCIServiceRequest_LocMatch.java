/*
 * Request body of a LOC_MATCH call, holding the single location input to match.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceRequest_LocMatch {
	@Expose
	private HCILocationInput input;

	public void setInput(HCILocationInput input) {
		this.input = input;
	}
}
