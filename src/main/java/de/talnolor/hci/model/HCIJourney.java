/*
 * A journey read from JSON, with an id, a date, prodX, a direction text, a single stop, a stop
 * list and a polyline. The int fields date and prodX read 0 when absent, so an absent value cannot
 * be told from a real 0; the other fields read null.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCIJourney {
	@Expose
	private String jid;
	@Expose
	private int date;
	@Expose
	private int prodX;
	@Expose
	private String dirTxt;
	@Expose
	private HCIJourneyStop stbStop;
	@Expose
	private List<HCIJourneyStop> stopL;
	@Expose
	private HCIPolyline poly;

	public String getJid() {
		return this.jid;
	}

	public int getDate() {
		return this.date;
	}

	public int getProdX() {
		return this.prodX;
	}

	public String getDirTxt() {
		return this.dirTxt;
	}

	public HCIJourneyStop getStbStop() {
		return this.stbStop;
	}

	public List<HCIJourneyStop> getStopL() {
		return this.stopL;
	}

	public HCIPolyline getPoly() {
		return this.poly;
	}
}
