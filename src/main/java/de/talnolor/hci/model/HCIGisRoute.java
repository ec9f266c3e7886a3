/*
 * A GIS route read from JSON: a context text, its segments and an encoded polyline. segL starts as
 * an empty list, so a route whose JSON lacks segments still returns a list.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.List;

public class HCIGisRoute {
	@Expose
	private String ctx;
	@Expose
	private List<HCIGisRouteSegment> segL = new ArrayList<HCIGisRouteSegment>();
	@Expose
	private HCIPolyline poly;

	public String getCtx() {
		return this.ctx;
	}

	public List<HCIGisRouteSegment> getSegL() {
		return this.segL;
	}

	public HCIPolyline getPoly() {
		return this.poly;
	}
}
