/*
 * Requests a departure or arrival board for one station from the HCI server and turns every
 * returned journey into a Departure. downloadDepartures builds the request with
 * buildStationBoardRequest and sends it as JSON in the query string. It parses the answer with
 * parseDepartures only when the core error is OK and there is exactly one service result. Times
 * are read with the local parseTime, which yields -1 instead of throwing.
 */
package de.talnolor.hci;

import android.util.Log;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.MessageStrings;
import de.talnolor.hci.model.HCICoreError;
import de.talnolor.hci.model.HCIJourney;
import de.talnolor.hci.model.HCIJourneyFilter;
import de.talnolor.hci.model.HCIJourneyFilterMode;
import de.talnolor.hci.model.HCIJourneyFilterType;
import de.talnolor.hci.model.HCIJourneyStop;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCIProduct;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_StationBoard;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_StationBoard;
import de.talnolor.hci.model.HCIStationBoardType;
import de.talnolor.main.Connection;
import de.talnolor.main.Departure;
import de.talnolor.main.ResultListener;
import de.talnolor.main.SearchRequest;
import de.talnolor.main.TimeOfDay;
import de.talnolor.main.UrlBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class StationBoardHandler extends HciBaseClient {

  public StationBoardHandler(TalnolorContext aContext) {
    super(aContext);
  }

  /**
   * Returns an empty vector when the server reports an error, returns another number of service
   * results, or when any exception is thrown while fetching or parsing; the exception is only
   * logged.
   */
  public Vector<Connection> downloadDepartures(SearchRequest departureRequest, TimeOfDay date,
      ResultListener resultListener) {
    UrlBuilder u = new UrlBuilder(context.getMainContext().getProperty(
        "URL_HCI_SERVER"), context.getMainContext()
        .getProperty("URL_HCI_DOCUMENT"));
    HCIRequest r = buildStationBoardRequest(departureRequest, date);
    Vector<Connection> departures = new Vector<>();

    byte[] result;
    try {
      result = resultListener.getRequestContext().fetch(UrlBuilder.localizeUrl(
          context, u.buildUrl())
          + "?"
          + gson.toJson(r));
      HCIResult res = parseResult(result);

      if ((res.getErr() == HCICoreError.OK)
          && (res.getSvcResL().size() == 1)) {
        departures = parseDepartures(res, departureRequest);
      }
    }
    catch (Exception e) {
      Log.e("HCIStationBoardHandler", "downloadAndParse failed", e);
    }
    return departures;
  }

  private HCIRequest buildStationBoardRequest(SearchRequest departureRequest,
      TimeOfDay date) {
    HCIRequest request = buildRequest();
    List<HCIServiceRequestFrame> svcReqL = new LinkedList<>();

    // service request
    HCIServiceRequestFrame svcReq = new HCIServiceRequestFrame();
    svcReq.setCfg(buildConfig());
    svcReq.setMeth(HCIServiceMethod.STATION_BOARD);

    HCIServiceRequest_StationBoard stationBoardReq = new HCIServiceRequest_StationBoard();
    // A null date becomes a new TimeOfDay; the reassignment is local and does not reach the
    // caller.
    if (date == null) {
      date = new TimeOfDay();
    }
    stationBoardReq.setDate(date.getDate());
    stationBoardReq.setTime(date.getTime());
    stationBoardReq.setType(departureRequest.isDeparture() ? HCIStationBoardType.DEP
        : HCIStationBoardType.ARR);

    // The station is sent only by its request parameters (lid); without a start location or its
    // parameters, no station location is set.
    if ((departureRequest.getStart() != null)
        && (departureRequest.getStart().getRequestParams() != null)) {
      HCILocation loc = new HCILocation();
      loc.setLid(departureRequest.getStart().getRequestParams());
      stationBoardReq.setStbLoc(loc);
    }

    // products
    List<HCIJourneyFilter> filterL = new LinkedList<>();
    HCIJourneyFilter journeyFilter = new HCIJourneyFilter();
    journeyFilter.setType(HCIJourneyFilterType.PROD);
    journeyFilter.setMode(HCIJourneyFilterMode.BIT);

    // Products act as a bit filter; a null or empty product string is replaced by a string of
    // ones, so every product bit is selected.
    if ((departureRequest.getProducts() != null)
        && !departureRequest.getProducts().equals("")) {
      journeyFilter.setValue(departureRequest.getProducts());

    }
    else {
      // select all
      journeyFilter.setValue("11111111111111");
    }
    filterL.add(journeyFilter);

    stationBoardReq.setJnyFltrL(filterL);

    // Only the first entry of getStops() becomes the direction location, so a non-null array must
    // hold at least one element.
    if (departureRequest.getStops() != null) {
      HCILocation loc = new HCILocation();
      loc.setLid(departureRequest.getStops()[0].getRequestParams());
      stationBoardReq.setDirLoc(loc);
    }

    svcReq.setReq(stationBoardReq);

    svcReqL.add(svcReq);

    // common service request list
    request.setSvcReqL(svcReqL);

    return request;
  }

  /**
   * Requires a non-null start location for the station name. Each journey's getProdX indexes the
   * common product list, which gives both the product name and its class.
   */
  private Vector<Connection> parseDepartures(HCIResult result, SearchRequest departureRequest) {
    Vector<Connection> departures = new Vector<>();
    TimeOfDay today = new TimeOfDay();
    String tmpText = MessageStrings.get("NO_VT_INFO");
    String stationName = departureRequest.getStart().getName();
    today.getTotalMinutes();

    HCIServiceResultFrame res = result.getSvcResL().get(0);
    HCIServiceResult_StationBoard stationBoardRes = (HCIServiceResult_StationBoard) res.
        getRes();
    stationBoardRes.getCommon().getLocL();
    List<HCIProduct> prodL = stationBoardRes.getCommon().getProdL();
    stationBoardRes.getCommon().getRemL();
    List<HCIJourney> journeys = stationBoardRes.getJnyL();
    for (HCIJourney j : journeys) {

      String target = j.getDirTxt();

      String dParts = prodL.get(j.getProdX()).getName();

      HCIJourneyStop stop = j.getStbStop();

      // A departure board shows the departure platform and an arrival board the arrival platform,
      // with "---" when the server sends none.
      String gleis = textOrDash(
          departureRequest.isDeparture() ? stop.getDPlatfS() : stop.getAPlatfS());

      int departure = parseTime(stop.getDTimeS());
      int arrival = parseTime(stop.getATimeS());

      // Chooses the planned time that matches the board type; a missing time (-1) is added as 0
      // below.
      int realTime = (departureRequest.isDeparture()) ? departure
          : arrival;

      String rt = "" + prodL.get(j.getProdX()).getCls();

      // The board time is the journey date's total minutes plus the parsed time as passed to
      // plusMinutes, and getDate() of the result is stored as the Departure's time.
      int depInMinutes = TimeOfDay.of(j.getDate()).getTotalMinutes();
      int dTime = TimeOfDay.plusMinutes(depInMinutes, realTime < 0 ? 0 : realTime).getDate();

      Departure depSingle = new Departure(stationName,
          target,
          dParts,
          gleis,
          dTime,
          departure,
          arrival,
          "---",
          Integer.MIN_VALUE,
          "---",
          tmpText,
          null,
          rt, /* product class */
          null,
          null,
          0,
          0,
          null,
          null,
          null,
          false);
      // Stores the HCI journey id under train index 0, where fetchJourneyDetails later reads it
      // through getJourneyId(trainNr).
      depSingle.setJourneyId(j.getJid(), 0);

      departures.add(depSingle);
    }
    return departures;
  }


  /**
   * Parses an HCI time string of the form "HH:MM" or "<days>d<HH>:<MM>".
   *
   * @return int time in HHMM format, 1200 means 12:00 o'clock, plus 2400 per day offset;
   *     -1 if the string is empty or cannot be parsed
   */
  private int parseTime(String timeS) {
    int time = -1;
    if ((timeS != null) && (!timeS.equals(""))) {
      try {
        int add = 0;
        int timeIndex = 1;
        String[] depTimeS = timeS.split("d");
        // Example: "2d01:05" gives 4800 + 105 = 4905; "01:05" has no day part, so index 0 holds
        // the clock and the result is 105. Any parse error is logged and leaves -1.
        if ((depTimeS).length == 2) {
          // day offset, each day adds 2400
          add = (Integer.parseInt(depTimeS[0]) * 24 * 100);
        }
        else {
          timeIndex = 0;
        }
        int clock = (Integer.parseInt(depTimeS[timeIndex].split(":")[0]) * 100)
            + Integer.parseInt(depTimeS[timeIndex].split(":")[1]);

        time = add + clock;

      }
      catch (Exception e) {
        Log.i("ConnectionHCI", timeS + " can not be converted", e);
      }
    }
    return time;
  }

  /**
   * Only null becomes "---"; an empty platform string is passed on unchanged.
   */
  private String textOrDash(String text) {
    return text == null ? "---" : text;
  }

}
