package de.talnolor.hci;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.hci.model.HCICoord;
import de.talnolor.hci.model.HCIGeoRect;
import de.talnolor.hci.model.HCIGeoRing;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCILocationField;
import de.talnolor.hci.model.HCILocationInput;
import de.talnolor.hci.model.HCILocationState;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_LocGeoPos;
import de.talnolor.hci.model.HCIServiceRequest_LocMatch;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_LocGeoPos;
import de.talnolor.hci.model.HCIServiceResult_LocMatch;
import de.talnolor.main.Location;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Builds HCI location search requests and parses their results.
 */
public class HciLocationRequest extends HciBaseClient {

  public HciLocationRequest(TalnolorContext context) {
    super(context);
  }

  /**
   * Builds one LOC_MATCH service request for the pattern's name and type, returning the serialized
   * JSON that callers append to the URL.
   */
  public String buildLocMatchRequest(Location pattern) {
    // request object
    HCIRequest monsterReq = buildRequest();

    // common service request list
    List<HCIServiceRequestFrame> svcReqL = new LinkedList<>();

    // service request
    HCIServiceRequestFrame svcReq = new HCIServiceRequestFrame();
    svcReq.setCfg(buildConfig());
    svcReq.setMeth(HCIServiceMethod.LOC_MATCH);

    // location match request
    HCIServiceRequest_LocMatch locMatchReq = new HCIServiceRequest_LocMatch();

    // location input
    HCILocationInput locInput = new HCILocationInput();

    // location field parameters
    locInput.setField(HCILocationField.S);

    // input location
    HCILocation inputLoc = new HCILocation();

    inputLoc.setName(pattern.getName());
    inputLoc.setType(locationTypeFromCode(pattern.getLocType()));

    locInput.setLoc(inputLoc);
    // The server is asked for at most 30 matches.
    locInput.setMaxLoc(30);

    locMatchReq.setInput(locInput);

    svcReq.setReq(locMatchReq);

    svcReqL.add(svcReq);
    monsterReq.setSvcReqL(svcReqL);

    String post = gson.toJson(monsterReq);

    return post;
  }

  /**
   * The ll arguments are the lower-left corner and the ur arguments the upper-right corner; the X
   * and Y values are interleaved in the parameter order, so callers must pass them as (llX, urX,
   * llY, urY).
   */
  public String buildGeoRectRequest(int llCoordX, int urCoordX, int llCoordY, int urCoordY) {
    // request object
    HCIRequest monsterReq = buildRequest();

    // common service request list
    List<HCIServiceRequestFrame> svcReqL = new LinkedList<>();

    // service request
    HCIServiceRequestFrame svcReq = new HCIServiceRequestFrame();
    svcReq.setCfg(buildConfig());
    svcReq.setMeth(HCIServiceMethod.LOC_GEO_POS);

    // location geo search request
    HCIServiceRequest_LocGeoPos locGeoPosReq = new HCIServiceRequest_LocGeoPos();

    // geo rect
    HCIGeoRect rect = new HCIGeoRect();

    // cartesian coordinates
    HCICoord ll = new HCICoord();
    ll.setX(llCoordX);
    ll.setY(llCoordY);
    rect.setLlCrd(ll);

    HCICoord ur = new HCICoord();
    ur.setX(urCoordX);
    ur.setY(urCoordY);
    rect.setUrCrd(ur);

    // set geo rect
    locGeoPosReq.setRect(rect);

    svcReq.setReq(locGeoPosReq);

    svcReqL.add(svcReq);
    monsterReq.setSvcReqL(svcReqL);

    String post = gson.toJson(monsterReq);

    return post;
  }

  /**
   * Only the pattern's coordinates are sent; no radius is set on the ring.
   */
  public String buildGeoRingRequest(Location pattern) {
    // request object
    HCIRequest monsterReq = buildRequest();

    // common service request list
    List<HCIServiceRequestFrame> svcReqL = new LinkedList<>();

    // service request
    HCIServiceRequestFrame svcReq = new HCIServiceRequestFrame();
    svcReq.setCfg(buildConfig());
    svcReq.setMeth(HCIServiceMethod.LOC_GEO_POS);

    // location geo search request
    HCIServiceRequest_LocGeoPos locGeoPosReq = new HCIServiceRequest_LocGeoPos();

    // geo ring
    HCIGeoRing ring = new HCIGeoRing();

    // cartesian coordinates
    HCICoord c = new HCICoord();
    c.setX(pattern.getCoordX());
    c.setY(pattern.getCoordY());
    ring.setCCrd(c);

    // set geo ring
    locGeoPosReq.setRing(ring);

    svcReq.setReq(locGeoPosReq);

    svcReqL.add(svcReq);
    monsterReq.setSvcReqL(svcReqL);

    String post = gson.toJson(monsterReq);

    return post;
  }

  /**
   * Parses the result of a location match or geo position request.
   *
   * @param data                  byte[] the data to parse
   * @param equalSameRequests false: avoid duplicates. true: always add (don't check for duplicates)
   */
  public Vector<Location> parseLocations(byte[] data, boolean equalSameRequests) {
    Vector<Location> locations = new Vector<>();
    HCIResult result = parseResult(data);
    if (result.getSvcResL().isEmpty()) {
      return locations;
    }

    HCILocation hciLoc;
    Location loc;

    HCIServiceResultFrame svcRes = result.getSvcResL().
        get(0);

    List<HCILocation> locL = null;

    // location match result?
    if (svcRes.getRes() instanceof HCIServiceResult_LocMatch) {
      locL = ((HCIServiceResult_LocMatch) svcRes.getRes()).getMatch().getLocL();
    }

    // location geo search result
    else if (svcRes.getRes() instanceof HCIServiceResult_LocGeoPos) {
      locL = ((HCIServiceResult_LocGeoPos) svcRes.getRes()).getLocL();
    }

    if (locL != null) {
      for (Iterator<HCILocation> it = locL.iterator(); it.hasNext(); ) {

        hciLoc = it.next();

        loc = new Location();

        // distance (only relevant for POIs)
        loc.setType(hciLoc.getDist());

        // name
        loc.setName(hciLoc.getName());

        // hci location type
        loc.setLocType(locationTypeToCode(hciLoc.getType()));

        // cartesian coordinates
        if (hciLoc.getCrd() != null) {
          loc.setCoordX(hciLoc.getCrd().getX());
          loc.setCoordY(hciLoc.getCrd().getY());

        }

        // request parameters
        loc.setRequestParams(hciLoc.getLid());

        // Locations the server reports in state M are marked as selected; searchLocations uses
        // that mark to run a follow-up match.
        loc.setSelected(hciLoc.getState() == HCILocationState.M);

        // prio class (only relevant for POIs)
        loc.setPriority(hciLoc.getPCls());

        // contains relies on Location.equals, so each check scans the list and the loop is
        // quadratic in the result count.
        if ((!equalSameRequests) && (locations.contains(loc))) {
          // avoid same loc could be in result
          continue;
        }
        locations.add(loc);

      }
    }

    return locations;
  }
}
