/*
 * Fetches the stop list and route polyline of one train in a connection from the HCI server and
 * keeps them for the connection. fetchJourneyDetails sends a journey-details request, with the
 * serialized JSON as the query string, and turns each returned stop into a JourneyStop. While it
 * does so it records where the connection's departure and arrival stops fall, and it writes the
 * decoded polyline straight onto the connection. applyJourneyDetails then copies the gathered
 * stops, coordinates and indices onto a connection, so it is called after a successful fetch. The
 * fields are appended to and never cleared, so a second fetch on the same handler adds to the
 * first.
 */
package de.talnolor.hci;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.JourneyStop;
import de.talnolor.hci.model.HCICoreError;
import de.talnolor.hci.model.HCIJourneyStop;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_JourneyDetails;
import de.talnolor.hci.model.HCIServiceResult_JourneyDetails;
import de.talnolor.main.BoardFormat;
import de.talnolor.main.Connection;
import de.talnolor.main.ResultListener;
import de.talnolor.main.TrainDetailBuilder;
import de.talnolor.main.UrlBuilder;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class JourneyDetailsHandler extends HciBaseClient {

  private int lastStopIndex = -1;
  /**
   * JourneyStop objects in server order, leaving out stops dropped for having no times; stopCoords
   * keeps the same length and order.
   */
  private Vector stops = null;
  /**
   * One entry per appended stop: an {x, y} pair, or null when the location carried no coordinates.
   */
  private Vector<int[]> stopCoords = null;
  /**
   * Decoded route points as {x, y}, or {x, y, 1} where a stop lies on the point, followed by one
   * final {0, lastIndex} entry.
   */
  private Vector<int[]> polyline = null;
  /**
   * Set to stops.size() right after the stop that matches the connection's departure id and
   * departure time is appended; stays -1 if no stop matches.
   */
  private int originIndex = -1;
  private int destinationIndex = -1;

  public JourneyDetailsHandler(TalnolorContext aContext) {
    super(aContext);
    stops = new Vector();
    stopCoords = new Vector<>();
    polyline = new Vector<>();
  }

  /**
   * Returns true only when the request is not cancelled, the server answers OK with exactly one
   * service result, and that result carries a common location list. Exceptions thrown by the fetch
   * or by parseResult give false.
   */
  public boolean fetchJourneyDetails(final ResultListener resultListener,
      Connection connection, int trainNr) {
    UrlBuilder u = new UrlBuilder(
        context.getMainContext().getProperty("URL_HCI_SERVER"),
        context.getMainContext()
            .getProperty("URL_HCI_DOCUMENT"));
    HCIRequest r = buildRequest();

    // common service request list
    List<HCIServiceRequestFrame> svcReqL = new LinkedList<>();

    // service request
    HCIServiceRequestFrame svcReq = new HCIServiceRequestFrame();
    svcReq.setCfg(buildConfig());
    svcReq.setMeth(HCIServiceMethod.JOURNEY_DETAILS);

    HCIServiceRequest_JourneyDetails jDetailsReq = new HCIServiceRequest_JourneyDetails();
    jDetailsReq.setJid(connection.getJourneyId(trainNr));
    svcReq.setReq(jDetailsReq);

    svcReqL.add(svcReq);

    // common service request list
    r.setSvcReqL(svcReqL);

    boolean ok = false;
    byte[] result;
    if (resultListener.getRequestContext().isCancelled()) {
      // noop
    }
    else {
      HCIResult res;
      try {
        result = resultListener.getRequestContext().fetch(UrlBuilder.localizeUrl(
            context, u.buildUrl())
            + "?" + gson.toJson(r));
        res = parseResult(result);

        // Any core error, or a number of service results other than one, ends the call before the
        // cast below, which assumes a journey-details result.
        if ((res.getErr() != HCICoreError.OK)
            || (res.getSvcResL().size() != 1)) {
          return false;
        }
      }
      catch (Exception e) {
        return ok;
      }

      HCIServiceResult_JourneyDetails journeyDetailsRes = (HCIServiceResult_JourneyDetails) res.getSvcResL()
          .get(0).getRes();

      List<HCILocation> locL = null;
      if (journeyDetailsRes.getCommon() != null) {
        locL = journeyDetailsRes.getCommon().getLocL();
      }
      if (locL != null) {
        for (HCIJourneyStop jStop : journeyDetailsRes.getJourney().getStopL()) {

          // getLocX is an index into the shared common location list, which holds the name,
          // external id and coordinates of the stop.
          HCILocation loc = locL.get(jStop.getLocX());

          int id = Integer.parseInt(loc.getExtId());
          String name = loc.getName();
          String arrHH = jStop.getATimeS();
          String depHH = jStop.getDTimeS();
          // The realtime times become delays against the planned times; without a realtime
          // time the delay is an empty string. The arrival platform may stay null.
          String arrMM = delayText(jStop.getATimeR(), arrHH);
          String depMM = delayText(jStop.getDTimeR(), depHH);
          String arrStand = jStop.getAPlatfS();
          String depStand = (jStop.getDPlatfS() == null) ? "" : jStop.getDPlatfS();
          String products = "";

          // with realtime, skip stops that have neither an arrival nor a departure time
          if (context.getMainContext().hasRealtimeServer() && ((arrHH == null) || (arrHH.equals("")))
              && ((depHH == null) || (depHH.equals("")))) {
            continue;
          }

          // HCI gives only the planned platforms: the departure platform, else the arrival one,
          // is the planned platform, and there is no realtime platform.
          JourneyStop stop = TrainDetailBuilder.createJourneyItem(
              context, id, name, parseTime(arrHH), parseTime(depHH), arrMM,
              depMM, depStand.equals("") ? arrStand : depStand, "", products,
              connection.getDepartureId(trainNr),
              connection.getArrivalId(trainNr), connection, trainNr, false,
              false);
          stops.addElement(stop);

          // coordinates of the stop, null if unknown
          int[] tStopCoords = new int[2];
          try {
            tStopCoords[0] = loc.getCrd().getX();
            tStopCoords[1] = loc.getCrd().getY();
          }
          catch (Exception e2) {
            tStopCoords = null;
          }
          stopCoords.addElement(tStopCoords);

          // Example: if the departure stop is the third stop appended, stops.size() is 3 here and
          // originIndex becomes 3.
          if (connection.getDepartureId(trainNr) == id) {
            if (parseTime(depHH) == connection
                .getDepartureTime(trainNr)) {
              originIndex = stops.size();
            }
          }

          // Counts only once the origin is known, and only for the first arrival match: after
          // destinationIndex is set to stops.size() - 2, the list only grows, so the condition
          // stays false. Example: an arrival at the fifth appended stop gives 3.
          if (connection.getArrivalId(trainNr) == id) {
            if (originIndex != -1) {
              if ((destinationIndex > (stops.size() - 1) || (destinationIndex == -1))) {
                destinationIndex = stops.size() - 2;
              }
            }
          }
        }

        String encodedPolyline = journeyDetailsRes.getJourney().getPoly()
            .getCrdEncYX();
        PolylineDecoder polylineDecoder = new PolylineDecoder();
        polyline = new Vector<>(polylineDecoder.decode(encodedPolyline));

        // mark polyline points that coincide with a stop
        for (Enumeration en = stopCoords.elements(); en.hasMoreElements(); ) {
          int[] sCoord = (int[]) en.nextElement();
          if (sCoord == null) {
            continue;
          }
          boolean placed = false;
          for (int i = 0; i < polyline.size() && !placed; i++) {
            int[] polylineStationCoord = polyline.get(i);
            if (sCoord[0] / 10 == polylineStationCoord[0] / 10
                && sCoord[1] / 10 == polylineStationCoord[1] / 10) {
              placed = true;
              polyline.remove(i);
              polyline
                  .add(i,
                      (new int[]{polylineStationCoord[0],
                          polylineStationCoord[1], 1}));
            }
          }
        }

        // The trailing entry is computed before it is appended, so it spans index 0 to the last
        // real point.
        polyline.addElement(new int[]{0, polyline.size() - 1});

        connection.setPolyline(polyline, trainNr);

        ok = true;
      }
    }

    return ok;
  }

  /**
   * Copies the results of fetchJourneyDetails onto the given train index and returns true; only a
   * null stops vector clears the connection's journey details instead.
   */
  public boolean applyJourneyDetails(Connection connection, int trainIdx) {
    boolean ok = false;
    if (stops == null) {
      connection.clearJourneyDetails();
    }
    else {
      connection.setStops(stops, stopCoords, trainIdx);
      connection.setOriginIndex(originIndex, trainIdx);
      connection.setDestinationIndex(destinationIndex, trainIdx);
      ok = true;
    }
    return ok;
  }

  /**
   * The delay in minutes of a realtime time against the planned time, as the delay text that
   * createJourneyItem reads; an empty string unless both times are given.
   */
  private String delayText(String realS, String plannedS) {
    // Example: realtime "0d10:07" against planned "0d10:02" parses to 1007 and 1002; the text is
    // the difference of their BoardFormat.toMinutes values. A missing time parses to -1 and gives
    // "".
    int real = parseTime(realS);
    int planned = parseTime(plannedS);
    return ((real < 0) || (planned < 0)) ? ""
        : "" + (BoardFormat.toMinutes(real) - BoardFormat.toMinutes(planned));
  }

  /**
   * Parses a time string of the form "<days>d<HH>:<MM>" or "<HH>:<MM>".
   *
   * @return the time in HHMM format plus 2400 per day offset, or -1 if the string is null or empty.
   */
  private int parseTime(String timeS) {
    int time = -1;

    if ((timeS == null) || timeS.equals("")) {
      // noop
    }
    else {
      // Example: "1d00:15" splits into "1" and "00:15", giving 2400 + 0 + 15 = 2415. A malformed
      // string throws NumberFormatException or ArrayIndexOutOfBoundsException, which this method
      // does not catch.
      String[] depTimeS = timeS.split("d");
      String clockS = depTimeS[depTimeS.length - 1];

      // Example: "0d23:59" gives 0+2300+59=2359, "23:59" the same.
      int movedDays = (depTimeS.length == 2) ? Integer.parseInt(depTimeS[0]) * 24 * 100 : 0;
      int clock = Integer
          .parseInt(clockS.split(":")[0]) * 100;
      int minutes = Integer
          .parseInt(clockS.split(":")[1]);

      time = movedDays + clock + minutes;
    }

    return time;
  }

}
