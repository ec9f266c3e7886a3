/*
 * Request body of a GIS_ROUTE call: a route context string plus two flags, left at null or false
 * until set.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceRequest_GisRoute {
	@Expose
	private String gisCtx;
	@Expose
	private boolean desc;
	@Expose
	private boolean poly;

	public void setGisCtx(String gisCtx) {
		this.gisCtx = gisCtx;
	}

	public void setDesc(boolean desc) {
		this.desc = desc;
	}

	public void setPoly(boolean poly) {
		this.poly = poly;
	}
}
