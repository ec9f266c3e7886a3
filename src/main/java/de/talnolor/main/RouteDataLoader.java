/*
 * Loads the route geometry for one section (element) of a connection and keeps it as segments,
 * each a String[6], and coordinates, each an int[2]. load picks the HCI or FW path from a config
 * flag. HCI builds a request with GisRouteRequestBuilder, fetches it and parses the reply into
 * fresh vectors. FW builds a URL from session values in the list's result, fetches it and feeds
 * the data to MatchParser, which calls onResponse for each command. If parsing fails, both paths
 * fall back to the section's departure and arrival points with segments null. The getters read the
 * data after load returns true.
 */
package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.RequestContext;
import de.talnolor.hci.GisRouteRequestBuilder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RouteDataLoader implements NetworkCallback {
    private Vector segments;
    private Vector coordinates;

    public RouteDataLoader() {
    }

    public RouteDataLoader(Vector segments, Vector coordinates) {
        this.segments = segments;
        this.coordinates = coordinates;
    }

    /**
     * Returns false when nothing was fetched. It returns true after any successful fetch, even if
     * parsing then failed and the fallback line was used.
     */
    public boolean load(TalnolorContext app, ConnectionList conList, Connection con, int element, RequestContext requestContext) {
        if (app.getMainContext().isHciEnabled()) {
            return load_hci(app, conList, con, element, requestContext);
        } else {
            return load_fw(app, conList, con, element, requestContext);
        }
    }

    /*
     * HCI
     */

    private boolean load_hci(TalnolorContext app, ConnectionList conList, Connection con, int element, RequestContext requestContext) {
        HciConnection hciCon;
        UrlBuilder ub;
        GisRouteRequestBuilder request;
        byte[] data;

        // Only an HciConnection with a section context for this element can be requested. Anything
        // else returns false before any network call.
        if (!(con instanceof HciConnection)) {
            return false;
        }
        ub = new UrlBuilder(app.getMainContext().getValue("URL_HCI_SERVER"), app.getMainContext().getValue("URL_HCI_DOCUMENT"));
        request = new GisRouteRequestBuilder(app);
        hciCon = (HciConnection) con;
        if (hciCon.getSectionContext(element) == null) {
            return false;
        }
        String currentReqString = request.buildRouteRequest(hciCon.getSectionContext(element));
        try {
            // The URL is server plus document, then "?" and the built request string, localized
            // for the app. A fetch error gives false.
            data = requestContext.fetch(UrlBuilder.localizeUrl(app, ub.buildUrl() + "?" + currentReqString));
        } catch (TalnolorError e) {
            return false;
        }
        try {
            segments = new Vector();
            coordinates = new Vector();
            request.parseRouteResponse(data, segments, coordinates);
            return true; // didn't check if the route response contained any data
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback is a straight two-point line from the section's departure to its
            // arrival. Setting segments to null makes getSegmentCount report 0.
            coordinates = new Vector();
            coordinates.addElement(con.getDepartureCoordinates(element));
            coordinates.addElement(con.getArrivalCoordinates(element));
            segments = null;
            return true;
        }
    }

    /*
     * FW
     */

    private boolean load_fw(TalnolorContext app, ConnectionList conList, Connection con, int element, RequestContext requestContext) {
        UrlBuilder ub;
        byte[] data;
        int i;
        MatchParser parser;

        ub = new UrlBuilder(app.getMainContext().getValue("URL_FW_SERVER"), app.getMainContext().getValue("URL_FW_DOCUMENT"));
        ub.addDeviceInfo(app);

        // Extra fixed parameters come from numbered key pairs URL_FW_KEY_i and URL_FW_VAL_i, read
        // until the first missing index. If keys 0 and 1 exist but 2 does not, two parameters are
        // added.
        for (i = 0; app.getMainContext().hasKey("URL_FW_KEY_" + i); i++)
            ub.addParam(app.getMainContext().getValue("URL_FW_KEY_" + i), app.getMainContext().getValue("URL_FW_VAL_" + i));

        if (conList.getResult() != null) {
            // A load-balance value of "---" means none, so the parameter is left out.
            if (!conList.getResult().getDirectRequestLoadBalance().equals("---"))
                ub.addParam(app.getMainContext().getValue("URL_FW_LD"), conList.getResult().getDirectRequestLoadBalance());

            ub.addParam(app.getMainContext().getValue("URL_FW_SEQNR"), "" + conList.getResult().getDirectRequestSessionSeqNr());
            ub.addParam(app.getMainContext().getValue("URL_FW_IDENT"), conList.getResult().getDirectRequestSessionIdent());
            ub.addParam(app.getMainContext().getValue("URL_FW_ELEMENT"), "" + element);

            // With URL_FW_CONID set, the connection id is sent under two names. CONSEC is
            // "COMPLETE" for connection types 1, 2 and 3, and otherwise the 1-based section
            // number, so element 0 sends "1".
            if (app.getMainContext().hasKey("URL_FW_CONID")) {
                ub.addParam(app.getMainContext().getValue("URL_FW_CONID"), con.getId());
                ub.addParam(app.getMainContext().getValue("URL_FW_ID"), con.getId());

                int conType = con.getConnectionType();
                if (conType == 2 || conType == 3 || conType == 1)
                    ub.addParam(app.getMainContext().getValue("URL_FW_CONSEC"), "COMPLETE");
                else
                    ub.addParam(app.getMainContext().getValue("URL_FW_CONSEC"), "" + (element + 1));
            } else {
                String conId = con.getChecksum();

                // The checksum must contain '_'. It is split at the first one, so "abc_7" gives
                // checksum "abc" and version "7".
                String checksum = conId.substring(0, conId.indexOf('_'));
                String version = conId.substring(conId.indexOf('_') + 1);

                ub.addParam(app.getMainContext().getValue("URL_FW_CHECKSUM"), checksum);
                ub.addParam(app.getMainContext().getValue("URL_FW_VERSION"), version);
            }

            try {
                data = requestContext.fetch(UrlBuilder.localizeUrl(app, ub.buildUrl()));
            } catch (TalnolorError e) {
                if (requestContext.isCancelled()) {
                    return false;
                }
                return false;
            }
            // The parser calls back into onResponse for each command. That fills segments and
            // coordinates, which start fresh on each call here.
            segments = new Vector();
            coordinates = new Vector();
            parser = new MatchParser(this);
            try {
                parser.parse(data);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                coordinates = new Vector();
                coordinates.addElement(con.getDepartureCoordinates(element));
                coordinates.addElement(con.getArrivalCoordinates(element));
                segments = null;
                return true;
            }
        }
        // With no result on the list, no session values are known, nothing is requested, and the
        // result is false.
        return false;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public boolean onResponse(String command, Hashtable parameters, boolean isLastCommand, String canonicalId) {
        // Missing keys keep their defaults: icon "UNKNOWN", empty texts, startIdx 0 and endIdx 1.
        // An index that cannot be parsed also keeps its default.
        if (command.equals("segment")) {
            String icon = "UNKNOWN";
            String text1 = "";
            String text2 = "";
            int startIdx = 0;
            int endIdx = 1;

            Enumeration enum2 = parameters.keys();
            while (enum2.hasMoreElements()) {
                String key = (String) enum2.nextElement();
                String val = (String) parameters.get(key);

                if (key.equals("icon")) {
                    icon = val;
                } else if (key.equals("text1")) {
                    text1 = val;
                } else if (key.equals("text2")) {
                    text2 = val;
                } else if (key.equals("startIdx")) {
                    try {
                        startIdx = Integer.parseInt(val);
                    } catch (Exception e) {
                    }
                } else if (key.equals("endIdx")) {
                    try {
                        endIdx = Integer.parseInt(val);
                    } catch (Exception e) {
                    }
                }
            }
            // Field layout as read by getSegmentField: 0 icon, 1 text1, 2 text2, 3 startIdx, 4
            // endIdx, 5 always "0", all as strings.
            String[] segment = new String[6];
            segment[0] = icon;
            segment[1] = text1;
            segment[2] = text2;
            segment[3] = "" + startIdx;
            segment[4] = "" + endIdx;
            segment[5] = "" + 0;

            // segments can be null after a fallback, so it is created again before use.
            if (segments == null) {
                segments = new Vector();
            }
            segments.addElement(segment);

        } else if (command.equals("koord")) {
            int[] koord = new int[2];
            Enumeration enum2 = parameters.keys();
            while (enum2.hasMoreElements()) {
                String key = (String) enum2.nextElement();
                String val = (String) parameters.get(key);

                if (key.equals("x")) {
                    // x goes to index 0 and y to index 1, and a missing key leaves 0. Unlike the
                    // segment indexes, a non-numeric value is not caught here.
                    koord[0] = Integer.parseInt(val);
                } else if (key.equals("y")) {
                    koord[1] = Integer.parseInt(val);
                }
            }
            if (coordinates == null) {
                coordinates = new Vector();
            }
            coordinates.addElement(koord);
        }

        return false;
    }

    /*
     * Data manipulation
     */

    public int getSegmentCount() {
        // Both counts read 0 when their vector is null, so they are safe to call before load or
        // after the fallback.
        return segments == null ? 0 : segments.size();
    }

    public int getCoordinateCount() {
        return coordinates == null ? 0 : coordinates.size();
    }

    public String getSegmentField(int idx, int field) {
        // idx must be below getSegmentCount() and field must be 0 to 5, as laid out in onResponse.
        return ((String[]) segments.elementAt(idx))[field];
    }

    public int[] getCoordinate(int idx) {
        return (int[]) coordinates.elementAt(idx);
    }
}
