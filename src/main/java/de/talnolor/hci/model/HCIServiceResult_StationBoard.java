/*
 * Result of a STATION_BOARD call: shared common data and the list of journeys shown on the board.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCIServiceResult_StationBoard {
	@Expose
	private HCICommon common;
	@Expose
	private List<HCIJourney> jnyL;

	public HCICommon getCommon() {
		return this.common;
	}

	public List<HCIJourney> getJnyL() {
		return this.jnyL;
	}
}
