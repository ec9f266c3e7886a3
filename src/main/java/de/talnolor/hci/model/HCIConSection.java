/*
 * One section of a connection, read after Gson fills it: a type, departure and arrival stops, a
 * journey and a GIS route. Any part missing from the JSON reads null.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIConSection {
	@Expose
	private HCIConSectionType type;
	@Expose
	private HCIJourneyStop dep;
	@Expose
	private HCIJourneyStop arr;
	@Expose
	private HCIJourney jny;
	@Expose
	private HCIGisRoute gis;

	public HCIConSectionType getType() {
		return this.type;
	}

	public HCIJourneyStop getDep() {
		return this.dep;
	}

	public HCIJourneyStop getArr() {
		return this.arr;
	}

	public HCIJourney getJny() {
		return this.jny;
	}

	public HCIGisRoute getGis() {
		return this.gis;
	}
}
