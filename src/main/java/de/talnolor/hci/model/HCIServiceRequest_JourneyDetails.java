/*
 * Request body of a JOURNEY_DETAILS call, carrying only the journey id.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceRequest_JourneyDetails {
	@Expose
	private String jid;

	public void setJid(String jid) {
		this.jid = jid;
	}
}
