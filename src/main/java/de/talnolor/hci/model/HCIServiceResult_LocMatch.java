/*
 * Result of a LOC_MATCH call, holding the match found for the input.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceResult_LocMatch {
	@Expose
	private HCIMatch match;

	public HCIMatch getMatch() {
		return this.match;
	}
}
