/*
 * Result of a JOURNEY_DETAILS call: shared common data plus the one journey it describes.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceResult_JourneyDetails {
	@Expose
	private HCICommon common;
	@Expose
	private HCIJourney journey;

	public HCICommon getCommon() {
		return this.common;
	}

	public HCIJourney getJourney() {
		return this.journey;
	}
}
