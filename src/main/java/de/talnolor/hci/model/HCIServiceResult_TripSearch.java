/*
 * Result of a TRIP_SEARCH call: common data, the outward connections, and forward and backward
 * scroll context strings.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.ArrayList;
import java.util.List;

public class HCIServiceResult_TripSearch {
	@Expose
	private HCICommon common;
	/**
	 * Starts as an empty list rather than null, unlike the other fields; ByteReader.write reads
	 * its size and its elements.
	 */
	@Expose
	private List<HCIConnection> outConL = new ArrayList<HCIConnection>();
	@Expose
	private String outCtxScrF;
	@Expose
	private String outCtxScrB;

	public HCICommon getCommon() {
		return this.common;
	}

	public List<HCIConnection> getOutConL() {
		return this.outConL;
	}

	public String getOutCtxScrF() {
		return this.outCtxScrF;
	}

	public String getOutCtxScrB() {
		return this.outCtxScrB;
	}
}
