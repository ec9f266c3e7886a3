/*
 * Request body of a TRIP_SEARCH call, filled only through setters: departure, arrival and via
 * location lists, the search direction, outward date and time as strings, change limits, journey
 * and GIS filters, flags for extra result data, and a scroll context string. Primitive fields
 * always carry a value (false when unset), while the boxed and object fields stay null until set.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCIServiceRequest_TripSearch {
	@Expose
	private List<HCILocation> depLocL;
	@Expose
	private List<HCILocation> arrLocL;
	@Expose
	private boolean frwd;
	@Expose
	private String outDate;
	@Expose
	private String outTime;
	@Expose
	private List<HCILocation> viaLocL;
	/**
	 * minChgTime, maxChg, getIV and getPT are boxed so each can stay null until set; their setters
	 * take primitives, so once set none of them can be put back to null.
	 */
	@Expose
	private Integer minChgTime;
	@Expose
	private Integer maxChg;
	@Expose
	private Boolean getIV;
	@Expose
	private Boolean getPT;
	@Expose
	private List<HCIJourneyFilter> jnyFltrL;
	@Expose
	private List<HCIGisFilter> gisFltrL;
	@Expose
	private boolean getPolyline;
	@Expose
	private boolean getPasslist;
	@Expose
	private boolean getTariff;
	@Expose
	private String ctxScr;

	public void setDepLocL(List<HCILocation> depLocL) {
		this.depLocL = depLocL;
	}

	public void setArrLocL(List<HCILocation> arrLocL) {
		this.arrLocL = arrLocL;
	}

	public void setFrwd(boolean frwd) {
		this.frwd = frwd;
	}

	public void setOutDate(String outDate) {
		this.outDate = outDate;
	}

	public void setOutTime(String outTime) {
		this.outTime = outTime;
	}

	public void setViaLocL(List<HCILocation> viaLocL) {
		this.viaLocL = viaLocL;
	}

	public void setMinChgTime(int minChgTime) {
		this.minChgTime = minChgTime;
	}

	public void setMaxChg(int maxChg) {
		this.maxChg = maxChg;
	}

	public void setGetIV(boolean getIV) {
		this.getIV = getIV;
	}

	public void setGetPT(boolean getPT) {
		this.getPT = getPT;
	}

	public void setJnyFltrL(List<HCIJourneyFilter> jnyFltrL) {
		this.jnyFltrL = jnyFltrL;
	}

	public void setGisFltrL(List<HCIGisFilter> gisFltrL) {
		this.gisFltrL = gisFltrL;
	}

	public void setGetPolyline(boolean getPolyline) {
		this.getPolyline = getPolyline;
	}

	public void setGetPasslist(boolean getPasslist) {
		this.getPasslist = getPasslist;
	}

	public void setGetTariff(boolean getTariff) {
		this.getTariff = getTariff;
	}

	public void setCtxScr(String ctxScr) {
		this.ctxScr = ctxScr;
	}
}
