/*
 * Runs a train-number search. queryServer builds a URL from configuration keys and the search
 * request, fetches the response through the listener's request context and parses it into a vector
 * of trains; runSearch then wraps that vector in a ConnectionList. Failures are reported to the
 * listener and make runSearch return null.
 */
package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.MessageStrings;

import java.util.Vector;

public class TrainSearchRequest extends RequestBase {

    /**
     * Parsed trains; null after a parse failure.
     */
    private Vector trains;

    private ConnectionList request;

    private TalnolorContext context;

    public TrainSearchRequest(TalnolorContext context, SearchRequest queryContext) {
        super(queryContext);
        this.context = context;
    }

    public ConnectionList runSearch(ResultListener callback) {
        // The list is created before the query and receives its result source only on success.
        request = new ConnectionList(queryContext, null, null, null);

        // queryServer returns true when the search failed.
        if (queryServer(callback)) {
            return null;
        }

        ResultBuilder recycler = new ResultBuilder(queryContext, trains);
        request.setResultSource(recycler);
        return request;
    }

    /**
     * Returns true on failure, after any report to callback, and false once trains has been
     * filled.
     */
    private boolean queryServer(ResultListener callback) {

        UrlBuilder url = new UrlBuilder(context.getMainContext().getString("URL_TRAINSEARCH_SERVER"), context
                        .getMainContext().getString("URL_TRAINSEARCH_DOCUMENT"));

        url.addDeviceInfo(context);
        int i = 0;

        // Extra fixed parameters come from numbered keys starting at 0 and end at the first
        // missing number; e.g. keys 0 and 1 without 2 add two parameters.
        while (context.getMainContext().hasKey("URL_TRAINSEARCH_KEY_" + i)) {
            url.addParam(context.getMainContext().getString("URL_TRAINSEARCH_KEY_" + i), context.getMainContext().getString(
                            "URL_TRAINSEARCH_VAL_" + i));
            i++;
        }

        // add query parameters

        // the Train number
        url.addParam(context.getMainContext().getString("URL_TRAINSEARCH_TRAINNUMBER"), queryContext.getTrain());

        // the time in HH:MM format
        if (queryContext.getTime() != null) {
            // Hours are taken modulo 24 and both parts are zero-padded, e.g. 930 gives 09:30 and
            // 2405 gives 00:05.
            int time = queryContext.getTime().getTime();
            StringBuffer buf = new StringBuffer();

            if ((time / 100) % 24 < 10) {
                buf.append("0");
            }
            buf.append((time / 100) % 24).append(":");

            if ((time % 100) < 10) {
                buf.append("0");
            }
            buf.append((time % 100));
            url.addParam(context.getMainContext().getString("URL_TRAINSEARCH_TIME"), buf.toString());
        }

        // the date
        if (queryContext.getTime() != null) {
            url.addParam(context.getMainContext().getString("URL_TRAINSEARCH_DATE"), queryContext.getTime().format(
                                context));
        }

        // the station
        if (queryContext.getStation() != null && queryContext.getStation().getName() != null
                        && queryContext.getStation().getName().length() > 0) {
            // The station is sent as its parsed id, and only when its name is non-empty.
            url.addParam(context.getMainContext().getString("URL_TRAINSEARCH_STATION"), queryContext.getStation()
                            .parseId()
                            + "");
        }

        // the uicCode
        if (queryContext.getUicFilter() != null) {
            url.addParam(context.getMainContext().getString("URL_TRAINSEARCH_UIC"), queryContext.getUicFilter());
        }

        byte[] ret = null;

        // receive response
        try {           
            // Only TalnolorError is caught here; a cancelled search fails without a report.
            ret = callback.getRequestContext().fetch(UrlBuilder.localizeUrl(context, url.buildUrl()));            
            callback.handleData(ret);
        } catch (TalnolorError error) {
            if (callback.isCancelled()) {
                return true;
            }
            callback.handleException(error);
            return true;
        }

        // and parse that response
        SuggestionParser cp = new SuggestionParser();
        try {
            // A search that is too complex and any other parse error are reported with different
            // messages.
            trains = cp.parseSuggestions(context, BoardFormat.decode(ret), queryContext);
        } catch (TooComplexException e) {
            trains = null;
            callback.handleMessage(-1, MessageStrings.get("TRAINSEARCH_TOO_COMPLEX"));
            return true;
        } catch (Exception exc) {
            trains = null;
            callback.handleMessage(-1, MessageStrings.get("LINFO_INFO_MSG"));
            return true;
        }

        return false;
    }
}
