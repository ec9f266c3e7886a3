/*
 * One segment of a GIS route, read after Gson fills it. The int fields polyS, polyE and dist read
 * 0 when the JSON lacks them, and the text fields read null.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIGisRouteSegment {
	@Expose
	private String man;
	@Expose
	private String name;
	@Expose
	private String manTx;
	@Expose
	private int polyS;
	@Expose
	private int polyE;
	@Expose
	private int dist;

	public String getMan() {
		return this.man;
	}

	public String getName() {
		return this.name;
	}

	public String getManTx() {
		return this.manTx;
	}

	public int getPolyS() {
		return this.polyS;
	}

	public int getPolyE() {
		return this.polyE;
	}

	public int getDist() {
		return this.dist;
	}
}
