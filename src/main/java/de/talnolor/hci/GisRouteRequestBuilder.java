/*
 * Builds the JSON request for a GIS route lookup and turns the reply into plain vectors.
 * buildRouteRequest wraps one GIS_ROUTE service frame, asking for descriptions and a polyline, in
 * the shared envelope from HciBaseClient. parseRouteResponse takes the first result's first
 * connection section and hands its route to fillRouteSegments. That method appends one string
 * array per segment and the decoded polyline points to the caller's vectors.
 */
package de.talnolor.hci;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.hci.model.HCIConSection;
import de.talnolor.hci.model.HCIConnection;
import de.talnolor.hci.model.HCICoreError;
import de.talnolor.hci.model.HCIGisRoute;
import de.talnolor.hci.model.HCIGisRouteSegment;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_GisRoute;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_GisRoute;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class GisRouteRequestBuilder extends HciBaseClient {

	public GisRouteRequestBuilder(TalnolorContext myContext) {
		super(myContext);
	}

	public String buildRouteRequest(String ctx) {
		HCIRequest myReq = buildRequest();
		List<HCIServiceRequestFrame> requests = new LinkedList<HCIServiceRequestFrame>();
		HCIServiceRequestFrame request = new HCIServiceRequestFrame();
		request.setCfg(buildConfig());
		request.setMeth(HCIServiceMethod.GIS_ROUTE);
		HCIServiceRequest_GisRoute gr = new HCIServiceRequest_GisRoute();
		gr.setGisCtx(ctx);
		gr.setDesc(true);
		gr.setPoly(true);
		request.setReq(gr);
		requests.add(request);
		myReq.setSvcReqL(requests);
		return gson.toJson(myReq);
	}

	public void parseRouteResponse(byte[] response, Vector segments,
			Vector polyline) {
		HCIResult res = parseResult(response);
		// An error code or an empty result list returns without touching the vectors.
		if (res.getErr() != HCICoreError.OK || res.getSvcResL().size() <= 0)
			return;
		HCIServiceResultFrame result = res.getSvcResL().get(0);
		HCIServiceResult_GisRoute grr = (HCIServiceResult_GisRoute) result
				.getRes();
		// Only the first section of the first connection is read.
		fillRouteSegments(((HCIConSection) ((HCIConnection) grr.getConL().get(
				0)).getSecL().get(0)).getGis(), segments, polyline);
	}

	public static void fillRouteSegments(HCIGisRoute gis, Vector segments,
			Vector polyline) {
		if (gis != null) {
			Iterator<HCIGisRouteSegment> it = gis.getSegL().iterator();
			while (it.hasNext()) {
				HCIGisRouteSegment item = (HCIGisRouteSegment) it.next();
				// Each row holds the maneuver, name, maneuver text, polyline start and end index,
				// and distance. Null strings and a distance of 0 become "".
				segments.addElement(new String[] { item.getMan().toString(),
						(item.getName() == null) ? "" : item.getName(),
						(item.getManTx() == null) ? "" : item.getManTx(),
						"" + item.getPolyS(), "" + item.getPolyE(),
						(item.getDist() == 0) ? "" : ("" + item.getDist()) });
			}
			// Decoded points are appended to whatever the vector already holds.
			if (gis.getPoly() != null)
				polyline.addAll(new PolylineDecoder().decode(gis.getPoly()
						.getCrdEncYX()));
		}
	}

}
