/*
 * Builds the JSON request for a connection search from a SearchRequest. buildTripSearchWithContext
 * fills one TRIP_SEARCH frame with the departure, arrival and via locations, date and time, change
 * limits and product filter. It adds options that depend on the request's profile key and are read
 * from the main context's properties. It then wraps the frame in the base class's envelope and
 * serializes it. buildTripSearch makes the same call without a context string.
 */
package de.talnolor.hci;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.hci.model.HCIGisFilter;
import de.talnolor.hci.model.HCIGisFilterMode;
import de.talnolor.hci.model.HCIGisFilterType;
import de.talnolor.hci.model.HCIJourneyFilter;
import de.talnolor.hci.model.HCIJourneyFilterMode;
import de.talnolor.hci.model.HCIJourneyFilterType;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCILocationField;
import de.talnolor.hci.model.HCILocationInput;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_TripSearch;
import de.talnolor.main.ConnectionOptionsScreen;
import de.talnolor.main.Location;
import de.talnolor.main.TimeOfDay;
import de.talnolor.main.SearchRequest;

import java.util.LinkedList;
import java.util.List;

public class TripSearchRequestBuilder extends HciBaseClient {

	public TripSearchRequestBuilder(TalnolorContext c) {
		super(c);
	}

	public String buildTripSearch(SearchRequest sr, TimeOfDay date) {
		return buildTripSearchWithContext(sr, date, null);
	}

	public String buildTripSearchWithContext(SearchRequest sr, TimeOfDay date, String context) {
		HCIRequest req = buildRequest();
		List<HCIServiceRequestFrame> llRequest = new LinkedList<HCIServiceRequestFrame>();
		HCIServiceRequestFrame frame = new HCIServiceRequestFrame();
		frame.setCfg(buildConfig());
		frame.setMeth(HCIServiceMethod.TRIP_SEARCH);
		HCIServiceRequest_TripSearch tripReq = new HCIServiceRequest_TripSearch();
		HCILocationInput l = new HCILocationInput();
		l.setField(HCILocationField.S);
		HCILocation l2 = new HCILocation();
		// Each location is sent as a lid string from getRequestParams, in a one-element list.
		l2.setLid(sr.getStart().getRequestParams());
		List<HCILocation> lList = new LinkedList<HCILocation>();
		lList.add(l2);
		tripReq.setDepLocL(lList);
		l2 = new HCILocation();
		l2.setLid(sr.getDestination().getRequestParams());
		lList = new LinkedList<HCILocation>();
		lList.add(l2);
		tripReq.setArrLocL(lList);
		// The search direction flag comes straight from isDeparture.
		tripReq.setFrwd(sr.isDeparture());
		TimeOfDay time = sr.getTime();
		// A request without a time falls back to a default-constructed TimeOfDay.
		if (time == null) time = new TimeOfDay();
		tripReq.setOutDate(time.formatDate());
		tripReq.setOutTime(time.formatTime());
		List<HCILocation> vias = new LinkedList<HCILocation>();
		// Checks all viaCount slots and skips empty ones. The via list is sent only if at least
		// one via is set.
		for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
			Location via = sr.getVia(i);
			if (via != null) {
				l2 = new HCILocation();
				l2.setLid(via.getRequestParams());
				vias.add(l2);
			}
		}
		if (vias.size() > 0) tripReq.setViaLocL(vias);
		// A change time of 0 and max changes of -1 mean not set. directOnly runs afterwards and
		// forces 0 changes.
		if (sr.getMinChangeTime() != 0) tripReq.setMinChgTime(sr.getMinChangeTime());
		if (sr.getMaxChanges() != -1) tripReq.setMaxChg(sr.getMaxChanges());
		if (sr.isDirectOnly()) tripReq.setMaxChg(0);
		// Reads keys of the form VAO_<profile>_RP_IV and VAO_<profile>_RP_PT. Only "1" gives true,
		// any other present value sends false, and an absent key leaves the option unset.
		if (sr.getProfileKey() != null
				&& this.context.getMainContext().hasProperty("VAO_" + sr.getProfileKey() + "_RP_IV")) tripReq
				.setGetIV("1".equals(this.context.getMainContext().getProperty("VAO_" + sr.getProfileKey() + "_RP_IV")));
		if (sr.getProfileKey() != null
				&& this.context.getMainContext().hasProperty("VAO_" + sr.getProfileKey() + "_RP_PT")) tripReq
				.setGetPT("1".equals(this.context.getMainContext().getProperty("VAO_" + sr.getProfileKey() + "_RP_PT")));
		// The journey filter list is always set, even when empty. Products become a single bitmask
		// filter.
		List<HCIJourneyFilter> jnyFltrL = new LinkedList<HCIJourneyFilter>();
		if (sr.getProducts() != null) {
			HCIJourneyFilter hP = new HCIJourneyFilter();
			hP.setType(HCIJourneyFilterType.PROD);
			hP.setMode(HCIJourneyFilterMode.BIT);
			hP.setValue(sr.getProducts());
			jnyFltrL.add(hP);
		}
		tripReq.setJnyFltrL(jnyFltrL);
		List<HCIGisFilter> gisFltrL = new LinkedList<HCIGisFilter>();
		// Example: a profile with FILTER_TYPE_0 and FILTER_TYPE_1 defined but no FILTER_TYPE_2
		// gives two filters. A gap in the numbering ends the reading, and MODE and META share the
		// same index.
		if (sr.getProfileKey() != null
				&& this.context.getMainContext().hasProperty("VAO_" + sr.getProfileKey() + "_RP_FILTER_TYPE_0")) {
			int idx = 0;
			// read numbered filter entries until the first missing index
			while (this.context.getMainContext().hasProperty("VAO_" + sr.getProfileKey() + "_RP_FILTER_TYPE_"
					+ idx)) {
				HCIGisFilter fd = new HCIGisFilter();
				fd.setType(HCIGisFilterType.fromValue(this.context.getMainContext().getProperty("VAO_" + sr.getProfileKey() + "_RP_FILTER_TYPE_" + idx)));
				fd.setMode(HCIGisFilterMode.fromValue(this.context.getMainContext().getProperty("VAO_" + sr.getProfileKey() + "_RP_FILTER_MODE_" + idx)));
				fd.setMeta(this.context.getMainContext().getProperty("VAO_" + sr.getProfileKey() + "_RP_FILTER_META_" + idx));
				gisFltrL.add(fd);
				idx++;
			}
		}
		tripReq.setGisFltrL(gisFltrL);
		tripReq.setGetPolyline(true);
		tripReq.setGetPasslist(true);
		tripReq.setGetTariff(true);
		// context here is the String parameter, which hides the inherited field. A null parameter
		// sends no ctxScr.
		if (context != null) tripReq.setCtxScr(context);
		frame.setReq(tripReq);
		llRequest.add(frame);
		req.setSvcReqL(llRequest);
		return gson.toJson(req);
	}

}
