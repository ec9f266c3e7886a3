/*
 * Fetches details for one section of a connection from the server. buildRequest uses the
 * journey-details handler when HCI is enabled and otherwise a stopover query parsed by
 * StopoverCollector; on success it wraps the updated connection in a one-element ConnectionList.
 * loadStopover instead fetches the journey handle through StopoverHandler. Both server paths go
 * through executeRequest, which runs the query with a MatchParser around the handler, reports
 * failures to the ResultListener and checks the error code the handlers store on this object. URLs
 * are built from configuration keys sharing a prefix, with time, date and station taken from the
 * connection.
 */
package de.talnolor.main;

import de.talnolor.framework.ErrorCodes;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.MessageStrings;
import de.talnolor.hci.JourneyDetailsHandler;

import java.util.Vector;

/*****************************************
* Query for TrainInfo and Stopover table *
*****************************************/
public class StopoverRequest extends RequestBase {

    /**
     * Set by StopoverCollector when a stop reports a cancelled arrival or departure.
     */
    boolean cancelled = false;

    Connection journey;

    /**
     * Section of the connection that every query and update refers to.
     */
    int index;

    /**
     * Filled from a handler's Err tag and compared with ErrorCodes.SHOW_AS_MESSAGE after each
     * request.
     */
    String errorCode;

    /**
     * Train name of the section, sent as TEXTF and used in the not-found message.
     */
    private String label;

    TalnolorContext context;

    public StopoverRequest(TalnolorContext context, SearchRequest queryContext, Connection journey, int index, boolean useDeparture) {
        super(queryContext);

        this.context = context;
        this.journey = journey;
        this.index = index;

        label = (useDeparture ? this.journey.getTrainName(this.index) : this.journey.getTrainName(this.index));
    }

    public StopoverRequest(TalnolorContext context, SearchRequest queryContext, Connection journey, int index) {
        this(context, queryContext, journey, index, false);
    }

    public ConnectionList buildRequest(ResultListener callback) {

        // Returns null when the chosen path fails; that path has already reported the reason to
        // callback.
        if ((context.getMainContext().isHciEnabled() && !checkStops(callback))
                || (!context.getMainContext().isHciEnabled() && !checkStopovers(callback))) {

            return null;
        }

        Vector results = new Vector();
        results.add(journey);
        ResultBuilder recycler = new ResultBuilder(queryContext, results);
        return new ConnectionList(queryContext, recycler, null, null);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns null both when the request fails and when the response holds no complete handle;
     * only the latter shows the not-found message here.
     */
    public StopoverInfo loadStopover(ResultListener callback) {

        StopoverInfo info = null;
        StopoverHandler handler = new StopoverHandler(this);
        if (executeRequest(callback, buildTidUrl(), handler)) {
            info = handler.getResult();
            if (info == null) {
                callback.handleMessage(-1, label + " not found");
            }
        }
        return info;
    }

    private boolean checkStopovers(ResultListener callback) {
        if (!context.getMainContext().isStopoverEnabled()) {
            // stopovers not supported
            return false;
        }

        StopoverCollector handler = new StopoverCollector(this);
        // A request that succeeded but produced no stops shows STOPOVER_ERR; a failed request was
        // already reported by executeRequest.
        if (executeRequest(callback, buildTrainUrl(), handler)) {
            if (!handler.commit()) {
                callback.handleMessage(-1, MessageStrings.get("STOPOVER_ERR"));
            } else {
                return true;
            }
        }

        return false;
    }

    private boolean checkStops(ResultListener callback) {
        if (!context.getMainContext().isHciEnabled()) {
            // journey details not supported -> error
            return false;
        }

        JourneyDetailsHandler handler = new JourneyDetailsHandler(context);
        if (handler.fetchJourneyDetails(callback, journey, index)) {
            if (!handler.applyJourneyDetails(journey, index)) {
                callback.handleMessage(-1, MessageStrings.get("STOPOVER_ERR"));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-empty journey id selects the train info URL with the id appended to the path;
     * otherwise the board query with prefix URL_TR_ is used.
     */
    private ServerUrlConfig buildTrainUrl() {
        String trainId = journey.getJourneyId(index);
        if (trainId != null && trainId.length() > 0) {
            return buildTrainInfoUrl(trainId);
        } else {
            return buildUrl(journey.getDepartureTime(index) >= 0, "URL_TR_");
        }
    }

    private ServerUrlConfig buildTidUrl() {
        return buildUrl(journey.getDepartureTime(index) >= 0, "URL_TID_");
    }

    /**
     * Builds a board query: if the section has a departure time (>= 0), the departure board at its
     * origin, otherwise the arrival board at its destination. The id of the other end goes into
     * LOCF_STID when it is non-zero.
     */
    private ServerUrlConfig buildUrl(boolean showDepartureStopover, String prefix) {
        ServerUrlConfig config = new ServerUrlConfig(context, prefix, "");

        // station boardtype
        boolean useDepartureBoard = showDepartureStopover;
        // The board type value is read from the key prefix + VAL_AB or prefix + VAL_AN.
        config.setParameter("BOARDTYPE", context.getMainContext().getString(useDepartureBoard ? prefix + "VAL_AB" : prefix + "VAL_AN"));

        // station
        int stopA = journey.getDepartureId(index);
        int stopB = journey.getArrivalId(index);

        // departures are queried by the station of the search, other journeys
        // by station id
        if (journey instanceof Departure) {
            config.setParameter("STATION", queryContext.getStation().getRequestParams());
        } else {
            config.setParameter("STID", "#" + (useDepartureBoard ? stopA : stopB));
        }

        if (useDepartureBoard && stopB != 0) {
            config.setParameter("LOCF_STID", stopB + "");
        } else if (!useDepartureBoard && stopA != 0) {
            config.setParameter("LOCF_STID", stopA + "");
        }

        // journey name
        config.setParameter("TEXTF", label);

        // point in time of the event
        TimeOfDay date = TimeOfDay.of(journey.getDate(), (useDepartureBoard ? journey.getDepartureTime(index) : journey
                .getArrivalTime(index)));
        // Hours are taken modulo 24 and both parts are zero-padded, e.g. 2515 becomes 01:15 and
        // 905 becomes 09:05.
        StringBuffer buf = new StringBuffer();
        int time = date.getTime();
        if ((time / 100) % 24 < 10) {
            buf.append("0");
        }
        buf.append((time / 100) % 24).append(":");

        if ((time % 100) < 10) {
            buf.append("0");
        }
        buf.append((time % 100));

        config.setParameter("TIME", buf.toString());

        // date
        config.setParameter("DATE", date.format(context));

        return config;
    }

    /**
     * The date is added only when the search has a time, and the config is enabled explicitly.
     */
    private ServerUrlConfig buildTrainInfoUrl(String Id) {
        ServerUrlConfig config = new ServerUrlConfig(context, "URL_TRAININFO_", "/" + Id);
        TimeOfDay day = queryContext.getTime();
        if (day != null) {
            config.setParameter("DATE", day.format(context));             
        }
        config.setEnabled(true);
        return config;
    }

    /**
     * Returns true only when the request ran without an exception and no SHOW_AS_MESSAGE code was
     * stored. Exceptions are reported to resultListener unless its request context is cancelled,
     * in which case the method returns false without a report.
     */
    private boolean executeRequest(ResultListener resultListener, ServerUrlConfig config, NetworkCallback callback) {
        try {
            // Server durchsuchen
            String url = UrlBuilder.localizeUrl(context, config.getUrl());
            resultListener.getRequestContext().request(url, null, new MatchParser(callback), config.isReady());
        } catch (TalnolorError error) {
            if (!resultListener.getRequestContext().isCancelled()) {
                resultListener.handleException(error);
            }
            return false;
        } catch (Exception e) {
            if (!resultListener.getRequestContext().isCancelled()) {
                resultListener.handleMessage(-1, MessageStrings.get("STOPOVER_ERR"));
            }
            return false;
        }

        // This error code is shown as a message of its own and counts as a failure.
        if (ErrorCodes.SHOW_AS_MESSAGE.equals(errorCode)) {
            resultListener.handleMessage(-1, ErrorCodes.SHOW_AS_MESSAGE);
            return false;
        }

        return true;
    }
}
