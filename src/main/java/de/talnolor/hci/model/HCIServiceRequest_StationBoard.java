/*
 * Request body of a STATION_BOARD call: date and time as ints, a departure or arrival board type,
 * the station, an optional direction location and journey filters. Date and time stay 0 when not
 * set, and the object fields stay null.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCIServiceRequest_StationBoard {
	@Expose
	private int date;
	@Expose
	private int time;
	@Expose
	private HCIStationBoardType type;
	@Expose
	private HCILocation stbLoc;
	@Expose
	private List<HCIJourneyFilter> jnyFltrL;
	@Expose
	private HCILocation dirLoc;

	public void setDate(int date) {
		this.date = date;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setType(HCIStationBoardType type) {
		this.type = type;
	}

	public void setStbLoc(HCILocation stbLoc) {
		this.stbLoc = stbLoc;
	}

	public void setJnyFltrL(List<HCIJourneyFilter> jnyFltrL) {
		this.jnyFltrL = jnyFltrL;
	}

	public void setDirLoc(HCILocation dirLoc) {
		this.dirLoc = dirLoc;
	}
}
