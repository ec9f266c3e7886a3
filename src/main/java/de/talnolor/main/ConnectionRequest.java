/*
 * Starts and completes connection, departure-board and train searches that need the server. The
 * static entry points choose between an offline display, an offer to go online, and a new
 * ConnectionRequest; each constructor at once asks the user for internet access through an
 * OfflineButton or a QuestionDialog, handing over this Runnable. run then resolves station names
 * (a choice list reports back through onLocationResult), checks validity with the sync server,
 * syncs, and for type-20 requests performs a direct search before opening a result screen. Retries
 * mutate the shared SearchRequest objects in the connections vector and build a fresh instance
 * with retry set. Most static request helpers report their own errors and return null.
 */
package de.talnolor.main;

import de.talnolor.framework.Screen;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ConnectionChecker;
import de.talnolor.framework.ConnectionContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PlanManager;
import de.talnolor.framework.QuestionDialog;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.OfflineButton;
import de.talnolor.framework.SessionHandler;
import de.talnolor.hci.TripSearchRequestBuilder;
import de.talnolor.hci.model.HCIResult;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Requests connections from the server and shows the results.
 */
public final class ConnectionRequest implements BoardActions,
        Runnable {

    /**
     * Set on instances created to retry after server error 5 or a 100/8 direct-search result. When
     * it is true, the same failure shows an error dialog instead of another retry.
     * onLocationResult passes it on unchanged, while the dummy-start re-run resets it to false.
     */
    private boolean retry = false;
    private TalnolorContext context;
    /**
     * Caller id passed to every NavigateAction, prompt and opened page, so that back-navigation
     * returns to the stack that started the search.
     */
    private String source;
    /**
     * Fragment that started the search. It is the back-navigation target for error dialogs, the
     * parent of opened result screens, and the receiver of resolved locations in notifyListener.
     */
    private TalnolorFragment listener;
    private String products;
    /**
     * 20 for single searches from showConnectionFrom, and -10 or -20 for startMultiRequest. Only
     * 20 enables the HCI, routing and departure-board branches in run. buildUrl sends any non-zero
     * value as the OTH parameter.
     */
    private int connectionType;

    /**
     * paging mode (spmo), either 1 or 2
     */
    private int paging;
    /**
     * Always assigned by initRequest, either to an OfflineButton or to a QuestionDialog, so run
     * can use it without a null check. Its isCancelled is polled between network steps, its
     * RequestContext performs the fetches, and it receives the status hints.
     */
    private BaseListener request;
    /**
     * Holds SearchRequest objects only; every access casts its elements. Station resolution,
     * history storage, the validity check and the direct search all apply only when it holds
     * exactly one element. Retry instances receive this same Vector object, so edits to its
     * requests carry over.
     */
    private Vector connections;

    /**
     * Used for a single fresh search. The request is wrapped in a one-element vector, paging
     * starts at 1 and retry stays false, so the first run may still retry once.
     */
    private ConnectionRequest(TalnolorContext context, String source,
                              OfflineButton requestPage,
                              SearchRequest searchRequest,
                              TalnolorFragment listener, int connectionType) {
        this.context = context;
        this.source = source;
        this.listener = listener;
        // Copies the product filter when the instance is built; the URL builders read products
        // from the SearchRequest itself.
        products = searchRequest.getProducts();
        this.connectionType = connectionType;

        paging = 1;
        this.request = requestPage;
        connections = new Vector();
        connections.addElement(searchRequest);
        // Must come last, because initRequest reads connections and may build screens from its
        // first element.
        initRequest(requestPage);
    }

    /**
     * Shared by the retry, multi-request and location-callback paths. It reuses the caller's
     * vector rather than copying it, and leaves products unset.
     */
    private ConnectionRequest(TalnolorContext context, String source,
                              OfflineButton requestPage,
                              Vector connections, TalnolorFragment listener,
                              int connectionType, int paging, boolean retry) {
        this.context = context;

        this.listener = listener;
        this.connections = connections;
        this.source = source;
        this.connectionType = connectionType;

        this.paging = paging;
        this.retry = retry;

        initRequest(requestPage);
    }

    private ConnectionRequest(TalnolorContext context, String source,
                              OfflineButton requestPage,
                              Vector connections, TalnolorFragment listener,
                              int connectionType, int paging) {
        // Keeps the caller's OfflineButton as prompt host without marking the instance as a retry.
        this(context, source, requestPage, connections, listener, connectionType, paging, false);
    }

    private ConnectionRequest(TalnolorContext context, String source,
                              Vector connections, TalnolorFragment listener,
                              int connectionType, int paging,
                              boolean retry) {
        // Passes no prompt host, so initRequest either builds one from a result screen or falls
        // back to a QuestionDialog.
        this(context, source, null, connections, listener, connectionType, paging, retry);
    }

    private ConnectionRequest(TalnolorContext context, String source,
                              Vector connections, TalnolorFragment listener,
                              int connectionType, int paging) {
        // Used by startMultiRequest and the dummy-start re-run. The null host and false retry mean
        // a later error 5 or 100/8 result may still retry once.
        this(context, source, null, connections, listener, connectionType, paging, false);
    }

    /**
     * Chooses the UI element that asks for internet access and stores it as request. A single
     * request whose state is not 1 and that has no host gets a throwaway result screen of its
     * type, built from an empty ConnectionList, purely to borrow that screen's prompt element.
     * Types other than 0, 1 and 2, multi-requests and state 1 fall back to requestPage. When that
     * is null as well, a QuestionDialog is shown instead. Either way this instance is handed over
     * as the action.
     */
    private void initRequest(OfflineButton requestPage) {
        OfflineButton desiredRequest;

        // The cast assumes element 0 is a SearchRequest. The constructors guarantee this for the
        // single-request constructor and expect it from every other caller.
        if (connections.size() == 1 && ((SearchRequest) connections.elementAt(0)).getState() != 1 && requestPage == null) {
            SearchRequest sr = (SearchRequest) connections.firstElement();

            if (sr.getType() == 1) {
                ConnectionList cl = new ConnectionList(sr, null, null, null);
                ArrivalDepartureScreen ds = new ArrivalDepartureScreen(context, cl, listener);
                // Scrolls the borrowed board to the current time before its offline button is
                // taken.
                ds.scrollToTime(new TimeOfDay());
                desiredRequest = ds.getOfflineButton();
            } else if (sr.getType() == 0) {
                ConnectionList cl = new ConnectionList(sr, null, null, null);
                ConnectionOverview co = new ConnectionOverview(context, cl, listener);
                // The borrowed overview is set to the current time, in the same way as the board
                // above.
                co.onTimeChanged(new TimeOfDay());
                desiredRequest = co.getOfflineButton();
            } else if (sr.getType() == 2) {
                ConnectionList cl = new ConnectionList(sr, null, null, null);
                desiredRequest = new TrainSearchPage(context, cl, listener).getInfoBox();
            } else {
                desiredRequest = requestPage;
            }
        } else {
            desiredRequest = requestPage;
        }

        if (desiredRequest != null) {
            this.request = desiredRequest;

            // The trailing true and source are passed straight through to showPrompt together with
            // this instance and the listener.
            desiredRequest.showPrompt(
                    MessageStrings.getText("CP2W_ASK_INET"),
                    this, listener, true, source);
        } else {
            // Fallback when no screen element can host the prompt. The dialog receives this
            // instance and a NavigateAction back to the listener with mode 9.
            request = new
                    QuestionDialog(context, MessageStrings.getText("CP2W_ASK_INET"),
                    this,
                    new NavigateAction(context, listener, listener, source, 9),
                    0);
            // The cast is sound because request was assigned the new QuestionDialog just above.
            context.getTalnolorApp().showDialog((QuestionDialog) request);
        }
    }

    /**
     * Runs the whole online flow in order: resolve stations, check the sync server, sync, run a
     * direct search, then open a screen or dialog. Nearly every failure shows a dialog and
     * returns, and a cancelled request returns silently at each checkpoint. sr stays null for
     * multi-requests, so they skip resolution, validation and direct search and end on the
     * ConnectionSync screen.
     */
    @Override
    public void run() {
        String url = null;
        SearchRequest sr = null;

        // Only a single request gets station resolution and history storage; sr stays null
        // otherwise, and later steps use that null as the multi-request marker.
        if (connections.size() == 1) {
            sr = (SearchRequest) connections.firstElement();

            // true means a station is still pending (a choice list was opened) or an error was
            // already shown. The chosen station later restarts the search through
            // onLocationResult.
            if (resolveStations(sr)) {
                return;
            }

            //if this is a completely new request it should be added to the history
            if (sr.getStorageKey() == null && !sr.getDeparture().getName().equals("-DummyStart-")) {
                // Requests that already have a storage key, or that come from parseConnection with
                // its dummy departure, are not stored again. The broadcast with a null fragment
                // follows every store.
                FavoritesListScreen.storeConnection(context, sr);
                context.getTalnolorApp().broadcast((TalnolorFragment) null);
            }
        }

        // Checked after resolution because that step may have spent time on a name search.
        if (request.isCancelled()) {
            return;
        }

        // syncOk records that at least one entry was already synced and so needs performSync;
        // bestTime keeps the latest validity time the server reported.
        boolean syncOk = false;
        TimeOfDay bestTime = null;
        int bestQuality = Integer.MAX_VALUE;

        // Equivalent to: online enabled, sr non-null, state not 0 and realtime. Because sr is
        // non-null only for single requests, the loop below visits exactly one entry.
        if (context.getMainContext().isOnlineEnabled() &&
                (sr == null || sr.getState() != 0) &&
                sr != null && sr.isRealtime()) {
            Enumeration e = connections.elements();
            int connIndex = 0;

            while (e.hasMoreElements()) {
                sr = (SearchRequest) e.nextElement();

                // An entry is checked unless it is a type-0 request the offline plan can serve, or
                // a departure board while boards are disabled. The middle clause always holds
                // here, since online use was already required.
                if ((!PlanManager.canUseOfflinePlan(context, sr) || sr.getType() != 0) &&
                        (sr.getType() != 0 || context.getMainContext().isOnlineEnabled()) &&
                        (sr.getType() != 1 || context.getMainContext().isDepartureBoardEnabled())) {
                    // Entries already in the sync table are not fetched again; they only flag that
                    // performSync must run.
                    if (ConnectionSync.isConnectionSynced(context, sr)) {
                        syncOk = true;
                    } else if (!sr.isSot()) {
                        // buildUrl returns a URL only for types 0 and 1.
                        UrlBuilder url1 = buildUrl(sr);

                        if (request.isCancelled()) {
                            return;
                        }

                        byte[] b;

                        try {
                            // Each fetch goes through the request's RequestContext, so cancelling
                            // the prompt element can stop it. A TalnolorError ends the run, with a
                            // dialog only if the user did not cancel.
                            b = request.getRequestContext().fetch(UrlBuilder.localizeUrl(context, url1.buildUrl()));
                        } catch (TalnolorError error) {
                            if (!request.isCancelled()) {
                                context.getTalnolorApp().showDialog(error.createErrorDialog(context,
                                        new NavigateAction(context, listener, listener, 9),
                                        0));
                            }
                            return;
                        }

                        if (request.isCancelled()) {
                            return;
                        }

                        TimeOfDay time = null;
                        boolean valid = false;
                        // The reply counts as valid only when the parsed table has both time and
                        // url. A reply that cannot be parsed or lacks either key falls into the
                        // error branch below.
                        Hashtable vh = BoardFormat.parseTable(b);

                        if (vh != null && vh.containsKey("time") && vh.containsKey("url")) {
                            // Datum des Verbindungsabrufes
                            String tmp = (String) vh.get("time");

                            // URL des Verbindungsabrufes
                            url = (String) vh.get("url");
                            time = TimeOfDay.parse(tmp);

                            //determine quality
                            if (vh.containsKey("q")) {
                                try {
                                    // Keeps the smallest q seen across entries; a q that is not a
                                    // number is ignored and leaves the value unchanged.
                                    bestQuality = Math.min(bestQuality, Integer.parseInt((String) vh.get("q")));
                                } catch (Exception exe) {
                                }
                            }

                            valid = true;
                        }

                        if (request.isCancelled()) {
                            return;
                        }

                        // Builds the error message, from most specific to least: a numeric server
                        // code, then an HTML title or DOCTYPE taken from the raw body, otherwise
                        // the generic CP2W_ERR_SRV text.
                        if (!valid) {
                            //we received an error from the TALNOLOR server
                            String title = MessageStrings.getText("CP2W_CAP_ERR_HTTP");
                            String msg = MessageStrings.getText("CP2W_ERR_SRV");
                            boolean skip = false;

                            if (vh != null && vh.containsKey("error")) {
                                int error = Integer.parseInt((String) vh.get("error"));

                                // Code 10 is handed to SessionHandler's own error dialog instead
                                // of the generic one.
                                if (error == 10) {
                                    SessionHandler.showError(context,
                                            new NavigateAction(context, listener, listener, 9),
                                            0);
                                    return;
                                }

                                // On the first error 5 each location is replaced by a fresh one
                                // built from its name alone and marked selected, and the search is
                                // restarted as a retry. The old locations are remembered first.
                                // For multi-requests the error only sets skip, and the loop moves
                                // on to the next entry without a dialog.
                                if (error == 5 && !retry) {
                                    if (connections.size() == 1) {
                                        //resolve the locations again and retry the request
                                        Location rstart = new Location(sr.getDeparture().getName());
                                        rstart.setSelected(true);
                                        LocationResolver.rememberLocation(context, sr.getDeparture());

                                        if (sr.getType() == 0) {
                                            Location rtarget = new Location(sr.getDestination().getName());
                                            rtarget.setSelected(true);
                                            LocationResolver.rememberLocation(context, sr.getDestination());
                                            sr.setDestination(rtarget);
                                            // Vias are rebuilt only for connection searches and
                                            // get location type 1, the same type given to the
                                            // board's start and stop below.
                                            for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                                                if (sr.getVia(i) != null) {
                                                    Location rvia = new Location(sr.getVia(i).getName());
                                                    rvia.setSelected(true);
                                                    rvia.setLocType(1);
                                                    LocationResolver.rememberLocation(context, sr.getVia(i));
                                                    sr.setVia(i, rvia);
                                                }
                                            }
                                        } else {
                                            rstart.setLocType(1);

                                            // Board requests rebuild only the first stop and
                                            // replace the stop array with a single-element one.
                                            if (sr.getStops() != null && sr.getStops()[0] != null) {
                                                Location stop = new Location(sr.getStops()[0].getName());
                                                stop.setLocType(1);
                                                stop.setSelected(true);
                                                LocationResolver.rememberLocation(context, sr.getStops()[0]);
                                                sr.setStops(new Location[]{stop});
                                            }
                                        }

                                        // The start is replaced last, after destination, vias or
                                        // stop have been rebuilt from the old objects.
                                        sr.setStart(rstart);

                                        // Reuses the same OfflineButton as prompt host when there
                                        // was one; otherwise the retry lets initRequest pick a new
                                        // host. Either way this run ends, and the new instance
                                        // asks for internet access again.
                                        if (request instanceof OfflineButton) {
                                            new ConnectionRequest(context, source, (OfflineButton) request, connections, listener, connectionType, paging, true);
                                            return;
                                        }
                                        new ConnectionRequest(context, source, connections, listener, connectionType, paging, true);
                                        return;
                                    }
                                    skip = true;
                                } else if (error != 0) {
                                    // Other non-zero codes select a message key by number, so code
                                    // 3 reads TALNOLOR_SERVER_ERROR_3. A second error 5 on a retry
                                    // instance also arrives here.
                                    msg = MessageStrings.getText("TALNOLOR_SERVER_ERROR_" + error);
                                }
                            } else if (b != null) {
                                //try to extract server error message
                                String content = BoardFormat.decode(b);
                                String upper = content.toUpperCase();
                                int index = upper.indexOf("<TITLE>");
                                int end = upper.indexOf("</TITLE>");

                                if (index >= 0 && end >= index) {
                                    // "<TITLE>" has 7 characters. For "<html><title>Not
                                    // Found</title>" the tag starts at 6, the text runs from 13 to
                                    // 22, and "Not Found" is appended to the HTTP error text.
                                    msg = MessageStrings.getText("CP2W_ERR_HTTP") + " " + content.substring(index + 7, end);
                                } else {
                                    index = upper.indexOf("<!DOCTYPE ");
                                    // The DOCTYPE fallback takes the text between "<!DOCTYPE " (10
                                    // characters) and the next "PUBLIC". The end >= index check
                                    // also rejects the case where no DOCTYPE was found and index
                                    // is -1.
                                    end = upper.indexOf("PUBLIC", index);

                                    if (index >= 0 && end >= index) {
                                        msg = MessageStrings.getText("CP2W_ERR_HTTP") + " " +
                                                content.substring(index + 10, end);
                                    }
                                }
                            }

                            if (!skip) {
                                //add error text as returned by the TALNOLOR server
                                if (vh != null && vh.containsKey("errortext")) {
                                    // The server's own errortext, when present, is added on a new
                                    // line below the chosen message.
                                    msg += "\n" + (String) vh.get("errortext");
                                }

                                // Any invalid entry that was not skipped aborts the whole run
                                // after showing the dialog.
                                context.getTalnolorApp().showDialog(new ConnectionTask(context, title, msg,
                                        new NavigateAction(context, listener, listener, 9),
                                        0));
                                return;
                            }
                        } else {
                            //store this connection into the synchronization table
                            ConnectionSync.addConnectionEntry(context, sr, url, time);

                            //remember the latest time which is valid
                            if (bestTime == null || time.getValue() > bestTime.getValue()) {
                                bestTime = time;
                            }
                        }
                    }
                }
                connIndex++;
            }
        }

        // Train searches (type 2) leave here to TrainSearchPage, which retries the search with the
        // request element and the request's time.
        if (sr != null && sr.getType() == 2) {
            ConnectionList cl = new ConnectionList(sr, null, null, null);
            new TrainSearchPage(context, cl, listener).retrySearch(request, sr.getTime(), listener);
            return;
        }

        // From here on, sr is non-null only for a single request that carries a time.
        if (connections.size() != 1 || sr.getTime() == null) {
            sr = null;
        }

        // State 2 requests get a status hint made of the two hint texts around the formatted best
        // time.
        if (connections.size() == 1 && bestTime != null && sr != null &&
                sr.getState() == 2) {
            String msg = MessageStrings.getText("CONN_REQ_HINT_P2W_1") + " " +
                    MessageStrings.formatTime(bestTime) + " " +
                    MessageStrings.getText("CONN_REQ_HINT_P2W_2");
            request.setStatusText(msg);
        }

        //synchronize the connections with the server
        StringBuffer loadErrors = null;

        // Runs only when some entry was already synced. A false result from performSync ends the
        // run. Sync failures are collected in loadErrors and decide the final step below.
        if (syncOk && context.getMainContext().isOnlineEnabled() && sr != null &&
                sr.getState() != 0) {
            loadErrors = new StringBuffer();

            if (!ConnectionSync.performSync(context,
                    request.getRequestContext(),
                    listener,
                    sr, loadErrors))
                return;

            //See whether we need to update the status text
            if (ConnectionSync.isConnectionSynced(context, sr) &&
                    sr.getState() == 2) {
                String timeText = ConnectionSync.getConnectionTimeText(context, sr);
                String msg = MessageStrings.getText("CONN_REQ_HINT_P2W_1") + " " +
                        timeText + " " +
                        MessageStrings.getText("CONN_REQ_HINT_P2W_2");

                request.setStatusText(msg);
            }
        }

        // td defaults to now and is replaced by the request's time when there is one; it becomes
        // the search time of the direct requests below.
        TimeOfDay td = new TimeOfDay();
        ChannelData cd = null;

        if (sr != null) {
            td = sr.getTime();

            if (td == null) {
                td = new TimeOfDay();
            }

            // Offline channel data is attached only when DataLoader reports it for this time. Any
            // failure while building it is swallowed and leaves cd null.
            if (DataLoader.hasChannelData(context, sr, td)) {
                try {
                    cd = new ChannelData(context, sr);
                } catch (Throwable e) {

                }
            }
        }

        // State 1 requests skip the direct searches and go straight to the final sync step.
        if (sr != null && sr.getState() != 1) {
            //calculate this connection online
            if (context.getMainContext().isHciEnabled() &&
                    connectionType == 20 && sr.getType() == 0) {
                // With HCI enabled, every type-0, type-20 request ends inside this block. Only a
                // result with code 30 opens a screen; for the error codes it handles, requestHci
                // has already shown a dialog.
                DirectRequestResult result1 = requestHci(context, request.getRequestContext(), sr, listener, "connection", td);

                if (result1 != null && result1.getDirectRequestErrorCode() == 30) {
                    //wir haben ein Ergebnis !!!
                    TripResultList r = new TripResultList(sr, result1, td);

                    // TripResultList wraps the HCI result, search request and time as the list's
                    // result source, and the offline channel data is attached alongside.
                    ConnectionList cl = new ConnectionList(sr, r, cd, null);
                    ConnectionOverview co = new ConnectionOverview(context, cl, listener);
                    co.onTimeChanged(sr.getTime());

                    Connection con = null;

                    //check whether we have to show a single connection
                    if (sr.getFilterStop() != null) {
                        // With a filter stop set, the first connection whose stop name at index 1
                        // equals it is chosen and shown directly in details.
                        int n = cl.size();

                        for (int i = 0; i < n; i++) {
                            Connection cc = cl.getConnection(i);

                            //check if this connection has a matching stop
                            if (cc.getStopName(1).equals(sr.getFilterStop())) {
                                con = cc;
                                break;
                            }
                        }
                    }

                    // A cancelled request opens nothing. With a matching connection the overview
                    // is shown first and the details page is opened on top of it, so
                    // back-navigation leads to the overview.
                    if (!request.isCancelled()) {
                        if (con != null) {
                            ConnectionDetails cd2 = new ConnectionDetails(context, con, cl, co);
                            context.getTalnolorApp().showScreen(co, listener, "connection", 7);
                            context.getTalnolorApp().openPage(cd2, co, "connection", 7, false);
                            return;
                        }
                        context.getTalnolorApp().openPage(co, listener, "connection", 7, false);
                        return;
                    }
                }

                return;
            }

            //Hafasverbindung
            if (context.getMainContext().isRoutingEnabled() &&
                    connectionType == 20 &&
                    sr.getType() == 0) {
                // HCI-enabled cases with these same conditions have already returned above, so
                // requestConnections always takes its requestTalnolor path here.
                DirectRequestResult result1 = requestConnections(context, request.getRequestContext(), sr, listener, "connection", td);

                // requestTalnolor returns 100/8 only for requests without a rekey. The first time,
                // the stations are resolved again by name and the search restarts; on a retry
                // instance an error dialog is shown instead.
                if (result1 != null && result1.getDirectRequestErrorCode() == 100 &&
                        result1.getDirectRequestTalnolorError() == 8) {
                    if (retry) {
                        context.getTalnolorApp().showDialog(new
                                ConnectionTask(context, MessageStrings.getText("CAP_ERROR"),
                                MessageStrings.getText("TALNOLOR_SERVER_ERROR") + " (" + result1.getDirectRequestErrorCode() + " " + result1.getDirectRequestTalnolorError() + ")",
                                new NavigateAction(context, listener, null, "connection", 9),
                                0));
                        return;
                    }

                    //resolve the locations again and retry the request
                    Location rstart = new Location(sr.getDeparture().getName());
                    rstart.setSelected(true);
                    LocationResolver.rememberLocation(context, sr.getDeparture());
                    Location rtarget = new Location(sr.getDestination().getName());
                    rtarget.setSelected(true);
                    LocationResolver.rememberLocation(context, sr.getDestination());
                    sr.setDestination(rtarget);

                    for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                        if (sr.getVia(i) != null) {
                            Location rvia = new Location(sr.getVia(i).getName());
                            rvia.setSelected(true);
                            rvia.setLocType(1);
                            LocationResolver.rememberLocation(context, sr.getVia(i));
                            sr.setVia(i, rvia);
                        }
                    }

                    sr.setStart(rstart);

                    // No prompt host is passed, so initRequest builds one from a
                    // ConnectionOverview, since this request is a single type-0 request.
                    new ConnectionRequest(context, source, connections, listener, connectionType, paging, true);
                    return;
                }

                // Every non-null result reaching here has code 30, because 100/8 was handled above
                // and 895 is handled below.
                if (result1 != null && result1.getDirectRequestTalnolorError() != 895) {
                    //if the user selected a stop, so the departure location is unknown
                    if (sr.getDeparture().getName()
                            .equals("-DummyStart-")) {
                        //check whether it is possible to resolve this connection by assuming
                        //any connection to this station
                        ResultBuilder b = new ResultBuilder(sr, result1, td);
                        ConnectionList cl = new ConnectionList(sr, b, cd, null);
                        cl.setEarliestTime(b.getTime());

                        if (cl.size() > 0) {
                            Connection conn = cl.getConnection(0);
                            Location rstart = new Location(conn.getDepartureName(0) + "!");
                            rstart.setSelected(true);

                            // Section indices run from 0, so getSectionCount() - 1 picks the last
                            // section.
                            Location rtarget = new Location(conn.getArrivalName(conn.getSectionCount() - 1) + "!");
                            rtarget.setSelected(true);

                            sr.setStart(rstart);
                            sr.setDestination(rtarget);

                            new ConnectionRequest(context, source, connections, listener, connectionType, paging);

                            return;
                        }
                    }

                    //wir haben ein Ergebnis
                    ResultBuilder b = new ResultBuilder(sr, result1, td);

                    ConnectionList cl = new ConnectionList(sr, b, cd, null);
                    ConnectionOverview co = new ConnectionOverview(context, cl, listener);

                    // The list's earliest time and the overview's time both come from the
                    // ResultBuilder, not from the request.
                    cl.setEarliestTime(b.getTime());
                    co.onTimeChanged(b.getTime());

                    Connection con = null;

                    //check whether we have to show a single connection
                    if (sr.getFilterStop() != null) {
                        int n = cl.size();

                        for (int i = 0; i < n; i++) {
                            Connection cc = cl.getConnection(i);

                            //check if this connection has a matching stop
                            if (cc.getStopName(1).equals(sr.getFilterStop())) {
                                con = cc;
                                break;
                            }
                        }
                    }

                    if (!request.isCancelled()) {
                        if (con != null) {
                            ConnectionDetails cd2 = new ConnectionDetails(context, con, cl, co);
                            context.getTalnolorApp().showScreen(co, listener, "connection", 7);
                            context.getTalnolorApp().openPage(cd2, co, "connection", 7, false);
                            return;
                        }
                        // Unlike the HCI branch, a cancelled request also falls through to the
                        // return below.
                        context.getTalnolorApp().openPage(co, listener, "connection", 7, false);
                    }

                    return;
                }

                // Talnolor error 895 shows an empty list when offline data exists for any date;
                // otherwise an error dialog is shown.
                if (result1 != null && result1.getDirectRequestTalnolorError() == 895) {
                    //show an empty connection list if offline data is available
                    if (DataLoader.hasChannelData(context, sr, (TimeOfDay) null)) {
                        // The list carries no result, only the offline channel data, so the
                        // overview can still show offline connections.
                        ConnectionList cl = new ConnectionList(sr, null, cd, null);

                        ConnectionOverview co = new ConnectionOverview(context, cl, listener);

                        cl.setEarliestTime(td);
                        co.onTimeChanged(td);

                        // The empty overview is opened with no back-target and mode 9, where the
                        // results above use the listener and mode 7.
                        context.getTalnolorApp().openPage(co, null, "connection", 9, false);
                        return;
                    }

                    context.getTalnolorApp().showDialog(new ConnectionTask(context,
                            MessageStrings.getText("CAP_ERROR"),
                            MessageStrings.getText("TALNOLOR_SERVER_ERROR_10") + " (" + result1.getDirectRequestErrorCode() + " " + result1.getDirectRequestTalnolorError() + ")",
                            new NavigateAction(context, listener, listener, 9),
                            0));
                    return;
                }

                // Every non-null result has been handled above, so only a failed or cancelled
                // fetch reaches this point, and its error, if any, was already shown.
                if (result1 == null) {
                    return;
                }
            }

            // A departure board is loaded by ArrivalDepartureScreen itself, with the request
            // element so that it can be cancelled.
            if (context.getMainContext().isDepartureBoardEnabled() &&
                    connectionType == 20 &&
                    sr.getType() == 1) {
                //Abfahrtstafel ist kein echter Direktabruf
                ConnectionList cl = new ConnectionList(sr, null, cd, null);
                new ArrivalDepartureScreen(context, cl, listener).loadBoard(request, sr.getTime(), listener, source);
                return;
            }
        }

        // With no validity time, the sync screen opens when no sync ran (loadErrors is null) or
        // the request ended up synced; otherwise the collected sync errors are shown in an info
        // dialog. Multi-requests always arrive here with loadErrors null.
        if (bestTime == null) {
            if (loadErrors == null || (sr != null && ConnectionSync.isConnectionSynced(context, sr))) {
                //all connections could be verified on the server,
                //so we can start the connection
                ConnectionSync sync = new ConnectionSync(context, listener);

                // On tablets the sync screen is posted as a titled page; on phones it is shown on
                // top of the listener.
                if (Screen.tablet) {
                    sync.setTitle(MessageStrings.getText("REQ_SYNC"));
                    context.getTalnolorApp().postPage((TalnolorFragment) sync);
                } else {
                    context.getTalnolorApp().showScreen(sync, listener, source, 7);
                }
            } else {
                //we've got some errors during sync, so show them now
                ConnectionTask dialog =
                        new ConnectionTask(context, MessageStrings.getText("CAP_INFO"), loadErrors.toString(),
                                new NavigateAction(context, listener, listener, source, 9),
                                0);
                context.getTalnolorApp().showDialog(dialog);
            }
        } else {
            //die Verbindung ist online gültig bis zu einer bestimmten Uhrzeit
            //wir zeigen dem User an, bis wann eine Verbindung online gültig ist
            String msg = " " +
                    MessageStrings.formatTime(bestTime) +
                    " " + MessageStrings.getText("CP2W_VALID_MSG_2");

            if (connections.size() > 1) {
                msg = MessageStrings.getText("CP2W_VALID_MSG_1P") + msg;
            } else {
                msg = MessageStrings.getText("CP2W_VALID_MSG_1") + msg;
            }

            ConnectionSync sync = new ConnectionSync(context, listener);

            if (Screen.tablet) {
                sync.setTitle(MessageStrings.getText("REQ_SYNC"));
            }

            // The sync screen opens only through the info dialog's NavigateAction; the tablet flag
            // is passed through to it.
            ConnectionTask dialog = new
                    ConnectionTask(context, MessageStrings.getText("CAP_INFO"), msg,
                    new NavigateAction(context, sync, listener, source,
                            7, Screen.tablet),
                    0);
            context.getTalnolorApp().showDialog(dialog);
        }
    }

    /**
     * Receives a station chosen in a SearchResultList or through AppConfig.resolveLocation. Type
     * codes are 1 for start, 2 for destination, 700 plus index for a via (703 gives 703/100 = 7,
     * so via 3), and 8 for the board stop. The request is updated, the listener is notified, and a
     * new instance restarts the search and asks for internet access again.
     */
    @Override
    public void onLocationResult(Location value, int type) {
        SearchRequest sr = (SearchRequest) connections.firstElement();

        if (type == 1) {
            LocationResolver.rememberLocation(context, value);
            sr.setStart(value);
        } else if (type == 2) {
            LocationResolver.rememberLocation(context, value);
            sr.setDestination(value);
        } else if (type / 100 == 7) {
            LocationResolver.rememberLocation(context, value);
            // type % 100 turns the via code back into its index; for 702 that is via slot 2.
            sr.setVia(type % 100, value);
        } else if (type == 8) {
            LocationResolver.rememberLocation(context, value);
            sr.setStops(new Location[]{value});

            if (listener instanceof DepartureRequestScreen) {
                // For the departure request screen, the destination is replaced by a location
                // named after the home station.
                sr.setDestination(new Location(sr.getHomeStationName(context)));
            }
        }

        notifyListener(value, type);
        // The new instance reuses the same connections vector, so the just-set location is already
        // in place when its run resolves stations again.
        new ConnectionRequest(context, source, connections, listener, connectionType, paging, retry);
    }

    /**
     * Returns the usable location, or null when the caller must stop. That happens when resolution
     * is pending (a choice list was opened) or failed (a dialog was shown). A selected location is
     * searched by name: exactly one hit is taken, while zero or several hits open a
     * SearchResultList with this instance as callback. The listener is notified when the input had
     * location type 98 or a name search ran.
     */
    private Location resolveStation(Location l, int type) {
        Location selectedLoc;
        Vector v;
        boolean notify = l.getLocType() == 98;

        // AppConfig gets this instance and the type code, so it can deliver a later choice through
        // onLocationResult.
        selectedLoc = AppConfig.resolveLocation(context, l, listener, source, this, type);

        if (selectedLoc == null) {
            return null;
        } else if (selectedLoc.isSelected()) {
            notify = true;
            BaseListener realRequest = request;

            if (realRequest.isCancelled()) {
                return null;
            }

            try {
                v = PoiSearcher.searchByName(context,
                        realRequest.getRequestContext(),
                        selectedLoc);
            } catch (TalnolorError error) {
                if (realRequest.isCancelled()) return null;

                context.getTalnolorApp().showDialog(error.createErrorDialog(context,
                        new NavigateAction(context, listener, listener, 9),
                        0));

                return null;
            } catch (SearchException e) {
                if (realRequest.isCancelled()) return null;

                // Only a missing network is shown as an error. Any other search failure continues
                // with an empty list, which leads to the choice screen below with no entries.
                if (SessionHandler.NO_NETWORK.equals(e.getKey())) {
                    SessionHandler.showError(context,
                            new NavigateAction(context, listener, listener, 9),
                            0);
                    return null;
                }

                v = new Vector();
            }

            if (realRequest.isCancelled()) return null;

            // Both no match and several matches end here with a choice list; the user's pick
            // continues the search through onLocationResult.
            if (v.size() != 1) {
                SearchResultList srl = new SearchResultList(context, selectedLoc, this, type, listener, source);

                // Only the start and destination lists get a title; via and stop lists keep the
                // default.
                if (type == 1) {
                    srl.setTitle(MessageStrings.getText("SL_CHOOSE_STARTSTATION"));
                }

                if (type == 2) {
                    srl.setTitle(MessageStrings.getText("SL_CHOOSE_TARGSTATION"));
                }

                srl.setResults(v);

                // Tablets post the list as a page; phones open it with no back-target, using mode
                // 9.
                if (Screen.tablet) {
                    context.getTalnolorApp().postPage((TalnolorFragment) srl);
                } else {
                    context.getTalnolorApp().openPage(srl, null, source, 9, false);
                }

                return null;
            }

            selectedLoc = (Location) v.firstElement();
        }

        // Remembers the location and passes it to the listener, so the input screen shows the
        // resolved station.
        if (notify) {
            LocationResolver.rememberLocation(context, selectedLoc);
            notifyListener(selectedLoc, type);
        }
        return selectedLoc;
    }

    /**
     * Translates the internal type codes into each screen's own codes. A start goes to
     * ConnectionRequestScreen as 1, and to DepartureRequestScreen and TrainSearchPanel as 2. A
     * destination is 2 and a via is 700 plus index, both for ConnectionRequestScreen. A stop goes
     * to DepartureRequestScreen as 4. Other listener types are not notified, and a
     * ClassCastException thrown inside a callback is swallowed.
     */
    private void notifyListener(Location value, int type) {
        if (type == 1) {
            if (listener instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) listener).onLocationResult(value, 1);
                } catch (ClassCastException e) {
                }
            } else if (listener instanceof DepartureRequestScreen) {
                try {
                    ((DepartureRequestScreen) listener).onLocationResult(value, 2);
                } catch (ClassCastException e) {
                }
            } else if (listener instanceof TrainSearchPanel) {
                try {
                    ((TrainSearchPanel) listener).onLocationResult(value, 2);
                } catch (ClassCastException e) {
                }
            }
        } else if (type == 2) {
            if (listener instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) listener).onLocationResult(value, 2);
                } catch (ClassCastException e) {
                }
            }
        } else if (type / 100 == 7) {
            if (listener instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) listener).onLocationResult(value, type % 100 + 700);
                } catch (ClassCastException e) {
                }
            }
        } else if (type == 8) {
            if (listener instanceof DepartureRequestScreen) {
                try {
                    ((DepartureRequestScreen) listener).onLocationResult(value, 4);
                } catch (ClassCastException e) {
                }
            }
        }
    }

    /**
     * Builds the validity-check URL for one request: the connection server for type 0 and the
     * departure-board server for type 1. For any other type it returns null. Both parts first add
     * the device info and then the numbered general parameters from the configuration.
     */
    private UrlBuilder buildUrl(SearchRequest sr) {
        UrlBuilder u1 = null;

        if (sr.getType() == 0) {
            u1 = new UrlBuilder(context.getMainContext().getString("URL_P2W_SERVER"),
                    context.getMainContext().getString("URL_P2W_DOCUMENT"));

            u1.addDeviceInfo(context);

            //parse general keys
            int n = 0;

            // Numbered keys are read from 0 up to the first missing index. With KEY_0, KEY_1 and
            // KEY_3 configured, only 0 and 1 are sent.
            while (context.getMainContext().hasKey("URL_P2W_KEY_" + n)) {
                u1.addParam(context.getMainContext().getString("URL_P2W_KEY_" + n),
                        context.getMainContext().getString("URL_P2W_VAL_" + n));
                n++;
            }

            // An empty product string sends no product parameter at all.
            if (!sr.getProducts().equals("")) {
                u1.addParam(context.getMainContext().getString("URL_P2W_KEY_PROD"),
                        sr.getProducts());
            }

            // connectionType is sent only when the OTH key is configured and the value is
            // non-zero; a multi-request sends "-10" or "-20".
            if (context.getMainContext().hasKey("URL_P2W_KEY_OTH") && connectionType != 0) {
                u1.addParam(context.getMainContext().getString("URL_P2W_KEY_OTH"),
                        Integer.toString(connectionType));
            }

            // The paging mode is always sent, as 1 or 2 depending on the constructor that built
            // this instance.
            u1.addParam(context.getMainContext().getString("URL_P2W_KEY_SPMO"),
                    Integer.toString(paging));

            u1.addParam(context.getMainContext().getString("URL_P2W_KEY_BHF_START"),
                    sr.getDeparture().getRequestParams());

            u1.addParam(context.getMainContext().getString("URL_P2W_KEY_BHF_ZIEL"),
                    sr.getDestination().getRequestParams());

            for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                if (sr.getVia(i) != null) {
                    // Via parameters are numbered from 1, so slot 0 is sent under the via key plus
                    // "1".
                    u1.addParam(context.getMainContext().getString("URL_P2W_KEY_BHF_VIA") + (i + 1),
                            sr.getVia(i).getRequestParams());
                }
            }

            if (sr.isBicycle()) {
                u1.addParam(context.getMainContext().getString("URL_P2W_KEY_BICYCLE"),
                        context.getMainContext().getString("URL_P2W_VAL_BICYCLE"));
            }

            // These two literal parameters are added whenever the request needs them, with no
            // configuration key involved.
            if (sr.needsAttrInc()) {
                u1.addParam("existTalnolorAttrInc", "yes");
                u1.addParam("REQ0HafasAttrInc", "HS:__:fR");
            }

            if (sr.isDirectOnly()) {
                // Direct-only searches send a change count of 0; a minimum change time is sent
                // only when it is positive.
                u1.addParam("REQ0HafasNoOfChanges", "0");
            }

            if (sr.getMinChangeTime() > 0) {
                u1.addParam("REQ0HafasChangeTime", "" + sr.getMinChangeTime());
            }
        } else if (sr.getType() == 1) {
            u1 = new UrlBuilder(context.getMainContext().getString("URL_ABFAHRTSTAFEL_SERVER"),
                    context.getMainContext().getString("URL_ABFAHRTSTAFEL_DOCUMENT"));

            u1.addDeviceInfo(context);

            //parse general keys
            int n = 0;

            while (context.getMainContext().hasKey("URL_ABFAHRTSTAFEL_KEY_" + n)) {
                u1.addParam(context.getMainContext().getString("URL_ABFAHRTSTAFEL_KEY_" + n),
                        context.getMainContext().getString("URL_ABFAHRTSTAFEL_VAL_" + n));
                n++;
            }

            // The departure board reuses the connection server's SPMO key for the paging mode.
            u1.addParam(context.getMainContext().getString("URL_P2W_KEY_SPMO"), Integer.toString(paging));

            if (context.getMainContext().hasKey("URL_P2W_KEY_OTH") && connectionType != 0) {
                u1.addParam(context.getMainContext().getString("URL_P2W_KEY_OTH"),
                        Integer.toString(connectionType));
            }

            // location
            u1.addParam(context.getMainContext().getString("URL_ABFAHRTSTAFEL_STATION_KEY"),
                    sr.getDeparture().getRequestParams());

            if (!sr.getProducts().equals("")) {
                // The product filter gets a "1:" prefix, so products "abc" are sent as "1:abc".
                u1.addParam(context.getMainContext().getString("URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY"),
                        "1:" + sr.getProducts());
            }

            if (sr.getStops() != null) {
                // A stop value that parses as an int (for example "123") is sent as "A=1@L=123". A
                // non-numeric value, or one outside int range, fails the parse and is sent as it
                // stands.
                try {
                    Integer.parseInt(sr.getStops()[0].getRequestParams());
                    u1.addParam(context.getMainContext().getString("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"),
                            "A=1@L=" + sr.getStops()[0].getRequestParams());
                } catch (Exception e) {
                    u1.addParam(context.getMainContext().getString("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"),
                            sr.getStops()[0].getRequestParams());
                }

            }

            // text filter

            if (sr.getPeriod() != null) {
                // The period string is sent unchanged as the board's text filter.
                u1.addParam(context.getMainContext().getString("URL_ABFAHRTSTAFEL_TEXTFILTER_KEY"),
                        sr.getPeriod());
            }
        }

        return u1;
    }


    /**
     * Resolves every station of a single request in order: start, then destination and vias for
     * type 0, or the first stop for other types. It returns true when run must stop, because a
     * station is pending or failed. Resolution stops at the first open station, and the rest are
     * resolved when onLocationResult restarts the search.
     */
    private boolean resolveStations(SearchRequest sr) {
        Location selectedLocation;
        boolean cancelled = false;

        // A departure without a name is left as it is; departure boards may leave the start empty.
        if (sr.getDeparture() != null &&
                sr.getDeparture().getName() != null &&
                sr.getDeparture().getName().length() > 0) {
            selectedLocation = resolveStation(sr.getDeparture(), 1);

            if (selectedLocation == null) {
                return true;
            }

            sr.setStart(selectedLocation);
        }

        if (sr.getType() == 0) {
            selectedLocation = resolveStation(sr.getDestination(), 2);

            if (selectedLocation == null) {
                cancelled = true;
            } else {
                sr.setDestination(selectedLocation);

                for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                    if (sr.getVia(i) != null) {
                        // Via codes are 700 plus the slot index, the same codes onLocationResult
                        // and notifyListener decode.
                        selectedLocation = resolveStation(sr.getVia(i), i + 700);

                        if (selectedLocation == null) {
                            return true;
                        }

                        sr.setVia(i, selectedLocation);
                    }
                }
            }
        } else if (sr.getStops() != null && sr.getStops().length > 0) {
            selectedLocation = resolveStation(sr.getStops()[0], 8);

            if (selectedLocation == null) {
                cancelled = true;
            } else {
                // The resolved stop is written directly into the existing stop array instead of
                // being replaced through a setter.
                sr.getStops()[0] = selectedLocation;

                if (listener instanceof DepartureRequestScreen) {
                    sr.setDestination(new Location(sr.getHomeStationName(context)));
                }
            }
        }

        return cancelled;
    }

    /**
     * Fills a direct-search URL. Without a rekey it sends stations, vias, products, departure or
     * arrival time selection, bicycle and fast flags, time and date. With a rekey it sends the
     * rekey and its numbered REK parameters instead. Both cases then add SOT, unsharp, BAIM,
     * general and client keys, the PRDEP/PRDEST and car-total switches, attribute, change and
     * context parameters, and finally start=1.
     */
    private static void addTalnolorParams(TalnolorContext context,
                                       UrlBuilder url,
                                       SearchRequest sr,
                                       TimeOfDay date) {
        Location start = sr.getDeparture();
        Location target = sr.getDestination();
        String h = sr.getProducts();

        String rek = sr.getRekey();
        int n;

        if (rek == null) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_BHF_START"),
                    start.getRequestParams());

            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_BHF_ZIEL"),
                    target.getRequestParams());

            for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                Location via = sr.getVia(i);
                if (via != null) {
                    url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_BHF_VIA") +
                                    (i + 1),
                            via.getRequestParams());
                }
            }

            if (h != null && !h.equals("")) {
                url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_PROD"), h);
            }

            // The time selection chooses between the AB and AN values, depending on whether the
            // time is a departure time.
            if (sr.isDeparture()) {
                url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_TIMESEL"),
                        context.getMainContext().getString("URL_TALNOLOR_VAL_AB"));
            } else {
                url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_TIMESEL"),
                        context.getMainContext().getString("URL_TALNOLOR_VAL_AN"));
            }

            if (sr.isBicycle()) {
                url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_BICYCLE"),
                        context.getMainContext().getString("URL_TALNOLOR_VAL_BICYCLE"));
            }

            // When the FAST key is configured it is always sent, as "1" unless the request
            // disables it, in which case "0".
            if (context.getMainContext().hasKey("URL_TALNOLOR_KEY_FAST")) {
                if (!sr.isFastDisabled()) {
                    url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_FAST"), "1");
                } else {
                    url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_FAST"), "0");
                }
            }
        }

        if (sr.isSot()) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_SOT"),
                    context.getMainContext().getString("URL_TALNOLOR_VAL_SOT"));
        }

        // Unsharp is sent as "1" or "0" whenever its key is configured; BAIM below sends the level
        // number in the same way.
        if (context.getMainContext().hasKey("URL_TALNOLOR_KEY_UNSHARP")) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_UNSHARP"),
                    sr.isUnsharp() ? "1" : "0");
        }


        if (context.getMainContext().hasKey("URL_TALNOLOR_KEY_BAIM")) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_BAIM"),
                    "" + sr.getBaimLevel());
        }


        if (rek == null) {
            // getTime is read as an HHMM number. 905 gives hour 9 and minute 5, written "09:05".
            // The % 24 folds hours past midnight, so 2430 becomes "00:30".
            int val = date.getTime();
            StringBuffer time = new StringBuffer();

            if (val / 100 % 24 < 10) {
                time.append("0");
            }
            time.append(val / 100 % 24).append(":");

            if (val % 100 < 10) {
                time.append("0");
            }
            time.append(val % 100);

            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_TIME"),
                    time.toString());

            // The date is formatted by the TimeOfDay itself with the current context.
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_DATE"),
                    date.format(context));
        }

        if (rek != null) {
            // The rekey replaces stations, time and date. Its extra numbered parameters are read
            // from 0 up to the first missing index.
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_REK"), rek);
            n = 0;
            while (context.getMainContext().hasKey("URL_TALNOLOR_REK_KEY_" + n)) {
                url.addParam(context.getMainContext().getString("URL_TALNOLOR_REK_KEY_" + n),
                        context.getMainContext().getString("URL_TALNOLOR_REK_VAL_" + n));
                n++;
            }
        }

        // add parameters
        n = 0;

        // General keys are also read from 0 until the first missing index; a missing
        // URL_TALNOLOR_KEY_1 hides URL_TALNOLOR_KEY_2 and every key after it.
        while (context.getMainContext().hasKey("URL_TALNOLOR_KEY_" + n)) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_" + n),
                    context.getMainContext().getString("URL_TALNOLOR_VAL_" + n));
            n++;
        }

        // add client-specific parameter
        n = 0;

        // Client parameters use keys built from the client id, such as "URL_TALNOLOR_" + id +
        // "_KEY_0". A null client id adds none.
        while (sr.getClientId() != null && context.getMainContext().hasKey("URL_TALNOLOR_" + sr.getClientId() + "_KEY_" + n)) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_" + sr.getClientId() + "_KEY_" + n),
                    context.getMainContext().getString("URL_TALNOLOR_" + sr.getClientId() + "_VAL_" + n));
            n++;
        }

        // don't query for last station
        if (!sr.isPrDepEnabled()) {
            // Both switches are sent as "0" together whenever the request disables PRDEP.
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_PRDEP"), "0");
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_PRDEST"), "0");
        }

        // don't query for car total distance
        if (!sr.isCarTotalEnabled()) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_CARTOTAL"), "0");
        }

        if (sr.needsAttrInc()) {
            url.addParam("existTalnolorAttrInc", "yes");
            url.addParam("REQ0HafasAttrInc", "HS:__:fR");
        }

        if (sr.isDirectOnly() &&
                context.getMainContext().hasKey("URL_TALNOLOR_KEY_NRCH")) {
            // Unlike buildUrl, the direct-only and change-time options here are sent only when
            // their keys are configured.
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_NRCH"), "0");
        }

        if (sr.getMinChangeTime() > 0 && context.getMainContext().hasKey("URL_TALNOLOR_KEY_CHTIME")) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_CHTIME"), "" + sr.getMinChangeTime());
        }

        // A ctxId of -1 means no previous context. Otherwise a single "$"-separated value is built
        // from the O, A, B, C, D, E, F and G parts. F holds the context time as "00d" followed by
        // HH:MM and ":00", so 1415 gives "F=00d14:15:00$".
        if (sr.getCtxId() != -1) {
            // context of a previous connection
            String p = "O=5$A=12$B=" + sr.getCtxId() + "$";
            p = p + "C=" + sr.getCtxC() + "$";
            p = p + "D=" + sr.getCtxD() + "$";
            p = p + "E=" + sr.getCtxLocation().getRequestParams() + "$";
            int val = sr.getCtxTime().getTime();
            StringBuffer time = new StringBuffer();

            // Formats the context time exactly like the search time above: hour modulo 24 and
            // minute, each padded to two digits.
            if (val / 100 % 24 < 10) {
                time.append("0");
            }

            time.append(val / 100 % 24).append(":");

            if (val % 100 < 10) {
                time.append("0");
            }

            time.append(val % 100);
            p = p + "F=00d" + time.toString() + ":00$";
            p = p + "G=" + sr.getCtxTime().format(context) + "$";
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_CTX"), p);
        }


        // add parameters
        url.addParam("start", "1");
    }


    /**
     * request method which handles both protocols TALNOLOR and HCI
     */
    public static DirectRequestResult requestConnections(TalnolorContext context,
                                                         RequestContext rc,
                                                         SearchRequest sr,
                                                         TalnolorFragment screen,
                                                         String source,
                                                         TimeOfDay date) {
        // Both paths return null after their own dialog, after a failed fetch, or after
        // cancellation. A non-null result has code 30, talnolor error 895, or is 100/8 for a
        // request without a rekey.
        if (context.getMainContext().isHciEnabled()) {
            return requestHci(context, rc, sr, screen, source, date);
        } else {
            return requestTalnolor(context, rc, sr, screen, source, date);
        }
    }

    /**
     * sends a connection search request via the HCI protocol and returns the result
     */
    private static DirectRequestResult requestHci(final TalnolorContext context,
                                                  final RequestContext rc,
                                                  SearchRequest sr,
                                                  final TalnolorFragment screen,
                                                  final String source,
                                                  final TimeOfDay date) {
        // Builds the HCI trip-search query from the request and time and appends it to the HCI
        // server URL after "?". It returns null when cancelled before the fetch, on a fetch error
        // (with a dialog unless cancelled), on a parse failure (SYNC_INVALID dialog), or on any
        // handled error code. All error dialogs navigate back to the screen with mode 9.
        HCIResult result = null;
        NavigateAction nav = new NavigateAction(context, screen, null, source, 9);

        TripSearchRequestBuilder builder = new TripSearchRequestBuilder(context);
        UrlBuilder url = new UrlBuilder(context.getMainContext().getString("URL_HCI_SERVER"),
                context.getMainContext().getString("URL_HCI_DOCUMENT"));
        String query = builder.buildTripSearch(sr, date);
        byte[] b;
        ConnectionTask dialog;

        // A request cancelled before the fetch returns null without any dialog.
        if (!rc.isCancelled()) {
            try {
                b = rc.fetch(UrlBuilder.localizeUrl(context, url.buildUrl()) + "?" + query);
            } catch (TalnolorError error) {
                if (!rc.isCancelled()) {
                    context.getTalnolorApp().showDialog(error.createErrorDialog(context, nav, 0));
                }

                return result;
            }

            HCIResult result1;

            try {
                result1 = builder.parseResult(b);
            } catch (Throwable e) {
                dialog = new ConnectionTask(context,
                        MessageStrings.getText("CAP_ERROR"),
                        MessageStrings.getText("SYNC_INVALID"),
                        nav,
                        0);

                context.getTalnolorApp().showDialog(dialog);

                return result;
            }

            // The checks run in order and the first match wins. 109/10 goes to the session error;
            // talnolor 9360 with any code gives ERROR_8; code 119 gives a SOT message keyed by the
            // talnolor error; 40/9380 gives ERROR_9; other code-40 cases except 895, and 101/890,
            // give ERROR_1. For example, code 40 with talnolor 895 passes all of these and is
            // returned at the end.
            if (result1.getDirectRequestErrorCode() == 109 &&
                    result1.getDirectRequestTalnolorError() == 10) {
                SessionHandler.showError(context, nav, 0);
            } else if (result1.getDirectRequestTalnolorError() == 9360) {
                dialog = new ConnectionTask(context,
                        MessageStrings.getText("CAP_ERROR"),
                        MessageStrings.getText("TALNOLOR_SERVER_ERROR_8") + " (" +
                                result1.getDirectRequestErrorCode() + " " +
                                result1.getDirectRequestTalnolorError() + ")",
                        nav, 0);
                context.getTalnolorApp().showDialog(dialog);
            } else if (result1.getDirectRequestErrorCode() == 119) {
                dialog = new ConnectionTask(context,
                        MessageStrings.getText("CAP_ERROR"),
                        MessageStrings.getText("SOT_ERROR_" + result1.getDirectRequestTalnolorError()) + " (" +
                                result1.getDirectRequestErrorCode() + " " +
                                result1.getDirectRequestTalnolorError() + ")",
                        nav, 0);
                context.getTalnolorApp().showDialog(dialog);
            } else if (result1.getDirectRequestErrorCode() == 40 &&
                    result1.getDirectRequestTalnolorError() == 9380) {
                dialog = new ConnectionTask(context,
                        MessageStrings.getText("CAP_ERROR"),
                        MessageStrings.getText("TALNOLOR_SERVER_ERROR_9") + " (" +
                                result1.getDirectRequestErrorCode() + " " +
                                result1.getDirectRequestTalnolorError() + ")",
                        nav, 0);
                context.getTalnolorApp().showDialog(dialog);
            } else if ((result1.getDirectRequestErrorCode() == 40 &&
                    result1.getDirectRequestTalnolorError() != 895) ||
                    (result1.getDirectRequestErrorCode() == 101 &&
                            result1.getDirectRequestTalnolorError() == 890)) {
                dialog = new ConnectionTask(context,
                        MessageStrings.getText("CAP_ERROR"),
                        MessageStrings.getText("TALNOLOR_SERVER_ERROR_1") + " (" +
                                result1.getDirectRequestErrorCode() + " " +
                                result1.getDirectRequestTalnolorError() + ")",
                        nav, 0);
                context.getTalnolorApp().showDialog(dialog);
            } else if (result1.getDirectRequestErrorCode() == 100 &&
                    result1.getDirectRequestTalnolorError() == 8 &&
                    sr.getRekey() == null) {
                result = result1;
            } else if (result1.getDirectRequestErrorCode() != 30 &&
                    result1.getDirectRequestTalnolorError() != 895) {
                dialog = new ConnectionTask(context,
                        MessageStrings.getText("CAP_ERROR"),
                        MessageStrings.getText("TALNOLOR_SERVER_ERROR") + " (" +
                                result1.getDirectRequestErrorCode() + " " +
                                result1.getDirectRequestTalnolorError() + ")",
                        nav, 0);
                context.getTalnolorApp().showDialog(dialog);
            } else {
                result = result1;
            }
        }

        return result;
    }

    /**
     * sends a connection search request via the TALNOLOR protocol and returns the result
     */
    private static DirectRequestResult requestTalnolor(final TalnolorContext context,
                                                    final RequestContext rc,
                                                    SearchRequest sr,
                                                    final TalnolorFragment screen,
                                                    final String source,
                                                    final TimeOfDay date) {
        // Same flow and error order as requestHci, but the URL is built by addTalnolorParams, the
        // reply is parsed into a ByteReader, and no cancellation check runs before the fetch.
        ByteReader result = null;
        NavigateAction nav = new NavigateAction(context, screen, null, source, 9);

        UrlBuilder url = new UrlBuilder(context.getMainContext().getString("URL_TALNOLOR_SERVER"),
                context.getMainContext().getString("URL_TALNOLOR_DOCUMENT"));
        url.addDeviceInfo(context);
        addTalnolorParams(context, url, sr, date);

        byte[] b;
        ConnectionTask dialog;

        try {
            b = rc.fetch(UrlBuilder.localizeUrl(context, url.buildUrl()));
        } catch (TalnolorError error) {
            if (!rc.isCancelled()) {
                context.getTalnolorApp().showDialog(error.createErrorDialog(context, nav, 0));
            }

            return result;
        }

        ByteReader result1;

        try {
            result1 = new ByteReader(b);
        } catch (Throwable e) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("SYNC_INVALID"),
                    nav,
                    0);

            context.getTalnolorApp().showDialog(dialog);

            return result;
        }

        // The first match wins; the branches and messages are the same as in requestHci.
        if (result1.getDirectRequestErrorCode() == 109 &&
                result1.getDirectRequestTalnolorError() == 10) {
            SessionHandler.showError(context, nav, 0);
        } else if (result1.getDirectRequestTalnolorError() == 9360) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("TALNOLOR_SERVER_ERROR_8") + " (" +
                            result1.getDirectRequestErrorCode() + " " +
                            result1.getDirectRequestTalnolorError() + ")",
                    nav, 0);
            context.getTalnolorApp().showDialog(dialog);
        } else if (result1.getDirectRequestErrorCode() == 119) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("SOT_ERROR_" + result1.getDirectRequestTalnolorError()) + " (" +
                            result1.getDirectRequestErrorCode() + " " +
                            result1.getDirectRequestTalnolorError() + ")",
                    nav, 0);
            context.getTalnolorApp().showDialog(dialog);
        } else if (result1.getDirectRequestErrorCode() == 40 &&
                result1.getDirectRequestTalnolorError() == 9380) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("TALNOLOR_SERVER_ERROR_9") + " (" +
                            result1.getDirectRequestErrorCode() + " " +
                            result1.getDirectRequestTalnolorError() + ")",
                    nav, 0);
            context.getTalnolorApp().showDialog(dialog);
        } else if ((result1.getDirectRequestErrorCode() == 40 &&
                result1.getDirectRequestTalnolorError() != 895) ||
                (result1.getDirectRequestErrorCode() == 101 &&
                        result1.getDirectRequestTalnolorError() == 890)) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("TALNOLOR_SERVER_ERROR_1") + " (" +
                            result1.getDirectRequestErrorCode() + " " +
                            result1.getDirectRequestTalnolorError() + ")",
                    nav, 0);
            context.getTalnolorApp().showDialog(dialog);
        } else if (result1.getDirectRequestErrorCode() == 100 &&
                result1.getDirectRequestTalnolorError() == 8 &&
                sr.getRekey() == null) {
            result = result1;
        } else if (result1.getDirectRequestErrorCode() != 30 &&
                result1.getDirectRequestTalnolorError() != 895) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("TALNOLOR_SERVER_ERROR") + " (" +
                            result1.getDirectRequestErrorCode() + " " +
                            result1.getDirectRequestTalnolorError() + ")",
                    nav, 0);
            context.getTalnolorApp().showDialog(dialog);
        } else {
            result = result1;
        }

        return result;
    }

    /**
     * synchronous request method, which doesn't show any errors to the user
     */
    public static ByteReader requestTalnolorSync(TalnolorContext context,
                                              ResultListener rl,
                                              SearchRequest sr,
                                              TimeOfDay date) {
        // The reply bytes go to rl.handleData before they are parsed; fetch errors go to
        // rl.handleException, and null is returned. A reply that cannot be parsed is printed and
        // also gives null.
        ByteReader result = null;
        UrlBuilder url = new UrlBuilder(context.getMainContext().getString("URL_TALNOLOR_SERVER"),
                context.getMainContext().getString("URL_TALNOLOR_DOCUMENT"));
        url.addDeviceInfo(context);
        addTalnolorParams(context, url, sr, date);

        byte[] b;

        try {
            b = rl.getRequestContext().fetch(UrlBuilder.localizeUrl(context, url.buildUrl()));
            rl.handleData(b);
        } catch (TalnolorError error) {
            rl.handleException(error);
            return result;
        }

        ByteReader result1;

        try {
            result1 = new ByteReader(b);
        } catch (Throwable e) {
            e.printStackTrace();
            return result;
        }

        // Errors are never shown here. A result is returned only for the rekey-less 100/8 case,
        // for code 30, or for talnolor error 895; 9360 and code 40 (unless 895) give null.
        if (result1.getDirectRequestTalnolorError() != 9360 &&
                (result1.getDirectRequestErrorCode() != 40 ||
                        result1.getDirectRequestTalnolorError() == 895)) {
            if (result1.getDirectRequestErrorCode() == 100 &&
                    result1.getDirectRequestTalnolorError() == 8 &&
                    sr.getRekey() == null) {
                result = result1;
            } else if (result1.getDirectRequestErrorCode() == 30 ||
                    result1.getDirectRequestTalnolorError() == 895) {
                result = result1;
            }
        }

        return result;
    }


    /**
     * Builds the URL parameters for scrolling a result list: the station name, sequence number and
     * optional load text identify the position, and SCROLL is 1 forward and 2 backward. The
     * general numbered keys and, for SOT searches, the SOT flag follow.
     */
    private static void addScrollParams(TalnolorContext context,
                                        UrlBuilder url,
                                        String stationName,
                                        int seq,
                                        String loadText,
                                        boolean forward,
                                        boolean sot) {
        url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_SNAM"), stationName);

        url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_SSEQ"), "" + seq);

        // The load text is sent only when it is non-null and its key is configured.
        if (loadText != null &&
                context.getMainContext().hasKey("URL_TALNOLOR_KEY_LOAD")) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_LOAD"), loadText);
        }

        url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_SCROLL"),
                "" + (forward ? 1 : 2));

        int i = 0;

        while (context.getMainContext().hasKey("URL_TALNOLOR_KEY_" + i)) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_" + i),
                    context.getMainContext().getString("URL_TALNOLOR_VAL_" + i));
            i++;
        }

        if (sot) {
            url.addParam(context.getMainContext().getString("URL_TALNOLOR_KEY_SOT"),
                    context.getMainContext().getString("URL_TALNOLOR_VAL_SOT"));
        }
    }

    public static DirectRequestResult fetchNextPage(TalnolorContext context,
                                                    RequestContext rc,
                                                    ConnectionResult rcursor,
                                                    String urlString,
                                                    int seq,
                                                    String loadText,
                                                    boolean forward,
                                                    TalnolorFragment screen,
                                                    boolean sot) {
        // HCI paging continues from the cursor's stored scroll context; the other protocol uses
        // the station name, sequence number and load text instead.
        if (context.getMainContext().isHciEnabled())
            return fetchHciNextPage(context, rc, rcursor, forward, screen, sot);
        else
            return fetchTalnolorNextPage(context, rc, urlString, seq, loadText, forward, screen, sot);
    }

    /**
     * Fetches the next or previous HCI page and merges it into the cursor's existing result, then
     * returns that same result object. Cursors that are not a TripResultList return null, and so
     * does a request cancelled before the fetch.
     */
    private static DirectRequestResult fetchHciNextPage(TalnolorContext context,
                                                        RequestContext rc,
                                                        ConnectionResult rcursor,
                                                        boolean forward,
                                                        TalnolorFragment screen,
                                                        boolean sot) {
        TripResultList tr;
        DirectRequestResult result1 = null;

        if (rcursor instanceof TripResultList) {
            tr = (TripResultList) rcursor;
        } else {
            return null;
        }


        NavigateAction nav = new NavigateAction(context, screen, null, 9);

        TripSearchRequestBuilder builder = new TripSearchRequestBuilder(context);
        UrlBuilder url = new UrlBuilder(context.getMainContext().getString("URL_HCI_SERVER"),
                context.getMainContext().getString("URL_HCI_DOCUMENT"));
        // The query repeats the original search at the cursor's request time, together with the
        // scroll context for the chosen direction.
        String query = builder.buildTripSearchWithContext(tr.getSearchRequest(), rcursor.getRequestTime(), tr.getScrollContext(forward));
        byte[] b;

        if (!rc.isCancelled()) {
            try {
                b = rc.fetch(UrlBuilder.localizeUrl(context, url.buildUrl()) + "?" + query);
            } catch (TalnolorError error) {
                if (!rc.isCancelled()) {
                    context.getTalnolorApp().showDialog(error.createErrorDialog(context, nav, 0));
                }

                return null;
            }

            if (b != null) {
                // The reply is parsed without a catch and without checking any error code, unlike
                // the first-page request.
                HCIResult result = builder.parseResult(b);

                // Only the first service result of the new page is merged: appended when scrolling
                // forward, inserted at position 0 when scrolling backward.
                if (forward) {
                    ((HCIResult) tr.getResult()).getSvcResL().add(result.getSvcResL().get(0));
                } else {
                    ((HCIResult) tr.getResult()).getSvcResL().add(0, result.getSvcResL().get(0));
                }
            }

            // A null reply leaves the result unchanged, and it is still returned.
            result1 = tr.getResult();
        }

        return result1;
    }

    private static DirectRequestResult fetchTalnolorNextPage(TalnolorContext context,
                                                          RequestContext rc,
                                                          String urlString,
                                                          int seq,
                                                          String loadText,
                                                          boolean forward,
                                                          TalnolorFragment screen,
                                                          boolean sot) {
        // Scrolling always navigates back to the screen without a source, using mode 9.
        NavigateAction nav = new NavigateAction(context, screen, null, 9);

        UrlBuilder url = new UrlBuilder(context.getMainContext().getString("URL_TALNOLOR_SERVER"),
                context.getMainContext().getString("URL_TALNOLOR_DOCUMENT"));
        url.addDeviceInfo(context);
        addScrollParams(context, url, urlString, seq, loadText, forward, sot);

        byte[] b;
        ConnectionTask dialog;

        try {
            b = rc.fetch(UrlBuilder.localizeUrl(context, url.buildUrl()));
        } catch (TalnolorError error) {
            if (!rc.isCancelled()) {
                context.getTalnolorApp().showDialog(error.createErrorDialog(context, nav, 0));
            }

            return null;
        }

        ByteReader result1;

        try {
            result1 = new ByteReader(b);
        } catch (Throwable e) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("SYNC_INVALID"),
                    nav,
                    0);

            context.getTalnolorApp().showDialog(dialog);

            return null;
        }

        // Stricter than the first-page checks: code 40 fails even with talnolor 895, and 109/10
        // gets the generic dialog rather than the session error. Only code 30 is returned.
        if (result1.getDirectRequestTalnolorError() == 9360) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("TALNOLOR_SERVER_ERROR_8") + " (" +
                            result1.getDirectRequestErrorCode() + " " +
                            result1.getDirectRequestTalnolorError() + ")",
                    nav, 0);
            context.getTalnolorApp().showDialog(dialog);
            result1 = null;
        } else if (result1.getDirectRequestErrorCode() == 40 ||
                (result1.getDirectRequestErrorCode() == 101 &&
                        result1.getDirectRequestTalnolorError() == 890)) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("TALNOLOR_SERVER_ERROR_1") + " (" +
                            result1.getDirectRequestErrorCode() + " " +
                            result1.getDirectRequestTalnolorError() + ")",
                    nav, 0);
            context.getTalnolorApp().showDialog(dialog);
            result1 = null;
        } else if (result1.getDirectRequestErrorCode() != 30) {
            dialog = new ConnectionTask(context,
                    MessageStrings.getText("CAP_ERROR"),
                    MessageStrings.getText("TALNOLOR_SERVER_ERROR") + " (" +
                            result1.getDirectRequestErrorCode() + " " +
                            result1.getDirectRequestTalnolorError() + ")",
                    nav, 0);
            context.getTalnolorApp().showDialog(dialog);
            result1 = null;
        }

        return result1;
    }


    /**
     * Shows results without going online. If offline data is available and the offline plan can
     * serve the request, the list uses a ConnectionContext and a new request is stored in the
     * history. Otherwise it uses ChannelData, whose failure shows its exception message, and the
     * request is always stored. The completed list then opens as an overview, a board or a train
     * search, by type.
     */
    static void showConnectionResult(TalnolorContext context,
                                     SearchRequest sr,
                                     TalnolorFragment confirm,
                                     String source) {
        ChannelData cd;
        ConnectionList cl;

        if (context.getMainContext().isOfflineAvailable() && PlanManager.canUseOfflinePlan(context, sr)) {
            ConnectionContext con = new ConnectionContext(sr);

            //if this is a completely new request it should be added to the history
            if (sr.getStorageKey() == null) {
                FavoritesListScreen.storeConnection(context, sr);
                context.getTalnolorApp().broadcast((TalnolorFragment) null);
            }

            cl = new ConnectionList(sr, null, null, con);
        } else {
            try {
                cd = new ChannelData(context, sr);
            } catch (Throwable e) {
                ConnectionTask dialog = new ConnectionTask(context,
                        MessageStrings.getText("CAP_ERROR"),
                        e.getMessage(),
                        new NavigateAction(context, confirm, null, 9),
                        0);
                context.getTalnolorApp().showDialog(dialog);
                return;
            }

            // This branch stores the request even when it already has a storage key, unlike the
            // offline-plan branch above.
            FavoritesListScreen.storeConnection(context, sr);
            cl = new ConnectionList(sr, null, cd, null);
        }


        // Marked completed before any screen is built, since no further page will be fetched for
        // it.
        cl.setCompleted(true);

        if (sr.getType() == 0) {
            ConnectionOverview co = new ConnectionOverview(context, cl, confirm);
            cl.setEarliestTime(sr.getTime());
            co.onTimeChanged(sr.getTime());
            // Each type sets the list's earliest time to the request time; types other than 0, 1
            // and 2 open nothing.
            context.getTalnolorApp().openPage(co, confirm, source, 7, false);
        } else if (sr.getType() == 1) {
            ArrivalDepartureScreen co = new ArrivalDepartureScreen(context, cl, confirm);
            cl.setEarliestTime(sr.getTime());
            co.scrollToTime(sr.getTime());
            context.getTalnolorApp().openPage(co, confirm, source, 7, false);
        } else if (sr.getType() == 2) {
            TrainSearchPage ts = new TrainSearchPage(context, cl, confirm);
            cl.setEarliestTime(sr.getTime());
            ts.populateList();
            context.getTalnolorApp().openPage(ts, confirm, source, 7, false);
        }
    }

    /**
     * Generelle Methode, um eine Verbindung zu berechnen und anzuzeigen.
     *
     * @param sr     Suchanfrage mit den notwendigen Details
     * @param screen Ausgangsframe, z.B. von wo aus verbindung aufgerufen wurde
     */
    public static void showConnection(final TalnolorContext context,
                                      SearchRequest sr,
                                      TalnolorFragment screen) {
        // Starts without a prompt host and uses the current stack name as the source.
        showConnectionFrom(context, sr, screen, null, context.getTalnolorApp().getCurrentStackName());
    }

    /**
     * @param currentRequestTemplate das momentane Eingabefenster oder ein anderes Fenster als Ausgangsfenster
     * @param source                 ID des Aufrufers
     */
    public static void showConnectionFrom(final TalnolorContext context,
                                          SearchRequest sr,
                                          TalnolorFragment screen,
                                          OfflineButton currentRequestTemplate,
                                          String source) {
        ConnectionList cl;
        // date defaults to now; it picks the channel data checked below and is compared by day
        // with today.
        TimeOfDay date = sr.getTime();

        if (date == null) {
            date = new TimeOfDay();
        }

        if (sr.isSot()) {
            sr.setSot(true);
        }

        // Locations are prefetched before any decision, so this happens even when the method ends
        // without opening anything.
        DataLoader.prefetchLocations(context, sr.getDeparture(), sr.getDestination());

        // Continues only if offline data is unavailable, or offline use is forced while not in
        // offline mode, or the ConnectionChecker disallows the request; the checker is built only
        // when the first two tests fail. Otherwise this method does nothing more.
        if (!context.getMainContext().isOfflineAvailable() ||
                !Capabilities.isOfflineMode(context) && AppConfig.isForcedOffline(context) ||
                !new ConnectionChecker(context, sr, screen, currentRequestTemplate, source).isAllowed()) {
            // Takes the online path when one of three cases holds. First, since the first two
            // terms only hold with offline support, the first case is: not in offline mode,
            // offline forced, offline supported, and the request not yet offline. Second, no
            // usable offline plan together with offline mode or no channel data for the date.
            // Third, state 1. Otherwise the user is offered to go online, with the offline display
            // as fallback.
            if (!Capabilities.isOfflineMode(context) &&
                    (!Capabilities.supportsOffline(context) || AppConfig.isForcedOffline(context)) &&
                    Capabilities.supportsOffline(context) && !sr.isOffline() ||
                    (Capabilities.isOfflineMode(context) || !DataLoader.hasChannelData(context, sr, date)) &&
                            !PlanManager.canUseOfflinePlan(context, sr) ||
                    sr.getState() == 1) {
                // In offline mode, with no offline plan and a state other than 1, the user only
                // gets the no-connections hint.
                if (Capabilities.isOfflineMode(context) && context.getMainContext().isOfflineAvailable() &&
                        !PlanManager.canUseOfflinePlan(context, sr) && sr.getState() != 1) {
                    ConnectionTask dialog =
                            new ConnectionTask(context, MessageStrings.getText("CAP_HINT"),
                                    MessageStrings.getText("CORE_NO_CONNECTIONS"),
                                    new NavigateAction(context, screen, null, source, 9),
                                    0);
                    context.getTalnolorApp().showDialog(dialog);
                } else {
                    if (!DataLoader.hasChannelData(context, sr, date)) {
                        TimeOfDay now = new TimeOfDay();
                        // If the requested day is later than today, today has channel data and
                        // routing is enabled, the search starts with paging mode 2 instead of the
                        // usual 1.
                        if (now.getDate() < date.getDate() &&
                                DataLoader.hasChannelData(context, sr, now) &&
                                context.getMainContext().isRoutingEnabled()) {
                            Vector v = new Vector();
                            v.addElement(sr);
                            new ConnectionRequest(context, source, currentRequestTemplate, v, screen, 20, 2);
                            return;
                        }
                    }

                    // Without routing the search cannot go online, so only the ERROR_1 hint is
                    // shown.
                    if (context.getMainContext().isRoutingEnabled()) {
                        new ConnectionRequest(context, source, currentRequestTemplate, sr, screen, 20);
                    } else {
                        ConnectionTask dialog =
                                new ConnectionTask(context, MessageStrings.getText("CAP_HINT"),
                                        MessageStrings.getText("TALNOLOR_SERVER_ERROR_1"),
                                        new NavigateAction(context, screen, null, source, 9),
                                        0);
                        context.getTalnolorApp().showDialog(dialog);
                    }
                }
            } else {
                sr.setOffline(true);

                if (!Capabilities.isOfflineMode(context) && Capabilities.supportsOffline(context) &&
                        !AppConfig.isForcedOffline(context) && !sr.isOffline()) {
                    context.getTalnolorApp().showToast(MessageStrings.getText("TOAST_FORCE_OFFLINE"), true);
                }

                // Picks a prompt host in the same way as initRequest, but the borrowed lists are
                // marked completed. The prompt runs a ConnectionRequestFallback rather than a
                // ConnectionRequest.
                OfflineButton r;

                if (currentRequestTemplate == null) {
                    if (sr.getType() == 1) {
                        cl = new ConnectionList(sr, null, null, null);
                        cl.setCompleted(true);

                        ArrivalDepartureScreen ds = new ArrivalDepartureScreen(context, cl, screen);
                        ds.scrollToTime(new TimeOfDay());
                        r = ds.getOfflineButton();
                    } else if (sr.getType() == 0) {
                        cl = new ConnectionList(sr, null, null, null);
                        cl.setCompleted(true);

                        ConnectionOverview co = new ConnectionOverview(context, cl, screen);
                        co.onTimeChanged(new TimeOfDay());
                        r = co.getOfflineButton();
                    } else if (sr.getType() == 2) {
                        cl = new ConnectionList(sr, null, null, null);
                        cl.setCompleted(true);

                        r = new TrainSearchPage(context, cl, screen).getInfoBox();
                    } else {
                        r = currentRequestTemplate;
                    }
                } else {
                    r = currentRequestTemplate;
                }

                if (r != null) {
                    r.showPrompt(MessageStrings.getText("CP2W_ASK_INET"),
                            new ConnectionRequestFallback(context, sr, screen, source),
                            screen, true, source);
                } else {
                    QuestionDialog dialog =
                            new QuestionDialog(context, MessageStrings.getText("CP2W_ASK_INET"),
                                    new ConnectionRequestFallback(context, sr, screen, source),
                                    new NavigateAction(context, screen, screen, source, 9),
                                    0);

                    context.getTalnolorApp().showDialog(dialog);
                }
            }
        }
    }

    /**
     * method to start concurrent connection requests
     */
    public static void startMultiRequest(TalnolorContext context,
                                         String source,
                                         Vector v,
                                         TalnolorFragment conf,
                                         boolean forward) {

        // Neither type is 20, so run skips every direct search. For a vector with more than one
        // request, run also skips validation and opens the sync screen; for such a vector
        // initRequest asks through a QuestionDialog, since no host is passed.
        if (forward) {
            new ConnectionRequest(context, source, v, conf, -10, 2);
        } else {
            new ConnectionRequest(context, source, v, conf, -20, 1);
        }
    }

    /**
     * Turns a SEP1-separated trip string into a search request with the dummy departure and
     * arrival. Only parts starting with "TF$", "T$" or "W$" are kept and joined again with SEP1.
     * The time comes from the first kept part, and stays null if none is found. The dummy
     * departure is what run checks before storing history and before its routing branch looks up
     * real stations.
     */
    public static SearchRequest parseConnection(String conns) {
        final char SEP1 = '\u00A7';

        String c = conns;

        String[] tt = BoardFormat.split(c, Character.toString(SEP1));

        TimeOfDay date = null;
        String t = "";

        Location departure = new Location("-DummyStart-");

        Location arrival = new Location("-DummyEnd-");

        for (int i = 0; i < tt.length; i++) {
            if (tt[i].startsWith("TF$") ||
                    tt[i].startsWith("T$") ||
                    tt[i].startsWith("W$")) {
                if (date == null) {
                    date = new TimeOfDay();
                    String[] vv = BoardFormat.split(tt[i], "$");
                    // The fourth "$"-field is read by position: characters 0-3 are the year, 4-5
                    // the month, 6-7 the day, 8-9 the hour and 10-11 the minute. One is subtracted
                    // from the month because Calendar months count from 0.
                    String res = vv[3];
                    int year = Integer.parseInt(res.substring(0, 4));
                    int month = Integer.parseInt(res.substring(4, 6)) - 1;
                    int day = Integer.parseInt(res.substring(6, 8));
                    int h = Integer.parseInt(res.substring(8, 10));
                    int min = Integer.parseInt(res.substring(10, 12));
                    date.set(Calendar.YEAR, year);
                    date.set(Calendar.MONTH, month);
                    date.set(Calendar.DAY_OF_MONTH, day);
                    date.set(Calendar.HOUR_OF_DAY, h);
                    date.set(Calendar.MINUTE, min);
                }
                t += tt[i] + Character.toString(SEP1);
            }
        }

        if (t.length() > 0) {
            // Drops the trailing SEP1, so the parts "T$a" and "W$b" give "T$a", SEP1, "W$b" with
            // no separator at the end.
            t = t.substring(0, t.length() - 1);
        }

        SearchRequest sr = new SearchRequest(departure, arrival, date);
        sr.setOffline(false);
        // The kept parts are passed as the selected trips together with true, and the request is
        // marked as not offline.
        sr.setSelectedTrips(t, true);
        return sr;
    }

}
