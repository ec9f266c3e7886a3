/*
 * Shows the result list of a connection search as rows and reacts to the user's commands on them.
 * rebuildItems turns the ConnectionList held in searchResult into JourneyStop rows and tags each
 * row, so that selectConnection, restoreGroupSelection and onCommand can find connection rows,
 * group titles and buttons again by tag. Network work runs in two steps: a command stores the kind
 * of work in requestMode and a dialog, button or map task in pendingTask, and run() later switches
 * on requestMode, reads the monitor of pendingTask, writes new results into searchResult and
 * rebuilds the rows. While the screen is resumed, a one-shot Timer is rescheduled to each next
 * full minute so that departure times are checked against the clock again.
 */
package de.talnolor.main;

import de.talnolor.android.livemap.MapScreen;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.ShortcutScreen;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.Screen;
import de.talnolor.framework.RequestState;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Dieser Bildschirm enthält die Übersicht einer Abfrage. 
 */

public class ConnectionOverview
    extends de.talnolor.framework.StartScreen
    implements de.talnolor.framework.MenuHandler, CalendarExportListener, BoardListener, ActionListener, ToggleListener, Runnable {
    /**
     * Request kinds that run() switches on. Each is a final int initialised with a constant, so it
     * is a compile-time constant and may stand as a case label in run(). requestMode starts at the
     * int default 0, equal to modeIdle, which no case handles, so run() does nothing before a
     * command has chosen a mode.
     */
    private final int modeIdle = 0;
    private final int modeFirst = 1;
    private final int modeSecond = 2;
    private final int modeThird = 3;
    private final int modeFourth = 4;
    private final int modeFifth = 5;
    private final int modeSixth = 6;
    private final int modeSeventh = 7;
    /**
     * Written right before a prompt or task is started (onCommand, startRealtimeRequest,
     * startDetailRequest, loadEarlierFrom, loadLaterFrom, rebuildItems, onResumeContent,
     * onRefreshContent) and read only by the switch in run(). A second command issued before run()
     * executes overwrites the first, so run() performs only the latest kind of work.
     */
    private int requestMode;
    /**
     * The dialog, offline button or map update task belonging to the current requestMode. Every
     * case in run() reads pendingTask.getMonitor(), so this must be assigned before run()
     * executes; the offline button paths create a fresh OfflineButton for each prompt rather than
     * reusing offlineButtonCommand.
     */
    private BaseListener pendingTask;
    /**
     * Start time for new requests. startRealtimeRequest overwrites it with its argument, which is
     * null from the realtime menu command; updateEarliestTime fills it from the displayed
     * connections whenever it is null; run() passes it to requestConnections and stores it in
     * searchResult.
     */
    private TimeOfDay earliestTime = null;
    /**
     * The connection a realtime or SOT request was started for. loadConnectionRoute searches the
     * new result for a connection with the same id to reopen its details, and the modeFifth branch
     * of run() builds its connection key and correspondence check from it.
     */
    private Connection anchorMeta = null;
    /**
     * Handed in by startRealtimeRequest and passed on to ConnectionDetails.loadAllStops. The
     * realtime menu command passes this field's own value back in, so that path leaves it
     * unchanged.
     */
    private boolean[] loadingFlags;
    /**
     * Details screen that started the current request, or the one loadConnectionRoute creates for
     * the anchored connection. When non-null it is passed to requestConnections instead of this
     * overview, and onAction(2) navigates to it.
     */
    private ConnectionDetails detailsScreen;

    /**
     * Beinhaltet die aktuell geladenen Verbindungen
     */
    ConnectionList searchResult;
    /**
     * Header row array with a single entry, filled in the constructor and handed to setHeader.
     */
    private JourneyStop[] groupItems;
    /**
     * One flag per consecutive REQTYPEn config key, indexed by that n, which is also the number
     * after the underscore in a group title tag. rebuildItems builds connection rows only for
     * groups whose flag is set; onCommand flips the flag of a chosen group title, and the realtime
     * branch of run() reloads every group whose flag is set.
     */
    boolean[] groupExpanded;
    /**
     * Zeigt die Bargraph-Ansicht an
     */
    static boolean bargraphVisible = false;
    /**
     * Offline Button
     */
    private de.talnolor.framework.OfflineButton offlineButtonCommand = null;
    /**
     * Icon cell of the title row. rebuildItems recreates it whenever it builds a title row, and
     * its icon is set from FavoritesListScreen.isConnectionFavorite at rebuild, resume, the
     * favorite command and broadcasts from other fragments; the refreshes in rebuildItems,
     * onResumeContent and onMessage skip it while it is still null.
     */
    private JourneyStop favoriteButton = null;
    /**
     * Set to true only in loadConnectionRoute, when the old list was an offline result and the
     * anchored connection is missing from the new online result. Being private and only ever
     * assigned true, it stays true for the life of the screen and from then on makes rebuildItems
     * add the sync update button and the offline creation date row.
     */
    private boolean offlineAvailable = false;

    // --- Spaltenbeschreibungen
    final static String layoutSpecsA[] = {
        "BR00:00", " L" + BoardFormat.formatDelayTime( -1, -1, true, false), "BR00:00",
        " L" +
        BoardFormat.formatDelayTime( -1, -1, true, false), "BR00x", "BR100:00", "  "};

    final static String legendSpecs[] = {" L", " R99 " + de.talnolor.framework.MessageStrings.get( "OV_MIN")};
    /**
     * Seven header texts, one per entry of layoutSpecsB; addConnectionItems shows them as a column
     * header row above the first connection unless the simple description line is configured. The
     * empty strings leave their columns untitled.
     */
    private String columnHeaders[] = {de.talnolor.framework.MessageStrings.get( "OV_HEAD_AB"), "", de.talnolor.framework.MessageStrings.get( "OV_HEAD_AN"), ""
        , de.talnolor.framework.MessageStrings.get( "OV_HEAD_UM"), de.talnolor.framework.MessageStrings.get( "OV_HEAD_DAUER"), ""};
    /**
     * Layout of the column header row. It has the same seven entries as layoutSpecsA and differs
     * only in starting the two time specs with BL instead of BR.
     */
    private String layoutSpecsB[] = {
        "BL00:00", " L" + BoardFormat.formatDelayTime( -1, -1, true, false), "BL00:00",
        " L" +
        BoardFormat.formatDelayTime( -1, -1, true, false), "BR00x", "BR100:00", "  "};
    /**
     * Kuerzel fuer einzeiliger Anzeige
     */
    private String[] shortHeaders = {de.talnolor.framework.MessageStrings.get( "OV_SHORT"), ""};
    /**
     * One alignment code per entry of shortHeaders, used for the header row built in the
     * constructor.
     */
    private String[] alignCodes = {"BL", "BR"};
    /**
     * Current time as of the latest rebuildItems or checkTimeOverdue call; checkTimeOverdue
     * compares departures against it in whole minutes.
     */
    TimeOfDay minTime;
    private Hashtable generalCache = null;
    /**
     * Beinhaltet den allgemeinen SearchRequest
     */
    private SearchRequest searchRequestField = null;
    /**
     * Direction of the last local paging through offline data: 1 after loading later connections,
     * 0 after loading earlier ones. updateEarliestTime uses it to take its time window from the
     * last ten or the first eleven connections.
     */
    private int pageDirection = 0;

    /**
     * cmdWap, cmdRuns and cmdShare are also attached as commands to each connection row by
     * addConnectionItems; cmdWap only to rows whose connection is orderable for the request.
     */
    private de.talnolor.framework.MenuEntry cmdWap =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("CMD_WAP"), de.talnolor.framework.MenuEntry.ITEM, 5);
    private de.talnolor.framework.MenuEntry cmdRuns =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("CMD_RUNS"), de.talnolor.framework.MenuEntry.ITEM, 9);
    /**
     * Added in the constructor only when realtime is not hidden and a realtime server or SOT is
     * configured; rebuildItems removes it again, together with cmdWap, cmdRuns and cmdShare, when
     * a list without REQTYPE groups is empty.
     */
    public de.talnolor.framework.MenuEntry cmdEchtinf =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("CMD_ECHTINF"), de.talnolor.framework.MenuEntry.TYPE_SCREEN, 4);
    private de.talnolor.framework.MenuEntry cmdTicker =
        new de.talnolor.framework.MenuEntry("Ticker", de.talnolor.framework.MenuEntry.TYPE_SCREEN, 10);
    private de.talnolor.framework.MenuEntry cmdShare =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("SHARE"), de.talnolor.framework.MenuEntry.ITEM, 6);
    private de.talnolor.framework.MenuEntry cmdBackcon =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("CMD_CR_BACKCON"), de.talnolor.framework.MenuEntry.TYPE_SCREEN, 9);
    /**
     * Never added to the menu; rebuildItems hands it to the title row's ChoiceRowView, and only
     * for requests without a period, so a periodic search offers no favorite toggle.
     */
    private de.talnolor.framework.MenuEntry cmdFavorite =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("CMD_FAVORITE"), de.talnolor.framework.MenuEntry.TYPE_SCREEN, 10);
    private de.talnolor.framework.MenuEntry cmdShortcut =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("CMD_SHORTCUT"), de.talnolor.framework.MenuEntry.TYPE_SCREEN, 11);
    /**
     * When OVERVIEW_SWITCH_BARGRAPH is 1, exactly one of cmdBargraph and cmdTrainname is in the
     * menu: the constructor adds the one that switches away from the current bargraphVisible
     * value, and each, when chosen, removes itself and adds the other.
     */
    private de.talnolor.framework.MenuEntry cmdBargraph =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("CMD_BARGRAPH"), de.talnolor.framework.MenuEntry.TYPE_SCREEN, 10);
    private de.talnolor.framework.MenuEntry cmdTrainname =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("CMD_TRAINNAME"), de.talnolor.framework.MenuEntry.TYPE_SCREEN, 10);
    /**
     * cmdEarlier and cmdLater are never added to the menu. onCommand compares only their text, so
     * these entries, and copies built with the same text but a request type as data, reach the
     * same paging branch.
     */
    private de.talnolor.framework.MenuEntry cmdEarlier =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("ealierCommand"), de.talnolor.framework.MenuEntry.TYPE_SCREEN, 10);
    private de.talnolor.framework.MenuEntry cmdLater =
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("laterCommand"), de.talnolor.framework.MenuEntry.TYPE_SCREEN, 10);

    /**
     * Erzeugt eine Anfrage-Übersicht
     * @param talnolorContext
     * @param searchResultParam Die Anfrage-Liste
     * @param parentContextParam Von wo aus wurde die Liste aufgerufen
     */
    public ConnectionOverview(de.talnolor.framework.TalnolorContext talnolorContext
                              , ConnectionList searchResultParam
                              , de.talnolor.framework.TalnolorFragment parentContextParam) {
        super(talnolorContext);

        // Icons are attached to the shared entry objects before addMenuItem registers them below.
        de.talnolor.framework.AppConfig.setIcon(cmdBackcon, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_options", "RETURN"));
        de.talnolor.framework.AppConfig.setIcon(cmdEchtinf, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_action_refresh"));
        de.talnolor.framework.AppConfig.setIcon(cmdShortcut, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_options", "SHORTPLANNER"));

        // parentContext is the screen the back command, onAction(1) and the SOT re-request return
        // to; searchRequestField keeps the request for onToggle.
        parentContext = parentContextParam;
        searchResult = searchResultParam;
        searchRequestField = searchResultParam.getRequest();

        // Zurückbutton
        addMenuItem(selectCommand);
        addMenuItem(backCommand);
        
        // Return trip and shortcut planner are offered only for requests without a period; the
        // same condition in rebuildItems decides whether the title row carries the favorite
        // button.
        if (searchResult.getRequest().getPeriod() == null) {
            addMenuItem(cmdBackcon);
            // Kurzfahrplaner nur, wenn nicht per Konfiguration abgeschaltet
            if (!"1".equals(talnolorContext.getConfig()
                            .get("DISABLE_SHORTCUTS"))) {
                addMenuItem(cmdShortcut);
            }
        }
        // Realtime is offered only when not hidden by Capabilities and either a realtime server or
        // SOT is configured.
        if (!Capabilities.isRealtimeHidden(talnolorContext) && 
            (talnolorContext.getConfig().hasRealtimeServer()
             || talnolorContext.getConfig().isSotEnabled())) {
            addMenuItem(cmdEchtinf);
        }
        // Ticket ordering is offered only with a configured ticket server and never for SOT
        // requests.
        if (talnolorContext.getConfig().hasTicketServer()
            && !searchResult.getRequest().isSot()) {
            addMenuItem(cmdWap);
        }
        addMenuItem(cmdRuns);
        // The share entry depends on the microedition.pim.version system property, which Java ME
        // runtimes set when the optional PIM API is present; without it the entry never enters the
        // menu.
        if (System.getProperty("microedition.pim.version") != null) {
            addMenuItem(cmdShare);
        }
        // This config key can only switch the static flag on. Because bargraphVisible is static, a
        // value set by any earlier overview, constructor or bargraph command carries over into
        // this one.
        if ("1".equals(talnolorContext.getConfig().get("OVERVIEW_INITIAL_SHOW_BARGRAPH"))) {
            bargraphVisible = true;
        }
        //test, ob über den Einstellungen-Dialog Bargraph und Tabelle umgeschalten werden darf
        if ("1".equals(talnolorContext.getConfig().get("OVERVIEW_SWITCH_BARGRAPH"))) {
            // The stored preference overrides the current flag only when switching is allowed: 1
            // forces the bar graph on, 0 forces it off, and a missing or other value keeps the
            // flag. The bargraph commands in onCommand write this same key.
            PrefStore prefs = PrefStore.open(talnolorContext, "overviewsettings");
            if ("1".equals(prefs.get("bargraph"))) {
                bargraphVisible = true;
            } else if ("0".equals(prefs.get("bargraph"))) {
                bargraphVisible = false;
            }
            
            // The entry added is the one that switches away from the current view, so with the bar
            // graph shown the user is offered the train name view.
            if (bargraphVisible) {
                addMenuItem(cmdTrainname);
            } else {
                addMenuItem(cmdBargraph);
            }    
        }
        
        setMenuHandler(this);

        menuVisible = false;
        backVisible = false;

        // Doppelzeiliger Header
        groupItems = new JourneyStop[1];
        de.talnolor.framework.ImageButtonDef[] dps = new de.talnolor.framework.ImageButtonDef[] {
            TalnolorApp.currentInstance
        };
        // The header row uses shortHeaders with alignCodes; shortHeaders[1] is cleared right after
        // construction and again at the start of every rebuildItems.
        groupItems[0] = new JourneyStop(talnolorContext, dps, shortHeaders, alignCodes);
        groupItems[0].setBackgroundColor(de.talnolor.framework.Setup.HEADER_COLOR);
        shortHeaders[1] = "";
        setHeader(groupItems);

        // Row shown by the base list when no items are set.
        setEmptyItem(new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "OV_NOFOUND")));

        // Anzahl der konfigurierten Anfragetypen ermitteln, der erste ist aufgeklappt
        int countReqTypes;
        // Counts REQTYPE0, REQTYPE1 and so on until the first missing key; with REQTYPE0, REQTYPE1
        // and REQTYPE3 configured the count is 2 and REQTYPE3 is ignored. rebuildItems and run()
        // loop over the same consecutive keys, so their indexes stay within groupExpanded as long
        // as the config does not change.
        for (countReqTypes = 0; talnolorContext.getConfig().has("REQTYPE"+countReqTypes); countReqTypes++);
        groupExpanded = new boolean[countReqTypes];
        // Only the first group starts expanded; the others load on first opening through the
        // toggle command.
        if (countReqTypes > 0)
            groupExpanded[0] = true;
    }
    
    /**
     * Shows the given connections, e.g. those of a stored result.
     */
    public void setConnections(Vector connections) {
        // Replaces the list content and rebuilds at once; rebuildItems reuses the current
        // selection index rather than resetting it.
        searchResult.setConnections(connections);
        rebuildItems();
    }

    public void onTimeChanged(TimeOfDay newTime) {
        // Rows must be rebuilt first because selectConnection walks the current items. indexOf
        // gives the connection position for newTime; a negative result runs no skip step, so the
        // first connection row is selected.
        rebuildItems();
        selectConnection(searchResult.indexOf(newTime));
    }

    private void selectConnection(int conIdx){
        // First skips leading rows whose tag is set but not con, stopping at the first connection
        // row or at a row without tag. Then, for each further connection, it steps one row and
        // skips to the next con row. Example: rows title, separator, date, header, con, con, date,
        // con with conIdx 2: the first loop stops at 4, step one gives 5, step two moves to 6 and
        // skips the date to 7.
        int pos = 0;
        while (pos < getItemCount() && getItem(pos).getTag() != null && !getItem(pos)
                .getTag()
                .equals("con")) {
            pos++;
        }
        
        for (int j = 0; j < conIdx; j++) {
            pos++;
            while (pos < getItemCount() && !getItem(pos).getTag()
                .equals("con")) {
                pos++;
            }
        }
        
        // If fewer connection rows exist than conIdx, pos ends at getItemCount(), past the last
        // row.
        setSelectedIndex(pos);
    }
    
    /**
     * Rebuilds every row from searchResult in a fixed order: title with separator, then either the
     * outside-period notice alone or SOT status, legend, footpath, offline button, connections
     * grouped by request type or as a single list with before and after rows, sync and save
     * buttons, empty message and hints. Being synchronized, two threads cannot interleave building
     * rows and calling setItems on the same screen. The previous selection index is kept, and on
     * tablets a map update starts at the end.
     */
    final synchronized void rebuildItems() {
        int curSel = getSelectedIndex();       // Aktuelle Zeile ermitteln
        Vector v = new Vector();        // Zeilenvektor
        // minTime is refreshed so that the rows built below are compared with the time of this
        // rebuild.
        minTime = new TimeOfDay();        // Jetzt-Zeit setzen
        shortHeaders[1] = "";
        StringBuffer sb = new StringBuffer();
        SearchRequest sr = searchResult.getRequest();
        // Titelzeile nur, wenn Start und Ziel gesetzt sind
        if (!sr.getStart().isEmpty() && !sr.getDestination().isEmpty()
            && !sr.getStart().getName().equals("-DummyStart-")) {
            // Favoritenbutton
            favoriteButton = new JourneyStop(talnolorContext, "");
            // The title row is only built when start and destination are both set and the start is
            // not named -DummyStart-; when it is skipped, favoriteButton keeps whatever value it
            // had from an earlier rebuild.
            if (FavoritesListScreen.isConnectionFavorite(talnolorContext, searchResult.getRequest())) {
                favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
            }
            else {      
                favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
            }
            
            // For a periodic search the departure cell shows the period text instead of the start
            // name.
            JourneyStop source = new JourneyStop(talnolorContext,sr.getPeriod() == null ? sr.getStart().getName() : sr.getPeriod());
            source.setStyle("TA_OV_DEP");
            JourneyStop dest = new JourneyStop(talnolorContext, sr.getDestination().getName());
            dest.setStyle("TA_OV_ARR");

            // Liste mit den Infos und dem Favoritenbutton
            de.talnolor.framework.ChoiceRowView route = null;
          
            // Gleitende Fahrplansuche => Kein Favorit möglich
            if (sr.getPeriod() == null) {
                // Only this variant includes favoriteButton and cmdFavorite, so selecting the icon
                // toggles the favorite; the period variant below passes no command.
                route = new de.talnolor.framework.ChoiceRowView(talnolorContext,
                      new JourneyStop[] {source, favoriteButton}
                    , new JourneyStop[] {dest}
                    , cmdFavorite, this);    
            }
            else {
                route = new de.talnolor.framework.ChoiceRowView(talnolorContext,
                                               new JourneyStop[] {source}, new JourneyStop[] {dest}, null, this);
            }
            // Darunter noch evtl. ein Hinweis
            String hinweis = sr.getDescription(talnolorContext);
            // The description row appears only when getDescription returns non-empty text, and it
            // is attached as a child of the route row rather than as a list row of its own.
            if (hinweis.length() > 0) {
                JourneyStop hinweisview = new JourneyStop(talnolorContext, hinweis);
                hinweisview.setColumns(new String[] {" L"});
                hinweisview.setTextSize(7);
                hinweisview.setRightIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext,
                    "haf_buttons",
                    "UNKNOWN"));
                
                hinweisview.setLeftIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext,
                    "haf_buttons",
                    "UNKNOWN"));
                route.setChildren(new JourneyStop[] {
                    hinweisview});
            }

            // Every informational row is tagged no select: selectConnection skips rows with such
            // tags, and onCommand matches no branch for them as long as their data is not a
            // Connection.
            route.setStyle("TA_INFOBOX");
            route.setTag("no select");
            v.addElement(route);
            
            // Trennzeile mit dem Text Offline
            if (searchResult.isOffline())  { 
                // Offlinezeile
                JourneyStop jsr = new JourneyStop(talnolorContext
                                                  ,"- " + de.talnolor.framework.MessageStrings.get("OFFLINE") + " -");
                // A separator row follows the title in both branches; only its text differs,
                // showing the OFFLINE label when the list came from offline data.
                jsr.setSeparator(true); // Trennzeile
                jsr.setColumns(new String[] {" L"});
                jsr.setTag("no select");
                jsr.setStyle("TA_SEPARATOR");

                v.addElement(jsr);
            } else { // Sonst nur eine Trennzeile addieren
                JourneyStop jsr = new JourneyStop(talnolorContext, "");
                jsr.setSeparator(true); // Trennzeile
                jsr.setColumns(new String[] {" L"});
                jsr.setTag("no select");
                jsr.setStyle("TA_SEPARATOR");

                v.addElement(jsr);
            }
        }

        // Anfrage ausserhalb der Fahrplanperiode
        if (sr.isOutsidePeriod()) {
            // Outside the timetable period only the notice is shown after the title: no
            // connections, buttons or hints are built, checkTimeOverdue is not called and the
            // tablet map update at the end is skipped.
            JourneyStop js = new JourneyStop(talnolorContext,  de.talnolor.framework.MessageStrings.get( "OUTSIDE_FP_PEROID"));
            js.setStyle("TA_EMPTY");
            v.addElement(js);
            JourneyStop[] jsa = new JourneyStop[v.size()];
            v.copyInto(jsa);
            setItems(jsa, curSel);
        } else {                // Normale Verbindungsanzeige
            boolean sotAtDestination = false;
            boolean sotInTrain = false;
            // SOT-Anfrage
            if (sr.isSot()) {
                // SOT requests get a heading row; the calculation time and position rows below
                // only appear when the result carries a calculation time.
                JourneyStop js = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_HEAD"));
                js.setColumns(new String[] {" L"});
                js.setTag("no select");
                js.setStyle("TA_LIST_INFO");
                v.addElement(js);
                // Berechnungszeit
                TimeOfDay calctime = searchResult.getCalcTime();
                if (calctime != null) {
                    JourneyStop js1 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_CALCTIME")
                                                      + ": "
                                                      + de.talnolor.framework.MessageStrings.formatDate( talnolorContext, calctime) + " "
                                                      + de.talnolor.framework.MessageStrings.formatTime( calctime));
                    js1.setColumns(new String[] {" L"});
                    js1.setTag("no select");
                    js1.setStyle("TA_LIST_INFO");
                    v.addElement(js1);

                    // The position rows depend on SOT.sotMode in the result's named values:
                    // IN_TRAIN names the train with previous and next stop and sets sotInTrain,
                    // AT_CHANGE_STOP and AT_PASSED_STOP name the current stop, and AT_DESTINATION
                    // sets sotAtDestination, which addConnectionItems receives as afterEnabled to
                    // show the SOT_AFTER hint. Any other mode, or a missing table, adds no
                    // position rows.
                    Hashtable h = searchResult.getResult().getGeneralNamedValues();
                    if (h != null && h.containsKey("SOT.sotMode")) {
                        if ("IN_TRAIN".equals(h.get("SOT.sotMode"))) {
                            JourneyStop js2 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_POS"));
                            js2.setColumns(new String[] {" L"});
                            js2.setTag("no select");
                            js2.setStyle("TA_LIST_INFO");
                            v.addElement(js2);
                            JourneyStop js3 = new JourneyStop(talnolorContext
                                , de.talnolor.framework.MessageStrings.format
                                    ( "SOT_IN_TRAIN"
                                    , new String[] {
                                        BoardFormat.formatTrainName(
                                            (String) h.get("SOT.TrainName"))
                                        , (String) h.get("SOT.PreviousLoc")
                                        , (String) h.get("SOT.NextLoc")}));
                            js3.setColumns(new String[] {"BL"});
                            js3.setTag("no select");
                            js3.setStyle("TA_LIST_INFO");
                            v.addElement(js3);
                            sotInTrain = true;
                        } else if ("AT_CHANGE_STOP".equals(
                            h.get("SOT.sotMode"))) {
                            JourneyStop js2 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_POS"));
                            js2.setColumns(new String[] {" L"});
                            js2.setTag("no select");
                            js2.setStyle("TA_LIST_INFO");
                            v.addElement(js2);
                            String msg = de.talnolor.framework.MessageStrings.format
                                ( 
                                    "SOT_AT_CHANGE_STOP"
                                    , new String
                                        []{
                                        (String) h.get("SOT.CurrentLoc")});
                            // With SOT.FPLoc present the text gets a slash and that value
                            // appended, e.g. the formatted message for stop X becomes message/Y
                            // when FPLoc is Y.
                            if (h.containsKey("SOT.FPLoc")) {
                                msg += "/" + (String) h.get("SOT.FPLoc");
                            }
                            JourneyStop js3 = new JourneyStop(talnolorContext, msg);
                            js3.setColumns(new String[] {"BL"});
                            js3.setTag("no select");
                            js3.setStyle("TA_LIST_INFO");
                            v.addElement(js3);
                        } else if ("AT_PASSED_STOP".equals(
                            h.get("SOT.sotMode"))) {
                            JourneyStop js2 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_POS"));
                            js2.setColumns(new String[] {" L"});
                            js2.setTag("no select");
                            js2.setStyle("TA_LIST_INFO");
                            v.addElement(js2);
                            JourneyStop js3 = new JourneyStop(talnolorContext
                                , de.talnolor.framework.MessageStrings.format
                                    ( "SOT_AT_PASSED_STOP"
                                    , new String
                                        []{
                                        (String) h.get("SOT.CurrentLoc")
                                        , BoardFormat.formatTrainName(
                                            (String) h.get("SOT.TrainName"))}));
                            js3.setColumns(new String[] {"BL"});
                            js3.setTag("no select");
                            js3.setStyle("TA_LIST_INFO");
                            v.addElement(js3);
                        } else if ("AT_DESTINATION".equals(
                            h.get("SOT.sotMode"))) {
                            JourneyStop js2 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_POS"));
                            js2.setColumns(new String[] {" L"});
                            js2.setTag("no select");
                            js2.setStyle("TA_LIST_INFO");
                            v.addElement(js2);
                            JourneyStop js3 = new JourneyStop(talnolorContext
                                , de.talnolor.framework.MessageStrings.format
                                    ( "SOT_AT_DESTINATION", new String[] {
                                    (String) h.get("SOT.CurrentLoc")}));
                            js3.setColumns(new String[] {"BL"});
                            js3.setTag("no select");
                            js3.setStyle("TA_LIST_INFO");
                            v.addElement(js3);
                            sotAtDestination = true;
                        }
                    }
                    // This separator closes the SOT block whenever a calculation time exists, even
                    // if no position rows were added.
                    JourneyStop js4 = new JourneyStop(talnolorContext, "");
                    js4.setSeparator(true);
                    js4.setColumns(new String[] {" L"});
                    js4.setTag("no select");
                    js4.setStyle("TA_LIST_INFO");
                    v.addElement(js4);
                }
            }
            // Legende fuer 1. Verbindung des Suchergebnisses
            if (searchResult.size() > 0) {
                // Legend rows cover only the messages of the first connection; other connections'
                // messages are not listed here.
                addLegendItems(talnolorContext,searchResult.get(0), v);
            }
            // Fusswegzeile
            addFootpathItem(v);

            // Pruefen, ob Start- bzw. Zielhaltestellen der Verbindungen von der Anfrage abweichen
            Vector startStations = new Vector();
            Vector endStations = new Vector();
            // Builds per-connection start and end names for the row builder and reports whether
            // any of them differs from the request, see collectStops.
            boolean stopsChanged = collectStops(sr, startStations, endStations);
            
            // Button in der Online Oberflaeche mit einem weiteren SearchRequest auszuloesen
            if (!talnolorContext.getConfig()
                    .has("REQTYPE0")
                && searchResult.getOfflineData() == null
                && !searchResult.isOnline()
                && !searchResult.isStored()) {
                // Without REQTYPE groups, the offline button row appears only when the list has no
                // offline data and is neither online nor stored. The button object is created once
                // and reused by later rebuilds, by the group branch below and by the offline row
                // handler in onCommand.
                if (offlineButtonCommand == null) {
                    offlineButtonCommand = new de.talnolor.framework.OfflineButton(talnolorContext, null, null, "");
                }
                offlineButtonCommand.setScreen(this);
                offlineButtonCommand.setTag("no select");
                // Button hinzufuegen
                v.addElement(offlineButtonCommand);
                // The extra offline row is offered only for online-capable results that are not
                // SOT and for which channel data or an offline plan exists.
                if (!searchResult.isOffline()
                    && !sr.isSot()
                    && (DataLoader.hasChannelData(talnolorContext, sr, null)
                        || de.talnolor.framework.PlanManager.canUseOfflinePlan(talnolorContext, sr))) {
                    // Nachrichtenzeile hinzufuegen
                    JourneyStop js = new JourneyStop(talnolorContext, "");
                    
                    js.setSeparator(true); // Trennzeile
                    js.setColumns(new String[] {" L"});
                    js.setTag("no select");
                    js.setStyle("TA_LIST_INFO");
                    v.addElement(js);
                    
                    // Offlineeintrag mit Button hinzufuegen
                    js = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get("OFFLINE"));
                    js.setLeftIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "CARD"));
                    
                    // The offline tag routes a selection of this row to offlineButtonCommand.start
                    // in onCommand; the empty command array gives the row no context commands.
                    js.setTag("offline");
                    js.setSeparator(false);
                    js.setFullWidth(false);
                    js.setStyle("TA_BUTTON_TYPE2");
                    js.setCommands(new de.talnolor.framework.MenuEntry[] {});
                    js.setCentered(true);

                    v.addElement(js);
                }
            }
            
            // Korrespondenzverbindungszeile
            int corrIndex = -1;
            // The loop does not stop at a match, so corrIndex ends at the last connection with
            // correspondence id CORR_CON-0, or -1 if none has it. addConnectionItems receives it
            // as specialIndex.
            for (int i = 0; i < searchResult.size(); i++) {
                if ("CORR_CON-0".equals(
                    searchResult.get(i).getCorrespondenceId())) {
                    corrIndex = i;
                }
            }
           
            // Mehrere Anfragetypen in einer Liste
            if (talnolorContext.getConfig()
                    .has("REQTYPE0")) {
                // Jeden Anfragetyp durchgehen
                for (int i = 0; talnolorContext.getConfig()
                        .has
                            ("REQTYPE"
                             + i); i++) {
                    // Typen laden
                    String[] requestSegments = BoardFormat.split
                                ( talnolorContext.getConfig().get
                                    ("REQTYPE"
                                     + i), ":");
                    // Vollstaendige Anfragetypenbeschreibung vorhanden?
                    if (requestSegments.length >= 3) {
                        // 0 = Anfragetyp, 1 = Titel, 2 = Bildname
                        JourneyStop fav = new JourneyStop(talnolorContext
                                                          , new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_products", requestSegments[2])
                                                          , de.talnolor.framework.MessageStrings.get( requestSegments[1]));
                        
                        // Each REQTYPEn value is split at colons and needs at least three parts; a
                        // shorter entry adds no title row and no connections. The right icon shows
                        // WENIGER for an expanded group and MEHR for a collapsed one.
                        fav.setRightIcon(
                            new de.talnolor.framework.ImageButtonDef(talnolorContext
                                                                  , "haf_buttons"
                                                                  , groupExpanded[i] ? "WENIGER" : "MEHR"));
                        // Selecting the title runs toggleGroupCommand through the selectCommand
                        // branch of onCommand, which checks the tag prefix.
                        fav.setCommand(toggleGroupCommand);
                        fav.setStyle("TA_CONGROUP_TITLE");
                        // Group titles are drawn one size step larger than
                        // JourneyStop.getFontSize().
                        fav.setTextSize(1 + (int) JourneyStop.getFontSize());
                        // The tag ends in the group number, e.g. conGroupTitle_2, which onCommand
                        // parses back into an index into groupExpanded; the data holds the request
                        // type that restoreGroupSelection and the toggle handler set on the list.
                        fav.setTag("conGroupTitle_" + i);
                        fav.setData(requestSegments[0]);
            
                        v.addElement(fav);
            
                        // Gruppe expandiert?
                        if (groupExpanded[i]) {
                            // The request type is set before the group's rows are built, so the
                            // size, load and offline checks below run with this group's type
                            // selected.
                            searchResult.setRequestType(requestSegments[0]);
            
                            // Same offline button rules as in the single-type branch above,
                            // applied per expanded group.
                            if (searchResult.getOfflineData() == null &&
                                !searchResult.isOnline() &&
                                !searchResult.isStored()) {
                                if (offlineButtonCommand == null) {
                                    offlineButtonCommand = new de.talnolor.framework.OfflineButton(talnolorContext
                                        , null, null, "");
                                }
                                
                                offlineButtonCommand.setScreen(this);
                                offlineButtonCommand.setTag("no select");
                                // Add the button.
                                v.addElement(offlineButtonCommand);
            
                                if (!searchResult.isOffline() &&
                                    !sr.isSot() && (DataLoader
                                    .hasChannelData(talnolorContext, sr, null) ||
                                    de.talnolor.framework.PlanManager.canUseOfflinePlan(talnolorContext, sr))) {
                                    // add Nachrichtenzeile
                                    JourneyStop js2 = new JourneyStop(talnolorContext, "");
                                    js2.setSeparator(true); // Trennzeile
                                    js2.setColumns(new String[] {" L"});
                                    js2.setTag("no select");
                                    js2.setStyle("TA_LIST_INFO");
                                    v.addElement(js2);
                                    // add Offlineeintrag with Button
                                    js2 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get("OFFLINE"));
                                    js2.setLeftIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "CARD"));
                                    
                                    js2.setTag("offline");
                                    js2.setSeparator(false);
                                    js2.setFullWidth(false);
                                    js2.setStyle("TA_BUTTON_TYPE2");
                                    js2.setCentered(true);
                                    js2.setCommands(new de.talnolor.framework.MenuEntry[] {});
            
                                    v.addElement(js2);
                                }
                            }
            
                            // In group mode the before and after rows follow the connections: both
                            // are built in one row after addConnectionItems.
                            addConnectionItems(
                                true
                                , v
                                , corrIndex
                                , sotAtDestination
                                , startStations
                                , endStations
                                , stopsChanged
                                , sotInTrain);
                            // Paging rows appear only for non-SOT, non-empty, non-periodic results
                            // of a type the config marks scrollable.
                            if (
                                !searchResult.getRequest().isSot() &&
                                searchResult.size() != 0 &&
                                searchResult.getRequest().getPeriod() == null &&
                                talnolorContext.getConfig().isScrollable
                                (requestSegments[0])) {
                                JourneyStop b = new JourneyStop(talnolorContext
                                                                , new de.talnolor.framework.ImageButtonDef
                                                                (talnolorContext, "haf_buttons", "EALIER")
                                                                , de.talnolor.framework.MessageStrings.get( "CON_BEFORE"));
                                // The before row stores the request type so it belongs to this
                                // group; onCommand reaches cmdEarlier through
                                // restoreGroupSelection, which sets the type from the group title
                                // above the selected row.
                                b.setTag("before");
                                b.setStyle("TA_UP_DOWN");
                                b.setData(requestSegments[0]);
            
                                b.setCommands(new de.talnolor.framework.MenuEntry[] {});
                                // no later for last connection
                                if (searchResult.size() != 0 &&
                                    sr.getSotData() == null &&
                                    sr.getPeriod() == null) {
                                    JourneyStop b2 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get ( "CON_AFTER"));
                                    b2.setColumns(new String[] {"BR"});
                                    b2.setRightIcon(new de.talnolor.framework.ImageButtonDef
                                                   (talnolorContext, "haf_buttons", "LATER"));
                                    b2.setTag("after");
                                    b2.setStyle("TA_UP_DOWN");
                                    b2.setCommands(new de.talnolor.framework.MenuEntry[] {});
                                    b2.setData(requestSegments[0]);
            
                                    // The after button is nested in the before row together with a
                                    // copy of cmdLater that carries the request type as data;
                                    // onCommand recognises the copy by its text and sets that type
                                    // before paging.
                                    b.setButtons(new JourneyStop[] {b2}
                                          , new de.talnolor.framework.MenuEntry[] {
                                              new de.talnolor.framework.MenuEntry(
                                                  cmdLater.getText()
                                                  , requestSegments[0]
                                                  , cmdLater.getType()
                                                  , cmdLater.getOrder())}
                                         , true
                                         , this);
                                }
                                v.addElement(b);
                            }
                            // Leere Liste => Meldung anzeigen
                            if (((searchResult.getOfflineData() != null ||
                                  searchResult.isLoaded(requestSegments[0])) ||
                                 searchResult.isStored()) &&
                                searchResult.size() == 0) {
                                // Empty groups show the not-found text once their type has been
                                // loaded or the list has offline data or is stored; for offline
                                // lists with offline data the offline message is appended on a new
                                // line.
                                JourneyStop js2 = new JourneyStop(talnolorContext,  de.talnolor.framework.MessageStrings.get( "OV_NOFOUND") +
                                                                  (searchResult.isOffline() && searchResult.getOfflineData() != null
                                                                   ? "\n" + searchResult.getOfflineData().getMessage()
                                                                   : ""));
                                js2.setStyle("TA_EMPTY");
                                v.addElement(js2);
                            }
                        }
                    }
                }
            } else {
                // Single-list paging rows are skipped for SOT, empty or periodic results and when
                // the list reports being offline and online at the same time.
                if (!searchResult.getRequest().isSot() &&
                    searchResult.size() != 0
                    && searchResult.getRequest().getPeriod() == null &&
                    !(searchResult.isOffline() &&
                      searchResult.isOnline())) {
                    JourneyStop b = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext
                                                                                                        , "haf_buttons"
                                                                                                        , "EALIER")
                                                                                                        , de.talnolor.framework.MessageStrings.get( "CON_BEFORE"));
                    b.setTag("before");
                    b.setStyle("TA_UP_DOWN");
                    b.setCommands(new de.talnolor.framework.MenuEntry[] {});
                    v.addElement(b);
                }
                // The correspondence index is passed so the matching connection is listed first
                // under the SOT heading; see addConnectionItems.
                addConnectionItems(
                    true, v, corrIndex, sotAtDestination, startStations, endStations,
                    stopsChanged, sotInTrain);
                // The after row additionally requires that the request carries no SOT data.
                if (searchResult.size() != 0 &&
                    sr.getSotData() == null &&
                    sr.getPeriod() == null &&
                    !(searchResult.isOffline() &&
                      searchResult.isOnline())) {
                    JourneyStop b2 = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef
                                                                  (talnolorContext, "haf_buttons", "LATER")
                                                                  , de.talnolor.framework.MessageStrings.get( "CON_AFTER"));
                    b2.setTag("after");
                    b2.setCommands(new de.talnolor.framework.MenuEntry[] {});
                    b2.setStyle("TA_UP_DOWN");
                    v.addElement(b2);
                }
            }
            
            // Button fuer die Synchronisation, wenn keine SOT-Anfrage
            if (!searchResult.getRequest().isSot() &&
                talnolorContext.getConfig()
                .hasP2wServer()) {
                // The p2w row is offered for syncable online results that have neither channel
                // data nor an offline plan; otherwise the sync update row appears when
                // offlineAvailable is set or the list shows offline data without being online.
                if (sr
                        .isSyncable() &&
                    ! DataLoader.hasChannelData(talnolorContext, sr, null) &&
                    searchResult.isOnline() &&
                    ! de.talnolor.framework.PlanManager.canUseOfflinePlan(talnolorContext, sr)) {
                    JourneyStop js = new JourneyStop(talnolorContext, "");
                    js.setTag("no select");
                    js.setStyle("TA_SEPARATOR");
                    v.addElement(js);
                    JourneyStop jb_sync = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef
                                                                       (talnolorContext, "haf_buttons", "SYNC")
                                                                       , de.talnolor.framework.MessageStrings.get( "CALL_P2W"));
                    // The p2w, sync and save tags are each handled by their own selectCommand
                    // branch in onCommand.
                    jb_sync.setTag("p2w");
                    jb_sync.setStyle("TA_BUTTON_TYPE2");
                    jb_sync.setCommands(new de.talnolor.framework.MenuEntry[] {});
                    v.addElement(jb_sync);
                } else if (sr
                               .isSyncable() &&
                           (offlineAvailable || 
                            (!searchResult.isOnline() && searchResult.getOfflineData() != null))) {
                    JourneyStop js = new JourneyStop(talnolorContext, "");
                    js.setTag("no select");
                    js.setStyle("TA_SEPARATOR");
                    v.addElement(js);
                    JourneyStop jb_update = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef
                                                                         (talnolorContext, "haf_buttons", "CARD")
                                                                         , de.talnolor.framework.MessageStrings.get( "CALL_P2W_UPDATE"));
                    jb_update.setTag("sync");
                    jb_update.setStyle("TA_BUTTON_TYPE2");
                    jb_update.setCommands(new de.talnolor.framework.MenuEntry[] {});
                    v.addElement(jb_update);
                }
            }
            
            // Button für Offline-Speichern anzeigen oder verstecken
            if (talnolorContext.getConfig().saveOverviewOffline()
                && !searchResult.isOffline()
                && searchResult.size() > 0
                && searchResult.isOnline()) {
                // Saving for offline use is offered only for non-empty online results that are not
                // already offline and only when the config enables it.
                JourneyStop js = new JourneyStop(talnolorContext, "");
                js.setTag("no select");
                js.setStyle("TA_SEPARATOR");
                v.addElement(js);
                JourneyStop jb_save = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef
                                                                   (talnolorContext, "haf_buttons", "CARD")
                                                                   , de.talnolor.framework.MessageStrings.get( "CALL_SAVE_OFFLINE"));
                jb_save.setTag("save");
                jb_save.setStyle("TA_BUTTON_TYPE2");
                jb_save.setCommands(new de.talnolor.framework.MenuEntry[] {});
                v.addElement(jb_save);
                
            }
            // With no connections in a list without groups, the commands that need a selected
            // connection are taken out of the menu; nothing in rebuildItems adds them back when
            // connections arrive later.
            if (searchResult.size() == 0) {   
                if (!talnolorContext.getConfig()
                        .has("REQTYPE0")) {
                    // Remove commands with no connections
                    removeMenuItem(cmdWap);
                    removeMenuItem(cmdEchtinf);
                    removeMenuItem(cmdRuns);
                    removeMenuItem(cmdShare);                     
                }
            }
            
            // The empty message is only shown once a result exists (offline data, online or
            // stored), so an unloaded list shows no not-found text; group mode handles its empty
            // message per group above.
            if ((searchResult.getOfflineData() != null || 
                 searchResult.isOnline() || 
                 searchResult.isStored()) &&
                searchResult.size() == 0  &&
                !talnolorContext.getConfig().has("REQTYPE0")) {  
                // Leere Liste => Meldung anzeigen
                JourneyStop empty = new JourneyStop(talnolorContext,  de.talnolor.framework.MessageStrings.get( "OV_NOFOUND") +
                                                                  ((searchResult.isOffline() && searchResult.getOfflineData() != null 
                                                                   ? "\n" + searchResult.getOfflineData().getMessage()
                                                                   : "")));
                empty.setStyle("TA_EMPTY");
                v.addElement(empty);
            }                    

            // Hinweiszeilen unter der Liste
            if (searchResult.size() != 0 || 
                talnolorContext.getConfig().has("REQTYPE0")) {  
                // Hint rows are added when there are connections or when groups are configured,
                // even if every group is empty.
                JourneyStop js1 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "CAP_HINT"));
                js1.setColumns(new String[] {"BL"});
                js1.setTag("no select");
                js1.setStyle("TA_LIST_INFO");
                v.addElement(js1);

                if (sr.isSot()) {
                    JourneyStop js2 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_HINT_OV"));
                    js2.setColumns(new String[] {" L"});
                    js2.setTag("no select");
                    js2.setStyle("TA_LIST_INFO");
                    v.addElement(js2);
                }
      
                if (offlineAvailable || 
                            (searchResult.getOfflineData() != null && 
                             !searchResult.isOnline())) {
                    if (offlineAvailable) {
                        
                    }
                    // The creation date comes from the offline data of the list.
                    TimeOfDay tod = TimeOfDay.of(searchResult.getOfflineData().getCreationDate());
                    
                    JourneyStop js4 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.format( "OFFLINECREATIONDATE", 
                                                                                                new String[] {
                                                                                                    de.talnolor.framework.MessageStrings.formatDate(talnolorContext, tod)}));
                    
                    js4.setColumns(new String[] {" L"});
                    js4.setTag("no select");
                    js4.setStyle("TA_LIST_INFO");
                    v.addElement(js4);
                }
                
                // The no-realtime hint is suppressed for offline lists.
                if (talnolorContext.getConfig().displayNoRtHint()
                    && ! searchResult.isOffline()) {
                    JourneyStop js3 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "NO_RT_HINT"));
                    js3.setColumns(new String[] {" L"});
                    js3.setTag("no select");
                    js3.setStyle("TA_LIST_INFO");
                    v.addElement(js3);
                 }

                JourneyStop js2 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "NO_GUARANTIE"));
                js2.setColumns(new String[] {" L"});
                js2.setTag("no select");
                js2.setStyle("TA_LIST_INFO");
                v.addElement(js2);
            }
            
            // The rows are installed before checkTimeOverdue, which walks the installed items
            // rather than the vector.
            JourneyStop[] jsa = new JourneyStop[v.size()];
            v.copyInto(jsa);
            setItems(jsa, curSel);
            
            checkTimeOverdue();
            
            // The icon is set once more after setItems with the same favorite check used when the
            // button was created above.
            if (favoriteButton != null) {
                if (FavoritesListScreen.isConnectionFavorite(talnolorContext, searchResult.getRequest())) {
                    favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef
                                                 (talnolorContext, "haf_buttons", "FAV"));
                }
                else {      
                    favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef
                                                 (talnolorContext, "haf_buttons", "FAV_OFF"));
                }
            }
            
            // On tablets a map update for the first connection starts after each rebuild, unless
            // the connection page already shows ConnectionDetails; run() handles it under
            // modeSixth with the task returned here.
            if (Screen.tablet && searchResult != null &&
                 searchResult.size()
                 != 0) {
                if (!(talnolorContext.getNavigator()
                       .getTopPageOf("connection")
                      instanceof ConnectionDetails)) {
                    requestMode = modeSixth;
                    pendingTask = talnolorContext.getNavigator()
                        .getMapFragment()
                        .startUpdate(de.talnolor.framework.MessageStrings.get( "FOOTP_LOAD"),
                                                this);
                }
            }
        }
    }
    
    /**
     * For each connection, takes the departure name of the first section of type 2 and the arrival
     * name of the last section of type 2, falling back to the first and last section when no
     * section has that type. The names go into startStations and endStations at the connection's
     * index. Returns true when any name differs from the request's start or destination name, or
     * whenever the request has a period; an empty list without period gives false.
     */
    private boolean collectStops(SearchRequest sr, Vector startStations, Vector endStations) {
        boolean stopsChanged = false;
        for (int i = 0; i < searchResult.size(); i++) {
            // Current connection
            Connection conn = searchResult.get(i);
    
            String startStationId = conn.getDepartureName(0);
            for (int j = 0; j < conn.getSectionCount(); j++) {
                if (conn.getSectionType(j)
                    == 2) {
                    startStationId = conn.getDepartureName(j);
                    break;
                }
            }
            String endStationId = conn.getArrivalName(conn.getSectionCount() - 1);
            for (int j = conn.getSectionCount() - 1; j >= 0; j--) {
                if (conn.getSectionType(j)
                    == 2) {
                    endStationId = conn.getArrivalName(j);
                    break;
                }
            }
            startStations.addElement(startStationId);
            endStations.addElement(endStationId);
            
            // Check if location ids were changed
            if ( !startStationId.equals(searchResult.getRequest().getStart().getName()) || 
                !endStationId.equals(searchResult.getRequest().getDestination().getName()) ) {
                stopsChanged = true;
            }
        }
        // A periodic request always counts as changed, whatever the stop names are.
        if (sr.getPeriod() != null) {
            stopsChanged = true;
        }
        return stopsChanged;
    }    

    /**
     * Zeichnet die Liste neu, sobald eine Verbindung gefunden wird, deren Abfahrt nicht in der Vergangenheit liegt.
     */   
    public void checkTimeOverdue() {
        // Now-Zeit ermitteln
        minTime = new TimeOfDay();
        // Durchlaufen aller Verbindungen
        for (int i = 0; i < getItemCount(); i++) {
            // Only rows whose data is a Connection are considered, which includes the footpath row
            // added by addFootpathItem.
            JourneyStop js = getItem(i);
            if (js.getData() != null && js.getData() instanceof Connection) {
                Connection con = (Connection)js.getData();
                // Departure of the first section on the connection's date, compared in whole
                // minutes: a connection leaving at 10:15 still counts as not past at 10:15:40, so
                // the view is invalidated as soon as one such connection is found. If all are past
                // or there are none, nothing is redrawn.
                TimeOfDay startTime = TimeOfDay.at(con.getDate(),con.getDepartureTime( 0 ));
                if (startTime.getTotalMinutes() >= minTime.getTotalMinutes()) {
                    // Erste Verbindung, die nicht in der Vergangenheit liegt
                    invalidateContentView();
                    break;
                }
            }
        }
    }

    @Override
    public void onResumeContent() {
        // On resume the favorite icon is refreshed because another screen may have changed the
        // favorite while this one was paused.
        super.onResumeContent();
        
        checkTimeOverdue();
        
        if (favoriteButton != null) {
            if (FavoritesListScreen.isConnectionFavorite(talnolorContext, searchResult.getRequest())) {
                favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
            }
            else {      
                favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
            }
        }    

        // Fusswege nachladen
        if (Screen.tablet && 
            searchResult != null && 
            searchResult.size() != 0) {
            
            if (!(talnolorContext.getNavigator()
                   .getTopPageOf("connection") instanceof ConnectionDetails)) {    
                requestMode = modeSixth;
                pendingTask = talnolorContext.getNavigator()
                    .getMapFragment()
                    .startUpdate(de.talnolor.framework.MessageStrings.get( "FOOTP_LOAD"),
                                            this);
            }
       }
       
       de.talnolor.framework.DelayedTask task = new de.talnolor.framework.DelayedTask(talnolorContext, this);
       // The first firing is aligned to the next full minute of the clock: at 45300 ms past a
       // minute, the delay is 60000 - 45300 = 14700 ms. trigger() then chains the following
       // firings in the same way.
       refreshTimer = new Timer();
       // Timer zur naechsten vollen Minute starten
       refreshTimer.schedule(task, 60000 - (new Date().getTime() % 60000));
    }

    /**
     * Timer stoppen
     */
    @Override
    public void onPauseContent() {
        // Cancelling the timer stops the chain of trigger() calls while the screen is paused;
        // onResumeContent starts a new one.
        super.onPauseContent();
        
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }
    
    @Override
    public void onRefreshContent() {
        // A refresh starts the same tablet map update as rebuildItems and onResumeContent, under
        // the same condition.
        super.onRefreshContent();
        if (Screen.tablet && 
            searchResult != null && 
            searchResult.size() != 0) {
            if (!(talnolorContext.getNavigator().getTopPageOf("connection") instanceof ConnectionDetails)) {    
                requestMode = modeSixth;
                pendingTask = talnolorContext.getNavigator()
                .getMapFragment()
                .startUpdate(de.talnolor.framework.MessageStrings.get( "FOOTP_LOAD"),
                                        this);
            }
    
       }
    }
    
    /**
     * Timer of the current minute chain; each firing replaces it with a new Timer in trigger().
     */
    private Timer refreshTimer = null;

    /**
     * Dispatches menu and row commands. con is the selected row's data when it is a Connection,
     * otherwise null, and several branches require it. Commands that need the network only store
     * requestMode and pendingTask and show a prompt; the work itself happens in run().
     * selectCommand is resolved by the selected row's tag and may call onCommand again with
     * toggleGroupCommand, cmdEarlier or cmdLater.
     */
    @Override
    public void onCommand(de.talnolor.framework.MenuEntry me, de.talnolor.framework.TalnolorFragment talnolorFragment) {
        JourneyStop js = getSelectedItem();
        Connection con = null;
        if (js != null
            && js.getData() != null && js.getData() instanceof Connection) {
            con = (Connection) js.getData();
        }
        // The group index is parsed from the tag after the underscore, e.g. conGroupTitle_3 gives
        // 3, matching the tags set in rebuildItems.
        if (me == toggleGroupCommand) {
            String idNumber = js.getTag()
                .substring(js.getTag()
                    .indexOf("_") + 1);
            int groupIdx = Integer.parseInt(idNumber);
            groupExpanded[groupIdx] = !groupExpanded[groupIdx];
            
            // Beim ersten Aufklappen fehlende Verbindungen nachladen
            if (groupExpanded[groupIdx]) {
                // Before the first load of a group, earliestTime is derived from the connections
                // already shown, so the new group starts at a comparable time.
                if (earliestTime == null)
                    updateEarliestTime();      
                String reqType = (String) js.getData();
                searchResult.getRequest().setRequestType(reqType);          
                searchResult.setRequestType(reqType);   
                
                // A group not yet loaded triggers a prompt that leads to run() under modeSeventh;
                // an already loaded group is only rebuilt.
                if (!searchResult.isLoaded(reqType)) { 
                    requestMode = modeSeventh;
        
                    pendingTask = new de.talnolor.framework.OfflineButton(talnolorContext, null, null, "", true);
                    ((de.talnolor.framework.OfflineButton) pendingTask).setScreen((de.talnolor.framework.StartScreen) talnolorFragment);
                    
                    ((de.talnolor.framework.OfflineButton) pendingTask).showPrompt(de.talnolor.framework.MessageStrings.get("RT_ASK_INET"),
                                                this,
                                                this,
                                                true,null);
                }
                else {
                    // Request nicht noetig => Update der View direkt ausfuehren
                    rebuildItems();
                }
            }
            else {
                // Update der View direkt
                rebuildItems();    
            }
        } else if (me == cmdShare &&
                   con != null) {
            // Sharing requires a selected connection; the handler receives this screen as both
            // callbacks.
            new TripExportHandler(talnolorContext, con).show(this, this);
        } else if (me == backCommand) {
            // On tablets the map fragment is reset before returning, so it does not keep showing
            // this result.
            if (Screen.tablet)
                talnolorContext.getNavigator().getMapFragment()
                    .reset();
            talnolorContext.getNavigator()
                .show(parentContext, null, 9);
        } else if (me == cmdShortcut) { // Einstieg in den Kurzfahrplaner
            // Quelldaten uebernehmen
            SearchRequest criteria = searchResult.getRequest();
            // Title of the shortcut planner, e.g. A -> B for start A and destination B.
            String title = criteria.getStart()
                .getName()
                + " -> ";
            title += criteria.getDestination()
                .getName();
            ShortcutScreen seite = new ShortcutScreen(talnolorContext, 2, criteria, title, this); 
            talnolorContext.getNavigator()
                .show(seite, this, 7);
        } else if (me == cmdFavorite) {
            // The favorite state is read, flipped and mirrored in the icon and a toast; the
            // broadcast informs other fragments, and onMessage ignores it here because the sender
            // is this screen.
            String toast = null;

            // Button "Favorit loeschen"
            if (FavoritesListScreen.isConnectionFavorite(talnolorContext, searchResult.getRequest())) {
                FavoritesListScreen.setConnectionFavorite(talnolorContext,searchResult.getRequest(), false);    
                favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
                toast = de.talnolor.framework.MessageStrings.get( "FAV_OFF");
            }
            // Button "Als Favorit auswaehlen"
            else {
                FavoritesListScreen.setConnectionFavorite(talnolorContext,searchResult.getRequest(), true);
                favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
                toast = de.talnolor.framework.MessageStrings.get( "FAV_ON");
            }

            talnolorContext.getNavigator().broadcast(this);
            talnolorContext.getNavigator()
                .showToast(toast, false);
                
        } else if (me == cmdBackcon) {
            // Rueckfahrt: Ziel wird Start, Start wird Ziel
            ConnectionRequestScreen crs = new ConnectionRequestScreen(talnolorContext);
            // The destination is passed first with 1 and the start with 4, the order the existing
            // comment describes as the swap.
            crs.onLocationResult(searchResult.getRequest()
                     .getDestination(),1);
            crs.onLocationResult(searchResult.getRequest()
                     .getStart(),4);
        } else if (me == cmdBargraph) {
            // Bargraph ein
            bargraphVisible = true;
            // The choice is persisted under overviewsettings so the constructor restores it the
            // next time switching is enabled.
            PrefStore prefs = PrefStore.open(talnolorContext, "overviewsettings");
            prefs.put("bargraph", "1");
            removeMenuItem(cmdBargraph);
            addMenuItem(cmdTrainname);
            rebuildItems();
        } else if (me == cmdTrainname) {
            // Bargraph aus
            bargraphVisible = false;
            PrefStore prefs = PrefStore.open(talnolorContext, "overviewsettings");
            prefs.put("bargraph", "0");
            removeMenuItem(cmdTrainname);
            addMenuItem(cmdBargraph);
            rebuildItems();
        } else if (me == cmdRuns  && con != null) {
            talnolorContext.getNavigator().showDialog(new de.talnolor.framework.ConnectionTask(talnolorContext, de.talnolor.framework.MessageStrings.get( "CAP_RUNS"),
                     con.getServiceDays(), this, 0));

        } else if (me.getText().equals(this.cmdLater.getText())) {
            // For online lists the next page is fetched in run() under modeSecond after a prompt;
            // data from a group's cmdLater copy sets that group's request type first.
            if (!searchResult.isOffline()) {
                requestMode = modeSecond;
                if (me.getData() != null) {
                    searchResult.setRequestType(me.getData());
                }

                pendingTask = new de.talnolor.framework.OfflineButton(talnolorContext, null, null, "", true);
                ((de.talnolor.framework.OfflineButton) pendingTask).setScreen((de.talnolor.framework.StartScreen) talnolorFragment);
                ((de.talnolor.framework.OfflineButton) pendingTask).showPrompt(de.talnolor.framework.MessageStrings.get("CP2W_ASK_INET"),
                                            this,
                                            this,
                                            true,null);
            }
            // Gespeicherte Verbindungen asynchron weiterblaettern
            else if (searchResult.isStored()) {      
                // For stored results neither requestMode nor pageDirection is changed; PagingTask
                // receives the paging mode instead.
                new PagingTask(this).execute(modeSecond);
            }
            else {        
                // Local offline paging: pageDirection is recorded for updateEarliestTime, and on
                // failure the not-found dialog includes the offline data's message.
                pageDirection = 1;
                if (!searchResult.loadLater()) {
                    StringBuffer msg = new StringBuffer(de.talnolor.framework.MessageStrings.get( "OV_NOFOUND")
                    + "\n\n" + searchResult.getOfflineData().getMessage());
                    talnolorContext.getNavigator().showDialog(new de.talnolor.framework.ConnectionTask(talnolorContext, de.talnolor.framework.MessageStrings.get( "CAP_ERROR"),
                                     msg.toString(),this, 0));    
                }
                else {
                    // Update the view.
                    rebuildItems();
     
                    // Select the last connection.
                    selectConnection(searchResult.size() - 1);
                }
            }
            
        } else if (me.getText().equals(this.cmdEarlier.getText())) {
            // Mirror of the later branch: modeFirst for online lists, PagingTask for stored ones,
            // loadEarlier with pageDirection 0 otherwise, and the first connection is selected
            // after success.
            if (!searchResult.isOffline()) {
                requestMode = modeFirst;
                if (me.getData() != null) {
                    searchResult.setRequestType(me.getData());
                }
                
                pendingTask = new de.talnolor.framework.OfflineButton(talnolorContext, null, null, "", true);
                ((de.talnolor.framework.OfflineButton) pendingTask).setScreen((de.talnolor.framework.StartScreen) talnolorFragment);
                ((de.talnolor.framework.OfflineButton) pendingTask).showPrompt(de.talnolor.framework.MessageStrings.get("CP2W_ASK_INET"),
                                            this, this,true, null);
            }
            // Gespeicherte Verbindungen asynchron weiterblaettern
            else if (searchResult.isStored()) {      
                new PagingTask(this).execute(modeFirst);
            }
            else {
                pageDirection = 0;
                if (!searchResult.loadEarlier()) {
                    StringBuffer msg = new StringBuffer(de.talnolor.framework.MessageStrings.get( "OV_NOFOUND")
                    + "\n\n" + searchResult.getOfflineData().getMessage());
                    talnolorContext.getNavigator().showDialog(new de.talnolor.framework.ConnectionTask(talnolorContext, de.talnolor.framework.MessageStrings.get( "CAP_ERROR"),
                                     msg.toString(),this, 0));        
                }
                else {
                    // Update the view.
                    rebuildItems();
     
                    // Select the 1st connection.
                    selectConnection(0);
                }
            }
        } else if (me == selectCommand) {
            // The paging rows first set the request type from the group title above them, then
            // page like the menu commands.
            if (js != null &&
                "before".equals(js.getTag())) {
                restoreGroupSelection();
                onCommand(cmdEarlier, talnolorFragment);
            } else if (js != null &&
                       "after".equals(js.getTag())) {
                restoreGroupSelection();
                onCommand(cmdLater, talnolorFragment);
            } else if (js != null &&
                       js.getTag() != null && js.getTag()
                           .startsWith("conGroupTitle")) {      
                onCommand(toggleGroupCommand, talnolorFragment);
            } else if (js != null &&
                       "sync".equals(js.getTag())) {
                // The sync row asks for confirmation and continues in run() under modeFourth.
                requestMode = modeFourth;
                pendingTask = new de.talnolor.framework.QuestionDialog
                                (talnolorContext
                                 , de.talnolor.framework.MessageStrings.get( "CP2W_ASK_INET")
                                 , this
                                 , this
                                 , 0);    
                
                talnolorContext.getNavigator().showDialog(
                    (de.talnolor.framework.DialogPage) (de.talnolor.framework.QuestionDialog) pendingTask);
            } else if (offlineButtonCommand
                       != null &&
                       js != null &&
                       "offline".equals(js.getTag())) {
                SearchRequest sr = searchResult.getRequest();
                
                // The offline row starts the shared offline button with an action bound to this
                // screen and the current request.
                offlineButtonCommand.start(new OfflineAction(this, sr));

            } else if (js != null &&
                       "p2w".equals(js.getTag())) {
                // Fuer die P2W-Verbindung wird die Synchronisation angeschaltet
                SearchRequest sr = searchResult.getRequest();
                // Turning on synchronisation for the p2w row also stores the request as favorite
                // and broadcasts that change before the request is re-run with sync state 1.
                FavoritesListScreen.setConnectionFavorite(talnolorContext, sr, true);    	    
                talnolorContext.getNavigator().broadcast(this);
                
                sr.setSyncState(1);
                ConnectionRequest.showConnection(talnolorContext, sr, this);

            } else if (js != null &&
                       "save".equals(js.getTag())) {
                SearchRequest sr =  searchResult.getRequest();    
                // Saves the raw result data of the list together with its request for the offline
                // trips page.
                byte data[] = searchResult.getResult().getData();
                    
                OfflineTripsPage.saveTrip(talnolorContext, sr, data);
                talnolorContext.getNavigator().showToast(de.talnolor.framework.MessageStrings.get( "SAVE_OFFLINE_TOAST"), true);
            } else if (con != null) {
                // Any other row carrying a Connection opens its details, including the footpath
                // row; the group type is set first so the details work with the right request
                // type.
                restoreGroupSelection();
                
                // Show the connection details screen.
                talnolorContext.getNavigator().show(new ConnectionDetails(talnolorContext, con, searchResult, this)
                                      , this
                                      , 7);
            }
        } else if (me == cmdWap &&
                   con != null) {
            // con2 re-reads the selected row's data, which the branch condition has already shown
            // to be a Connection.
            Connection con2 = (Connection) getSelectedItem().getData();

            // nur bestellbare Verbindungen
            if (con2.isOrderable(searchResult.getRequest())) {
                openTicketUrl(con2, this);
            }
        }
        else if (me == cmdEchtinf) {
            // Non-SOT lists re-request everything with no anchor connection; SOT lists without SOT
            // data repeat the request, and SOT lists with SOT data re-request the last
            // correspondence connection.
            if (!searchResult.getRequest().isSot()) {
                startRealtimeRequest(null, null, loadingFlags, null);
            } else {
                if (searchResult.getRequest()
                        .getSotData() == null) {
                    ConnectionRequest.showConnection(talnolorContext, searchResult.getRequest(), parentContext);
                } else {
                    // Letzte Korrespondenzverbindung neu anfragen
                    Connection bestCon = null;
                    for (int i = 0; i < searchResult.size(); i++) {
                        Connection possBestCon = searchResult.get(i);
                        // As in rebuildItems, the last connection with id CORR_CON-0 wins because
                        // the loop does not stop at a match.
                        if ("CORR_CON-0".equals(possBestCon.getCorrespondenceId())) {
                            bestCon = possBestCon;
                        }
                    }
                    if (bestCon != null) {
                        startDetailRequest(bestCon, null);
                    }
                }
            }
        }
    }

    /**
     * Setzt den Anfragetyp der Gruppe, in der die aktuelle Zeile liegt.
     */
    private void restoreGroupSelection() {
        // Walks upwards from the row above the selection to the nearest group title and sets its
        // request type on both the list and its request. With the selection at row 0, or no title
        // above it, nothing is changed.
        JourneyStop js = null;
        int i = getSelectedIndex()
            - 1;
        
        boolean found = false;
        for (; i >= 0 && !found; i--) {
            js = getItem(i);
            if (js.getTag() != null && js.getTag()
                .startsWith("conGroupTitle")) {
                found = true;
            }
        }
        
        if (found && js != null) {
            searchResult.setRequestType((String)js.getData());
            searchResult.getRequest().setRequestType((String)js.getData());
        }   
    }

    /**
     * Startet nach Bestaetigung die Echtzeitabfrage.
     * 
     * @param earliest
     * @param newCon
     * @param loadedToFlags
     * @param newTabContext
     */
    void startRealtimeRequest(TimeOfDay earliest, Connection newCon,
                              boolean[] loadedToFlags, ConnectionDetails newTabContext) {
        // Stores everything run() needs for modeThird, then shows the confirmation dialog; passing
        // null for earliest makes loadConnectionRoute derive the start time from the list.
        requestMode = modeThird;
        earliestTime = earliest;
        anchorMeta = newCon;
        loadingFlags = loadedToFlags;
        detailsScreen = newTabContext;
        
        pendingTask = new de.talnolor.framework.QuestionDialog
                        (talnolorContext
                        , de.talnolor.framework.MessageStrings.get
                            ( "RT_ASK_INET")
                        , this
                        , this
                        , 0);    
        
        talnolorContext.getNavigator().showDialog((de.talnolor.framework.DialogPage) (de.talnolor.framework.QuestionDialog) pendingTask);
    }

    /**
     * Fuegt der Zeilenliste den Fusswegtext hinzu.
     */
    public void addFootpathItem(Vector v) {
        // The footpath row is added only when the list has a footpath connection. Its text carries
        // the duration of section 0 when it is 0 or more: 1 gives the singular minute label, 5
        // gives OV_FUSSWEG 5 plus DET_MIN. Its iv tag is skipped by selectConnection, while its
        // Connection data lets onCommand open details for it.
        Connection footpathItemConn = searchResult.getFootpath();
        if (footpathItemConn != null) {
            String msg = de.talnolor.framework.MessageStrings.get( "OV_FUSSWEG");
            int footDuration = footpathItemConn.getDuration( 0 );
            if (footDuration >= 0) {
                msg = msg + " " + footDuration + " ";
                if (footDuration == 1) {
                    msg = msg + de.talnolor.framework.MessageStrings.get( "DET_1MIN");
                } else {
                    msg =
                            msg + de.talnolor.framework.MessageStrings.get( "DET_MIN");
                }
            }

            JourneyStop jsfw = new JourneyStop(talnolorContext, msg);
            jsfw.setIcon(de.talnolor.framework.Setup.FOOTPATH_ICON);
            jsfw.setTag("iv");
            jsfw.setStyle("TA_LIST_MEMBER");
            jsfw.setData(footpathItemConn);
            
            // The unknown realtime icon is shown only once the list holds a result.
            if (searchResult.getResult() != null) {
                jsfw.setLeftIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_rt", "UNKNOWN")); 
            }        

            v.addElement(jsfw);
        }
    }

    @Override
    public void trigger(int seconds) { 
        // Each firing re-checks the times and schedules the next one at the following full minute,
        // so the timer runs once per minute until onPauseContent cancels it.
        checkTimeOverdue();
        // Timer neu starten
        if (refreshTimer != null) { 
            refreshTimer.cancel(); 
        }    
       
        de.talnolor.framework.DelayedTask task = new de.talnolor.framework.DelayedTask(talnolorContext, this);
        refreshTimer = new Timer();
        // Timer zur naechsten vollen Minute starten
        refreshTimer.schedule(task, 60000 - (new Date().getTime() % 60000));
    }

    public void openTicketUrl(Connection con, de.talnolor.framework.TalnolorFragment fragment) {
        // Builds the ticket URL from config keys: server and document, device info, then each
        // URL_TICKET_KEY_n/URL_TICKET_VAL_n pair from n = 0 up to the first missing value key.
        // Start, destination and departure time come from the connection's export range; without
        // an export range nothing is opened. The remaining parameters are appended as text before
        // a UrlPage opens the result.
        TalnolorConfig cfg = talnolorContext.getConfig();
        UrlBuilder ticketUrlBuilder = 
            new UrlBuilder
                (cfg
                     .get("URL_TICKET_SERVER")
                 , cfg
                       .get("URL_TICKET_DOCUMENT"));
        
        // Standard-Variablen setzen
        ticketUrlBuilder.addDeviceInfo(talnolorContext);

        // Zusatzlich im Config definierte Key-Wert-Paare setzen
        int count = 0;
        while (cfg.has("URL_TICKET_VAL_"
                + count)) {
            ticketUrlBuilder.addParam(cfg.get("URL_TICKET_KEY_"                 
                    + count)
                    , cfg.get("URL_TICKET_VAL_"
                                        + count));
            count++;
        }   

        // Start- und End-Index bestimmen
        int startEnd[] = con.getExportRange();
        // Start uses the departure id of the first range index and destination the arrival id of
        // the second.
        if (startEnd != null) {
            // Start- und Endbahnhof setzen
            ticketUrlBuilder.addParam(cfg.get("URL_TICKET_START"), "" + con.getDepartureId(startEnd[ 0 ])); 
            ticketUrlBuilder.addParam(cfg.get("URL_TICKET_ZIEL"), "" + con.getArrivalId(startEnd[ 1 ]));

            // Abfahrzeit bestimmen
            String ticketTime = TimeOfDay.at(con.getDate(),
                con.getDepartureTime( startEnd[ 0 ])).format(); 

            // After this, the URL is completed by hand: the connection key (alt true, ignoreCorr
            // false) is URL-encoded under URL_TICKET_VHIN, and every later parameter ends with an
            // ampersand, so the final URL ends in &.
            ticketUrlBuilder.addParam(cfg.get("URL_TICKET_TIME"), ticketTime);

            // Erzeugung der link URL und der Verbindungsbeschreibung
            String ticketURLs = UrlBuilder.localizeUrl(talnolorContext, ticketUrlBuilder
                .buildUrl()) 
                + cfg.get("URL_TICKET_VHIN") 
                + "=" 
                + UrlBuilder.encodeUrl(buildConnectionKey(searchResult, con, true, false)) 
                + "&";    

            // Ueber alle Zwischenstops iterieren
            for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
                // Vias are numbered from 1 in the parameter name, and empty via slots are skipped
                // without shifting the numbers, e.g. only via slot 1 set gives a parameter ending
                // in 2.
                if ( searchResult.getRequest()
                        .getVia(i) != null) {
                    ticketURLs = ticketURLs + cfg.get("URL_TICKET_V") + 
                    (i + 1) + "=" + searchResult.getRequest()
                                                .getVia(i)
                                                .getExtId() 
                                                + "&";
                }
            }

            // Produktauswahl bestimmen
            String verbinfo = null;
            // Product selection falls back from the request to VERB_DEF and then to a string of
            // fourteen ones; an empty string counts as missing at each step.
            if (searchResult.getRequest()
                    .getProducts() != null) { // First try connection
                verbinfo = searchResult.getRequest()
                                       .getProducts();
            }
            if ((verbinfo == null || verbinfo.equals(""))
            && cfg.has("VERB_DEF")) { // Then try default
                verbinfo = cfg.get("VERB_DEF");
            }
            if (verbinfo == null || verbinfo.equals("")) { // Then use all products
                verbinfo = "11111111111111";
            }
            int iVerbinfo = 0;          
            
            // Each 1 among the first 14 characters sets the bit of its position: 1010 gives bits 0
            // and 2, so 1 + 4 = 5; fourteen ones give 16383; characters beyond the 14th are
            // ignored.
            for (int i = 0; i < 14; i++) {
                if (i < verbinfo.length() && verbinfo.charAt(i) == '1') {
                    iVerbinfo = iVerbinfo | (1 << i);
                } 
            }
            
            // Produkte setzen
            ticketURLs = ticketURLs + 
                         cfg.get("URL_TICKET_PRODUCTS") + 
                         "=" + iVerbinfo + "&";
            
            // Optimierung immer auf Zeit
            ticketURLs = ticketURLs + 
                    cfg.get("URL_TICKET_OPTIMIZE") + "=0&";
            
            // Bicycle adds 8 and direct-only adds 1, so both give 9.
            int options = 
                    0;
            if (searchResult.getRequest()
                .isBicycle()) {
                options += 8;
            }
            if (searchResult.getRequest()
                    .isDirectOnly()) {
                options += 1;
            }
            ticketURLs = ticketURLs + 
            cfg.get("URL_TICKET_OPTIONS") + 
            "=" + options + "&";  
            
            // Umsteigezeit
            if (searchResult.getRequest().getMinChangeTime() > 0)
                ticketURLs = ticketURLs + 
                cfg.get("URL_TICKET_CHANGE") + 
                    "=" + searchResult.getRequest().getMinChangeTime() + "&";

            // Die Url oeffnen
            UrlPage ticketPage = new UrlPage(talnolorContext, ticketURLs, fragment);
            ticketPage.open();
        }

    }

    /**
     * Performs the work chosen by the last command, reading requestMode and the monitor of
     * pendingTask. modeSeventh loads a newly opened group, modeFifth an SOT alternative list,
     * modeFourth synchronisation, modeThird realtime, modeFirst and modeSecond earlier and later
     * pages, modeSixth tablet footpath geometry. Each branch writes its result into searchResult
     * or opens a new screen, and most rebuild rows and select a connection.
     */
    @Override
    public void run() {
        switch (requestMode){
            // Loads the newly opened group's type from earliestTime and shows the screen even when
            // nothing came back, in which case the rows are only rebuilt.
            case modeSeventh:{
                // Verbindungen fuer den aufgeklappten Anfragetyp laden
                DirectRequestResult directResult = ConnectionRequest.requestConnections(
                        talnolorContext, 
                        pendingTask.getMonitor(), 
                        searchResult.getRequest(), 
                        this, 
                        "connection", 
                        earliestTime);
    
                if (directResult != null) {
                    ConnectionResult resultSource;
                    // The result wrapper depends on the config: TripResultList when HCI is
                    // enabled, ResultBuilder otherwise; every loading branch in run() makes the
                    // same choice.
                    if (talnolorContext.getConfig()
                            .isHciEnabled()) {
                        resultSource = new TripResultList(searchResult.getRequest(),directResult, earliestTime);
                    } else {
                        resultSource = new ResultBuilder(searchResult.getRequest(),directResult, earliestTime);
                    }
                
                    searchResult.setResultSource(resultSource);
                    searchResult.setOffline(false);
                    searchResult.setEarliestTime(earliestTime);
                }
                rebuildItems();
                selectConnection(0);
                talnolorContext.getNavigator()
                        .showScreen(this, this, "connection", 7);
            };break;   
        
            // Builds an SOT request from a copy of the current one made through serialize, so the
            // current request keeps its settings.
            case modeFifth: { 
                SearchRequest sr = searchResult.getRequest();
                
                // Request erzeugen
                SearchRequest sr1 = new SearchRequest(sr.serialize());
                sr1.setSot(true); // SOT-Anfrage
                sr1.setLoadPrevious(false);
                // reqFain is true for non-SOT requests; for SOT requests it is true only when the
                // anchor connection is the CORR_CON-0 correspondence.
                boolean reqFain = true;
                if (sr.isSot()) {
                    reqFain = false;
                    if ("CORR_CON-0".equals(anchorMeta.getCorrespondenceId())) {
                        reqFain = true;
                    }
                }
                
                sr1.setConnectionKey(buildConnectionKey(searchResult, anchorMeta, true, false), reqFain);
                DirectRequestResult directResult;
                de.talnolor.framework.StartScreen mainDlg;
                // Request feedback goes to the details screen that started this, otherwise to this
                // overview.
                if (detailsScreen != null) {
                    mainDlg = detailsScreen;
                }
                else {
                    mainDlg = this;
                }
                
                directResult
                    =
                    ConnectionRequest.requestConnections
                        (
                            talnolorContext, 
                            pendingTask.getMonitor(), 
                            sr1, 
                            mainDlg, 
                            "connection", 
                            null);
                
                // bei Fehlercode 100 / TALNOLOR-Fehler 8 => Fehlermeldung 
                if (directResult != null && 
                    directResult.getDirectRequestErrorCode() == 100 &&
                    directResult.getDirectRequestTalnolorError() == 8 ) { 
                    // Error code 100 together with error 8 is shown as a server error dialog
                    // naming both numbers; any other non-null result is treated as success.
                    talnolorContext.getNavigator().showDialog(new de.talnolor.framework.ConnectionTask(talnolorContext, de.talnolor.framework.MessageStrings.get( "CAP_ERROR"),
                                                 de.talnolor.framework.MessageStrings.get( "TALNOLOR_SERVER_ERROR")
                                                 + " ("+directResult.getDirectRequestErrorCode()+" "+directResult.getDirectRequestTalnolorError()+")",
                                                 this, 
                                                 2));  
                } else if (directResult != null) {
                    // Ergebnis speichern
                    PrefStore ps = PrefStore.open(talnolorContext, "alternatives");
                    // The raw result and the serialized SOT request are kept under alternatives.
                    ps.put("hafasplan"
                                   , directResult.getData());
                    ps.put("rp", sr1.serialize());
                    
                    de.talnolor.framework.TalnolorFragment scr = null;
                    // Requests that already carried SOT data attach the new overview to the parent
                    // screen, others to the screen that started the request.
                    if (sr
                            .getSotData() != null) {
                        scr = parentContext;
                    } else {
                        scr = mainDlg;
                    }
                
                    // Neue Liste erstellen 
                    ResultBuilder rs = new ResultBuilder(sr,directResult,null);
                    ConnectionList l = new ConnectionList(sr1, rs, null, null);
                
                    // Neue Uebersicht erstellen
                    ConnectionOverview crg = new ConnectionOverview(talnolorContext, l, scr);  
                    
                    // The new list starts at the result's end time, and onTimeChanged selects the
                    // connection at that time in the new overview.
                    l.setEarliestTime(rs.getEndTime());
                
                    crg.onTimeChanged(rs.getEndTime());
                    talnolorContext.getNavigator()
                        .openPage(crg, scr, "connection", 7, false);
                        
                    talnolorContext.getNavigator().showToast(de.talnolor.framework.MessageStrings.get( "SOT_TOAST"), true);
                }
            };
            break;
            
            // Synchronises the request and, if channel data exists afterwards, switches the list
            // to offline data limited to the time range computed from the current first and last
            // connection.
            case modeFourth: { // Synchronisations Button wurde gedrueckt / (re-) synchronisieren
                TimeOfDay minStartTime;
                TimeOfDay maxStartTime;
                // With a non-empty list both the first and the last connection are read.
                // The time range uses departures for departure searches and final arrivals
                // otherwise.
                if (searchResult.size() == 0) {
                    minStartTime = null;
                    maxStartTime = null;
                } else if (searchResult.getRequest()
                        .isDeparture()) {
                    Connection con = searchResult.get( 0 );
                    minStartTime = TimeOfDay.at(con.getDate(),
                        con.getDepartureTime( 0 ));
                    con = searchResult.get( searchResult.size()
                                                        - 1);
                    maxStartTime = TimeOfDay.at( con.getDate(),
                        con.getDepartureTime( 0 ));
                } else {
                    Connection con = searchResult.get( 0 );
                    minStartTime = TimeOfDay.at(con.getDate(),
                        con.getArrivalTime( con.getSectionCount() - 1));
                    con = searchResult.get( searchResult.size()
                                                      - 1);
                    maxStartTime = TimeOfDay.at(con.getDate(),
                        con.getArrivalTime( con.getSectionCount() - 1));
                }

                // A ConnectionSync is constructed here and the instance is not kept.
                new ConnectionSync(talnolorContext, this); 

                StringBuffer reply = new StringBuffer();
            
                SearchRequest rs = searchResult.getRequest();

                // Auf Sync setzen.
                rs.setSyncState( 1 );
                // A route that is not (or no longer) in the sync table is registered again online,
                // as the sync row does; the sync list then syncs it.
                if (!ConnectionSync.isConnectionSynced(talnolorContext, rs)) {
                    // A request not yet in the sync table is re-registered online as a copy with
                    // sync state 1, and the branch ends without calling performSync.
                    SearchRequest register = new SearchRequest(rs.serialize());
                    register.setOffline(false);
                    register.setSyncState(1);
                    ConnectionRequest.showConnection(talnolorContext, register, this);
                    break;
                }
                // performSync writes its message into reply, which the info dialog below shows.
                if ( ConnectionSync.performSync(talnolorContext, pendingTask.getMonitor()
                                   , this, rs, reply) ) {
                    // Offline-Plan vorhanden => Offline-Ergebnis anzeigen
                    if (DataLoader.hasChannelData(talnolorContext, searchResult.getRequest(),
                    earliestTime)) {
                        ChannelData cd2;
                        try {
                            // Loading channel data can fail; the error dialog shows the exception
                            // message and the method returns without rebuilding.
                            cd2 = new ChannelData(talnolorContext, searchResult.getRequest());
                        } catch (Throwable _ex) {
                            talnolorContext.getNavigator().showDialog(new de.talnolor.framework.ConnectionTask(talnolorContext, de.talnolor.framework.MessageStrings.get( "CAP_ERROR"),
                                                         _ex.getMessage(), this, 1));
                            return;
                        }
                        searchResult.setChannelData(cd2);
                        searchResult.setOffline(true);
                        // The time range is only set for a non-empty list, since both ends are
                        // null otherwise.
                        if (minStartTime != null)
                            searchResult.setTimeRange(minStartTime, maxStartTime);
                    }

                    // The rows are rebuilt and the last connection selected whether or not offline
                    // data was switched in.
                    rebuildItems();
    
                    // select the last
                    selectConnection(searchResult.size()
                                                     - 1);
                    talnolorContext.getNavigator().showDialog(new de.talnolor.framework.ConnectionTask(talnolorContext,
                                                        de.talnolor.framework.MessageStrings.get( "CAP_INFO"),
                                                        reply.toString(), this, 0));    
                    } 
                }
                break; 

            // With groups, every expanded group is reloaded, and only the last expanded one,
            // curGroup, is navigated to; without groups the request is reloaded once and shown.
            case modeThird: { 
                // Echtzeitabfrage bestaetigt
                if (talnolorContext.getConfig()
                        .has("REQTYPE0")) {
                    // Letzte aufgeklappte Gruppe ermitteln
                    int curGroup = 0;
                    // The loop keeps the highest expanded index, so with groups 0 and 2 open
                    // curGroup ends as 2.
                    for (int i = 0; talnolorContext.getConfig()
                            .has
                                ("REQTYPE"
                                 + i); i++) {
                        if (groupExpanded[i]) {
                            curGroup = i;
                        }
                    }

                    String selectedConnection = searchResult.getRequestType();

                    // Alle aufgeklappten Gruppen neu laden
                    for (int i = 0; talnolorContext.getConfig()
                            .has
                                ("REQTYPE"
                                 + i); i++) {
                        if (groupExpanded[i]) {
                            String[] requestSegments = BoardFormat.split
                                        ( talnolorContext.getConfig().get
                                            ("REQTYPE"
                                             + i), ":");
                            searchResult.setRequestType(requestSegments[0]);
                            SearchRequest sr = searchResult.getGroup(
                                requestSegments[0])
                                    ;
                            // Each group's request comes from the list after its type has been
                            // set; selectedConnection is the type that was active before the
                            // reload.
                            loadConnectionRoute(sr, curGroup == i, selectedConnection);
                        }
                    }
                } else {
                    loadConnectionRoute(searchResult.getRequest(), true, null);
                }
            };
            break;

            // Fetches the previous page of the current server session. firstTime is read from the
            // first connection before the fetch and becomes the list's earliest time, which
            // requires a non-empty list.
            case modeFirst: { // fruehere Abfahrt laden
                Connection datcon = searchResult.get(0);
                TimeOfDay firstTime = TimeOfDay.at(datcon.getDate(),
                    datcon.getDepartureTime( 0 ));
                String newLB = searchResult.getResult().getDirectRequestLoadBalance();
                // A load balance value of --- is replaced by null before it is sent.
                if (newLB.equals("---")) {
                    newLB = null;
                }
                // The false argument asks fetchNextPage for the earlier page; modeSecond passes
                // true for the later one.
                DirectRequestResult directResult = ConnectionRequest.fetchNextPage(
                    talnolorContext,
                    pendingTask.getMonitor(),
                    searchResult.getSource(),
                    searchResult.getResult().getDirectRequestSessionIdent(),
                    searchResult.getResult().getDirectRequestSessionSeqNr(),
                    newLB, false, this, searchResult.getRequest().isSot()); 

                // Continue, if a result was returned
                if (directResult != null) {
                    ConnectionResult resultSource;
                    if (talnolorContext.getConfig()
                            .isHciEnabled()) {
                        resultSource = new TripResultList(searchResult.getSource()
                                                              .getSearchRequest(), directResult,null);
                    } else {
                        resultSource = new ResultBuilder(searchResult.getSource()
                                                            .getSearchRequest(),directResult,null);
                    }
                
                    searchResult.setResultSource(resultSource);
                    searchResult.setEarliestTime(firstTime);

                    // Update the view.
                    rebuildItems();
     
                    // Select the 1st connection.
                    selectConnection(0);

                    // Registered listeners are told of success or failure; without listeners the
                    // overview opens itself on success and does nothing on failure.
                    if (!listeners.isEmpty()) {
                        for (int i = 0; i < listeners.size(); i++) {
                            ((UiThreadRunnable) listeners.elementAt( i )).onSuccess();
                        }
                    } else {
                        talnolorContext.getNavigator()
                            .openPage(this, null, "connection", 
                                9, false);
                    }
                } else {
                    if (!listeners.isEmpty()) {
                        for (int i = 0; i < listeners.size(); i++) {
                            ((UiThreadRunnable) listeners.elementAt( i )).onFailure();
                        }
                    }
                }
            };
            break;

            // Same as modeFirst but pages forward and selects the last connection; firstTime still
            // comes from the first connection.
            case modeSecond: { // spaetere Abfahrt laden
                Connection datcon = searchResult.get( 0 );
                TimeOfDay firstTime = TimeOfDay.at(datcon.getDate(),
                    datcon.getDepartureTime( 0 ));
                String newLB = searchResult.getResult().getDirectRequestLoadBalance();
                if (newLB.equals("---")) {
                    newLB = null;
                }
                DirectRequestResult directResult = ConnectionRequest.fetchNextPage(
                    talnolorContext,
                    pendingTask.getMonitor(),
                    searchResult.getSource(),
                    searchResult.getResult().getDirectRequestSessionIdent(),
                    searchResult.getResult().getDirectRequestSessionSeqNr(),
                    newLB, true, this, searchResult.getRequest().isSot());

                // Continue, if a result was returned
                if (directResult != null) {
                    ConnectionResult resultSource;
                    if (talnolorContext.getConfig()
                            .isHciEnabled()) {
                        resultSource = new TripResultList(searchResult.getSource()
                                                              .getSearchRequest(), directResult, null);
                    } else {
                        resultSource = new ResultBuilder(searchResult.getSource()
                                                         .getSearchRequest(), directResult, null);
                    }
                
                    searchResult.setResultSource(resultSource);
                    searchResult.setEarliestTime(firstTime);

                    // Update the view.
                    rebuildItems();
                    // Select the last connection.
                    selectConnection(searchResult.size()
                                                     - 1);
                    if (!listeners.isEmpty()) {
                        for (int i = 0; i < listeners.size(); i++) {
                            ((UiThreadRunnable) listeners.elementAt( i )).onSuccess();
                        }
                    } else {
                        talnolorContext.getNavigator()
                            .openPage(this, null, "connection", 
                                9, false);
                    }
                } else {
                    if (!listeners.isEmpty()) {
                        for (int i = 0; i < listeners.size(); i++) {
                            ((UiThreadRunnable) listeners.elementAt( i )).onFailure();
                        }
                    }
                }
               
            };
            break; 

            // On tablets, fills in missing geometry of the first and last section of the first
            // connection, then shows the connection on a map.
            case modeSixth: { 
                if (Screen.tablet) {
                    // Fusswege der ersten Verbindung nachladen
                    Connection con = searchResult.get(0);
                    // Geometry is only loaded for a section of type 1 that has no route points
                    // yet, with GIS available and the task not cancelled.
                    if (con.getSectionType(0) == 1 &&
                        con.getRoutePointCount(0) == 0) {
                        boolean hasGeometry = talnolorContext.getConfig().gisAvailable();
                        if (!pendingTask.getMonitor().isCancelled() &
                             hasGeometry) {
                            RouteDataLoader dl = new RouteDataLoader();
                            if (dl.load(talnolorContext, searchResult, con, 0, pendingTask.getMonitor())) {
                                con.setRoute(dl, 0);
                            }
                        }
                    }
                    
                    // The last section gets the same treatment; for a one-section connection it is
                    // section 0 again, already filled above.
                    int i = con.getSectionCount()-1;
                    if (con.getSectionType(i) == 1 &&
                        con.getRoutePointCount(i) == 0) {
                        boolean hasGeometry = talnolorContext.getConfig().gisAvailable();
                        if (!pendingTask.getMonitor().isCancelled() &
                            hasGeometry) {
                            RouteDataLoader dl = new RouteDataLoader();
                            if (dl.load(talnolorContext, searchResult, con, i, pendingTask.getMonitor())) {
                                con.setRoute(dl, i);
                            }
                        }
                    }
                    
                    // The map screen is shown only when the task was not cancelled meanwhile.
                    if (!pendingTask.getMonitor().isCancelled()){
                        MapScreen viewFactory = MapScreen.create(talnolorContext, this);
                        viewFactory.showJourney(searchResult,con,
                            pendingTask.getMonitor(),
                             -1,
                             false,
                             true,
                             false);       
                        talnolorContext.getNavigator().show(viewFactory, null, 7);
                    }
                }
            };
            break;         
        }
    }

    /**
     * Laedt die Verbindungen fuer die uebergebene Anfrage und zeigt sie an.
     */
    private void loadConnectionRoute(SearchRequest sr, boolean showFirst,
                                     String selectedConnection) {
        // War die bisherige Liste ein Offline-Ergebnis?
        boolean wasOffline = !searchResult.isOnline() && 
                            searchResult.getOfflineData() != null;
        
        // wasOffline is taken before the list is replaced, so the anchor check below still knows
        // the old state.
        if (earliestTime == null)
            updateEarliestTime();
        
        DirectRequestResult directResult;
        de.talnolor.framework.StartScreen mainDlg;
        // Request feedback goes to the details screen when one is set, otherwise to this overview.
        if (detailsScreen != null) {
            mainDlg = detailsScreen;
        }
        else {
            mainDlg = this;
        }
        
        // A null result skips everything down to recording the request state.
        directResult = ConnectionRequest.requestConnections(
        talnolorContext, pendingTask.getMonitor(), sr, mainDlg, 
        "connection", earliestTime);

        // Continue, if a result was returned
        if (directResult != null) {  

            ConnectionResult resultSource;
            // With HCI the result is wrapped with the request of the list's source, otherwise with
            // the list's request.
            if (talnolorContext.getConfig().isHciEnabled()) {
                resultSource = new TripResultList(searchResult.getSource()
                                                      .getSearchRequest(), directResult, null);
            } else {
                resultSource = new ResultBuilder(searchResult.getRequest(), directResult, null);  
            }

            // Weiterblaettern bis zur Ankerzeit (nie aktiv)
            TimeOfDay anchorTime = null;
            boolean loadMore = false;
            while (loadMore &&
                   (sr.isDeparture() && resultSource.getFirstTime().getTotalMinutes() < anchorTime.getTotalMinutes()
                    || !sr.isDeparture() && resultSource.getLastTime().getTotalMinutes() > anchorTime.getTotalMinutes())) {
                String nextLB = directResult.getDirectRequestLoadBalance();
                if (nextLB.equals("---")) {
                    nextLB = null;
                }
                directResult
                        = ConnectionRequest.fetchNextPage(
                            talnolorContext,
                            pendingTask.getMonitor(),
                            null,
                            directResult.getDirectRequestSessionIdent(),
                            directResult.getDirectRequestSessionSeqNr(),
                            nextLB, searchResult.getRequest().isDeparture(), mainDlg, searchResult.getRequest().isSot());

                if (directResult == null) {
                    return;
                }
                resultSource = talnolorContext.getConfig().isHciEnabled()
                    ? new TripResultList(searchResult.getSource().getSearchRequest(), directResult, null)
                    : new ResultBuilder(searchResult.getSource().getSearchRequest(), directResult, null);
            }
            // The result takes earliestTime, the same time it was requested for.
            resultSource.setTime(earliestTime);
            
            // Die zuvor gewaehlte Verbindung im neuen Ergebnis suchen
            Connection conn = null;
            boolean connectionGone = false;
            
            // Looks for the anchor connection by id in the new result; a match with status 2 marks
            // it as gone, any other match becomes the connection to reopen.
            if (anchorMeta != null) {
                for (int i = 0; i < resultSource.getConnectionCount(); i++) {
                    Connection candidate = resultSource.getConnection( i );
                    if (candidate.getId()
                            .equals(
                                anchorMeta.getId())) {
                        if (candidate.getStatus() == 2) {
                            connectionGone = true;
                        } else {
                            conn = candidate;
                        }
                        break;
                    }
                }
            }

            new StringBuffer("<br>");
            
            // After an offline list, a missing anchor sets offlineAvailable before rebuilding, so
            // rebuildItems already adds the sync update row. Otherwise a missing anchor that was
            // not marked gone is reopened from the old object.
            if (wasOffline && conn == null && anchorMeta != null) {
                offlineAvailable = true;
            } else if (conn == null && anchorMeta != null && !connectionGone) {
                conn = anchorMeta;
            }

            // The list switches to the new online result before the rows are rebuilt.
            searchResult.setResultSource(resultSource);
            searchResult.setOffline(false);
            searchResult.setEarliestTime(earliestTime);
            rebuildItems();
            selectConnection(0);

            de.talnolor.framework.StartScreen nextScreen;
            // With a connection to reopen, a new details screen replaces detailsScreen and becomes
            // the screen to show.
            if (conn != null) {
                detailsScreen = new ConnectionDetails(talnolorContext, conn, searchResult, this);
                nextScreen = detailsScreen;
                // When loadAllStops returns true the method returns at once, skipping navigation
                // and the request state record.
                if (detailsScreen.loadAllStops(this, pendingTask.getMonitor(), loadingFlags)) {
                    return;
                }
            } else {
                nextScreen = this;
            }
            if (showFirst) {
                talnolorContext.getNavigator().showScreen(nextScreen, this, 
                    "connection", 7);
            }
        } 

        // Recorded also when the request returned nothing.
        RequestState.record(talnolorContext, 3);
    }
    
    /**
     * 0 = Kalenderfehler, 2 = Zeitzonenhinweis
     */
    @Override
    public void onCalendarResult(int code) {
        // Code 2 shows a time zone notice, code 0 an error; any other code shows nothing.
        de.talnolor.framework.ConnectionTask msgBox = null;
        if (code == 2) {
            msgBox = new de.talnolor.framework.ConnectionTask(talnolorContext, de.talnolor.framework.MessageStrings.get( "CAP_INFO"), 
                    de.talnolor.framework.MessageStrings.get( "CAL_TIMEZONE"), 
                    this, 0);
        }
        else if (code == 0) {
            msgBox = new de.talnolor.framework.ConnectionTask(talnolorContext, de.talnolor.framework.MessageStrings.get( "CAP_ERROR"), 
                    de.talnolor.framework.MessageStrings.get( "CAL_PIM_FEHLER"), 
                    this, 0);
        }
        
        if  (msgBox != null) {
            talnolorContext.getNavigator().showDialog(msgBox); 
        }
    }

    /**
     * Baut den Verbindungsschlüssel.
     * Die Abschnitte werden durch das Zeichen '\u00a7' getrennt, die Felder eines Abschnitts durch '$'.
     * @param alt        Fusswege am Anfang und Ende nicht als "G@F" aufnehmen
     * @param ignoreCorr Fusswege auslassen und fuer Zuege die Fahrtkennung verwenden
     * @return String  Verbindungsidentifier
     */
    public static String buildConnectionKey(ConnectionList searchCon
                                    , Connection con, boolean alt, boolean ignoreCorr) {
        // Builds a connection key from the sections, each adding a marker and the fields stop,
        // stop, departure, arrival and, for type 2, journey. stopFirstWalk and stopLastWalk are
        // the indexes of the first and last section of type 2, searched only when start or
        // destination is not of type 1. Type 1 sections between them add W$, those outside add
        // G@F$ at an end whose location type is not 1 and nothing otherwise; with alt or
        // ignoreCorr they are left out. Type 2 adds T$, type 3 adds TF$ unless ignoreCorr; other
        // types are left out.
        int stopFirstWalk = 0;
        int startCommuterSubConnection = 0;
        // Erster Zugabschnitt
        if (searchCon
                .getRequest().getStart()
                .getType() != 1) {
            for (int i = 0; i < con.getSectionCount(); i++) {
                if (con.getSectionType(i)
                    == 2) {
                    startCommuterSubConnection = con.getDepartureId(i);
                    stopFirstWalk = i;
                    break;
                }
            }
        }

        // Letzter Zugabschnitt
        int stopLastWalk = con.getSectionCount() - 1;
        // Without a type 2 section, or with a destination of type 1, stopLastWalk stays at the
        // last section and endCommuterSubConnection at 0.
        int endCommuterSubConnection = 0;
        if (searchCon
                .getRequest().getDestination()
                .getType() != 1) {
            for (int i = con.getSectionCount() - 1; i >= 0; i--) {
                if (con.getSectionType(i)
                    == 2) {
                    endCommuterSubConnection = con.getArrivalId(i);
                    stopLastWalk = i;
                    break;
                }
            }
        }

        String connKey = "";
        for (int i = 0; i < con.getSectionCount(); i++) {
            // Example: sections 1, 2, 2, 1 with start and destination not of type 1 and alt true
            // give stopFirstWalk 1 and stopLastWalk 2; sections 0 and 3 are left out and only the
            // two type 2 sections add T$ entries.
            switch (con.getSectionType(i)) {
                case 1:
                    // Within the type 1 case, break keeps the section and appends its fields
                    // below, while continue leaves the section out of the key.
                    if (!ignoreCorr) {
                        if (i >= stopFirstWalk && i <= stopLastWalk) {
                            connKey = connKey + "W$";
                            break;
                        }
                        if (!alt && (i == 0 || i == con.getSectionCount() - 1
                                     || i >= stopFirstWalk && i <= stopLastWalk)) {
                            if (i == 0 && searchCon.getRequest().getStart().getType() != 1) {
                                connKey = connKey + "G@F$";
                                break;
                            }
                            if (i == con.getSectionCount() - 1 && searchCon.getRequest().getDestination().getType() != 1) {
                                connKey = connKey + "G@F$";
                            }
                            break;
                        }
                    }
                    continue;
                case 2:
                    connKey = connKey + "T$"; 
                    break;
                case 3:
                    if (!ignoreCorr) {
                        connKey = connKey + "TF$"; 
                        break;
                    }
                    continue;
                default:
                    continue;
            }                                    

            // The first section uses the request start's parameters and the first type 2 departure
            // id instead of its own stops; the last section uses the last type 2 arrival id and
            // the destination's parameters; all others use their own departure and arrival ids.
            if (i == 0 && searchCon
                            .getRequest().getStart()
                            .getType() != 1) {
                connKey = connKey + searchCon
                                        .getRequest().getStart()
                                        .getRequestParams() + "$";
                connKey = connKey + startCommuterSubConnection + "$";
            } else // Letzte Stelle SearchRequest Ziel
             if (i == con.getSectionCount() - 1 && searchCon
                            .getRequest().getDestination()
                            .getType() != 1) {
                connKey = connKey + endCommuterSubConnection + "$";
                connKey = connKey + searchCon
                                        .getRequest().getDestination()
                                        .getRequestParams() + "$";
            } else { // Zwischenstops
                connKey = connKey + con.getDepartureId( i ) 
                + "$";
                connKey = connKey + con.getArrivalId( i )
                 + "$";
            }

            // Both times of the section are formatted on the connection's date.
            connKey = connKey + TimeOfDay.at(con.getDate(),
                        con.getDepartureTime( i )).format() + "$";
            connKey = connKey + TimeOfDay.at(con.getDate(),
                        con.getArrivalTime( i )).format() + "$";
            // With ignoreCorr and non-blank journey id and reference the trimmed pair joined by @
            // is used, otherwise the train key.
            if (con.getSectionType(i)
                == 2) {
                String x = con.getJourneyId( i );
                String y = con.getJourneyReference( i );
                if (ignoreCorr && 
                    x != null && x.trim().length() > 0 && 
                    y != null && y.trim().length() > 0) {
                    connKey = connKey + x.trim() + "@" + y.trim(); 
                } else {
                    connKey = connKey + con.getTrainKey(i);
                }
            }
            if (i != con.getSectionCount() - 1) {
                // The octal escape is the same section sign the method comment names; it is
                // appended after every section except the last index.
                connKey = connKey + Character.toString('\247'); // Trennzeichen
            }
        }
        return connKey;
    }

    
    @Override
    public void onToggle(boolean checked, int idx) {
        // Checked re-runs the stored request; unchecked opens the request's URL in a page.
        if (checked) {  
            ConnectionRequest.showConnection(talnolorContext, searchRequestField, this);
        }
        else {
            talnolorContext.getNavigator().show(new UrlPage(talnolorContext, searchRequestField.getUrl(),this)
                , this, 7);
        }
    }

    /**
     * The shared offline button, null until rebuildItems first needs it.
     */
    public de.talnolor.framework.OfflineButton getOfflineButton() {
        return offlineButtonCommand;
    }

    /**
     * 0 = diese Uebersicht anzeigen
     * 1 = zurueck zum Aufrufer
     * 2 = Details anzeigen
     */
    @Override
    public void onAction(int id) {
        // Navigation targets for dialog results: 0 shows this overview, 1 the parent screen, 2
        // detailsScreen; other ids are ignored.
        switch (id) {
            case 0:
                talnolorContext.getNavigator().show(this, this, 9);
                break;
            case 1:
                talnolorContext.getNavigator()
                    .show(parentContext, this, 9);
                break;
            case 2:
                talnolorContext.getNavigator()
                    .show(detailsScreen, this, 7);
                break;
            default:
                break;
        }
    }

    /**
     * Startet die SOT-Anfrage fuer eine Verbindung.
     * 
     * @param con
     * @param selDetails
     */
    public void startDetailRequest(Connection con, 
                                   ConnectionDetails selDetails) {
        // Stores the anchor connection and the details screen for run() under modeFifth, then asks
        // for confirmation.
        requestMode = modeFifth;
        anchorMeta     = con;
        this.detailsScreen     = selDetails;
        
        pendingTask = new de.talnolor.framework.QuestionDialog
                        (talnolorContext, de.talnolor.framework.MessageStrings.get
                            ( "RT_ASK_INET")
                        , this
                        , this
                        , 0);
        
        talnolorContext.getNavigator().showDialog((de.talnolor.framework.DialogPage) (de.talnolor.framework.QuestionDialog) pendingTask);
    } 
    
    /**
     * Fuegt die Verbindungszeilen hinzu.
     */
    private void addConnectionItems(boolean addCommand
                                    , Vector v
                                    , int specialIndex
                                    , boolean afterEnabled
                                    , Vector startStations
                                    , Vector endStations
                                    , boolean stopsChanged
                                    , boolean sotInTrain) {
        // Adds the connection rows, a date row whenever the date changes and one column header row
        // before the first connection. Loop index -1 is a pre-pass that, when the request has SOT
        // data, lists the connection at specialIndex first under the SOT heading; at its own index
        // it is then skipped, so it appears once. Without SOT data, or with specialIndex -1, the
        // pre-pass adds nothing and a connection at specialIndex is not listed.
        SearchRequest sr = searchResult.getRequest();
        RowListener commands = new RowListener(this);
        boolean originIndex = false;
        int lastDate = 0;
        boolean corrStarted = false;
        
        for (int i = -1; i < searchResult.size(); i++) {
            if (i != specialIndex) {
                int index;
                if (i == -1) {
                    if (sr.getSotData() == null) {
                        continue;
                    }
                    String head = de.talnolor.framework.MessageStrings.get("SOT_ORIGINAL_SOLL");
                    if (!sr.isPlannedSot()) {
                        head = de.talnolor.framework.MessageStrings.get("SOT_ORIGINAL_IST");
                    }

                    JourneyStop js1 = new JourneyStop(talnolorContext, head);
                    js1.setColumns(new String[] {"BL"});
                    js1.setTag("no select");
                    js1.setStyle("TA_LIST_INFO");
                    v.addElement(js1);
                    index = specialIndex;
                } else {
                    index = i;
                }

                Connection con = this.searchResult.get(index);

                // lastDate starts at 0, so the first connection always gets a date row; dates d1,
                // d1, d2 give two date rows.
                if (lastDate != con.getDate()) {
                    lastDate = con.getDate();
                    JourneyStop datei = new JourneyStop(talnolorContext
                                                        , de.talnolor.framework.MessageStrings.formatDate
                                                            ( talnolorContext
                                                              , TimeOfDay.of
                                                                  ( lastDate)));
                    datei.setTag("no select");
                    datei.setStyle("TA_LIST_INFO");
                    datei.setColors(new int[] {de.talnolor.framework.Setup.DATE_COLOR});

                    v.addElement(datei);
                }

                // The column header row is added once per call, before the first connection row,
                // unless the simple description line is configured.
                if (!corrStarted && !talnolorContext.getConfig().useSimpleDescriptionLine()) {
                    corrStarted = true; // Spaltenueberschrift hinzufuegen
                    JourneyStop jsb = new JourneyStop(talnolorContext, null, columnHeaders, layoutSpecsB);
                    jsb.setTag("no select");
                    jsb.setStyle("TA_LIST_INFO");
                    v.addElement(jsb);
                }
                
                // Zeile erzeugen
                JourneyStop js = createConnectionRow(talnolorContext, searchResult, 
                    con, startStations, endStations, stopsChanged, 
                    sotInTrain, index, commands);

                // The con tag and Connection data are what selectConnection, checkTimeOverdue and
                // onCommand rely on to treat the row as a connection.
                js.setData(con);
                js.setTag("con");
                
                // Bestell-Kommandos hinzufuegen
                if (con.isOrderable(sr)) { 
                    // Orderable connections additionally get the ticket command.
                    js.setCommands(new de.talnolor.framework.MenuEntry[] {cmdWap, cmdRuns, cmdShare});
                } else {
                    js.setCommands(new de.talnolor.framework.MenuEntry[] {cmdRuns, cmdShare});
                }
                
                if (!talnolorContext.getConfig().useSimpleDescriptionLine()) {
                    js.setStyle("TA_CONNECTION_TOP");
                } else {
                    js.setStyle("TA_CONNECTION");
                }

                // Each call in this class passes true; with false only date, header and SOT rows
                // would be added.
                if (addCommand) {
                    v.addElement(js);
                }

                // Nach der Originalverbindung die Alternativen ankuendigen
                if (specialIndex != -1 && 
                    ! originIndex &&
                    sr.getSotData() !=
                    null) {
                    // After the first connection row, and only with specialIndex set and SOT data
                    // present, a separator and the alternatives heading follow, then SOT_AFTER
                    // when afterEnabled is set, or SOT_NO_ALTERNATIVES when the list holds just
                    // this connection.
                    originIndex = true;
                    JourneyStop jsb2 = new JourneyStop(talnolorContext, "");
                    jsb2.setSeparator(true); // Trennzeile
                    jsb2.setColumns(new String[] {" L"});
                    jsb2.setTag("no select");
                    jsb2.setStyle("TA_LIST_INFO");
                    v.addElement(jsb2);
                    JourneyStop js3 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_ALTERNATIVES"));
                    js3.setColumns(new String[] {"BL"});
                    js3.setTag("no select");
                    js3.setStyle("TA_LIST_INFO");
                    v.addElement(js3);
                    if (afterEnabled) {
                        JourneyStop js4 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_AFTER"));
                        js4.setColumns(new String[] {" L"});
                        js4.setTag("no select");
                        js4.setStyle("TA_LIST_INFO");
                        v.addElement(js4);

                        originIndex = true;
                    }
                    else if (this.searchResult.size() == 1) {
                        JourneyStop js4 = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.get( "SOT_NO_ALTERNATIVES"));
                        js4.setColumns(new String[] {" L"});
                        js4.setTag("no select");    
                        js4.setStyle("TA_LIST_INFO");
                        v.addElement(js4);
                        }
                }
            }
        }
    }
    
    /**
     * Adds a header row and text rows for every message of the connection, each message id once.
     * nextMessage is called from 0 with true until it returns 0. The text, unless it is ---, and
     * any links are assembled as HTML and turned into rows by ConnectionTask.parseHtml, each
     * styled like the header.
     */
    public static void addLegendItems(de.talnolor.framework.TalnolorContext talnolorContext, Connection con, Vector v) {
        // Bereits eingetragene Meldungen
        String usedIds =";";
        
        // Legenden hinzufuegen
        int i = con.nextMessage(0, true);
        // Ids are kept in a string wrapped in semicolons: starting from ; adding A gives ;A; and
        // then B gives ;A;B;. Searching for ;id; keeps A from matching inside an id like AB.
        while (i != 0) { 
            String jid = con.getMessageId(i);

            // Wurde der Hinweis schon eingetragen
            if (jid != null &&
                !usedIds.contains(";" + 
                    jid + ";")) {
                // Icon der Meldung
                de.talnolor.framework.ImageButtonDef icon = new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_rt",
                        con.getMessageIcon(i));
                
                // Messages whose icon name gives an empty image fall back to the him icon.
                if (icon.isEmpty()) {
                    icon = new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_rt", "him");
                }
                
                // Ueberschrift
                String id = con.getMessageHeader(i);
                
                // Meldungstext
                String text = con.getMessageText(i);

                // Zeile mit Icon und Ueberschrift
                JourneyStop venue = new JourneyStop(talnolorContext, icon, id);
                venue.setMaxLines(1);
                venue.setTag("no select");
                venue.setStyle("FAV_LEGEND");
                
                // Only the first message of each id is marked as shown; later duplicates are
                // skipped entirely.
                con.markMessageShown(i);
                
                v.addElement(venue);

                StringBuffer sb = new StringBuffer();

                // Text ausgeben
                if (!text.equals("---")) {
                    sb.append("<span>").append(text.trim()).append("</span>");
                }

                // Links
                String[][] links = con.getMessageLinks(i);
                // A link without a name shows its target as link text.
                if (links != null) {
                    sb.append("<br><br>");
                    
                    for (int j = 0; j < links.length; j++) {
                        String linkName   = links[j][0];
                        String linkTarget = links[j][1];

                        sb.append("<a href=\"").append(linkTarget).append("\">");
                        
                        if (linkName == null ||
                            linkName.length() == 0)
                            linkName = linkTarget; 
                        sb.append(linkName).append("</a><br>");
                    }
                }

                // Rows from parseHtml are added in order after the header row.
                Vector<JourneyStop> helpVector = de.talnolor.framework.ConnectionTask.parseHtml(talnolorContext, sb.toString());
                for (int j = 0; j < helpVector.size(); j++) {
                    JourneyStop newJs = helpVector.elementAt(j);
                    
                    newJs.setStyle("FAV_LEGEND");
                    v.addElement(newJs);
                }

                // Id-Liste erweitern
                usedIds +=jid + ";";
            }
    
            // Advancing happens for duplicates too, so the loop reaches every message.
            i = con.nextMessage(i, true);
        } 
    }            
    
    
    @Override
    public void onMessage(de.talnolor.framework.TalnolorFragment talnolorFragment) {
        // Broadcasts sent by this screen itself, such as from the favorite command, are ignored;
        // others refresh the favorite icon before the base class handles them.
        if (talnolorFragment != this) {

            if (favoriteButton != null) {
                if (FavoritesListScreen.isConnectionFavorite(talnolorContext, searchResult.getRequest())) {
                    favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
                }
                else {      
                    favoriteButton.setRightIcon(new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
                }
            }
    
            super.onMessage(talnolorFragment);
        }
    }
    
    /**
     * Row listener bound to this overview, the same kind addConnectionItems creates for its rows.
     */
    public RowListener newRowListener() {
        return new RowListener(this);
    }
    
    /**
     * Builds a single connection row through ConnectionRowBuilder with the per-connection stop
     * names from collectStops and the position of the connection in the list.
     */
    public static JourneyStop createConnectionRow
        (final de.talnolor.framework.TalnolorContext talnolorContext
          , final ConnectionList searchResult
          , final Connection con
          , final Vector startStations
          , final Vector endStations
          , final boolean stopsChanged
          , final boolean sotInTrain
          , final int indexInConnectionList
          , RowListener row) {
        ConnectionRowBuilder connectionRowBuilder = 
            new ConnectionRowBuilder
            (talnolorContext
            , searchResult
            , con
            , startStations
            , endStations
            , stopsChanged
            , sotInTrain
            , indexInConnectionList
            , row);
        return connectionRowBuilder.build();
    }
       
    /**
     * Loads earlier connections for the given request type via an InternetTask.
     * 
     * @param talnolorFragmentToAttachTo The fragment to attach the connection overview to.
     * @param reqType The request type.
     */
    public void loadEarlierFrom(de.talnolor.framework.TalnolorFragment talnolorFragmentToAttachTo, String reqType) {
        // Sets the type and modeFirst, then shows a prompt whose second handler navigates to the
        // given fragment; run() performs the paging.
        searchResult.setRequestType(reqType);
        requestMode = modeFirst;
        pendingTask = new de.talnolor.framework.QuestionDialog
            (talnolorContext
             , de.talnolor.framework.MessageStrings.get("CP2W_ASK_INET")
             , this
             , new NavigateAction
                 (talnolorContext
                  , talnolorFragmentToAttachTo
                  , this
                  , 7)
             , 0);
        talnolorContext.getNavigator().showDialog((de.talnolor.framework.DialogPage) (de.talnolor.framework.QuestionDialog) pendingTask);
    }

    /**
     * Loads later connections for the given request type via an InternetTask.
     * 
     * @param talnolorFragmentToAttachTo The fragment to attach the connection overview to.
     * @param reqType The request type.
     */
    public void loadLaterFrom(de.talnolor.framework.TalnolorFragment talnolorFragmentToAttachTo, String reqType) {
        // Same as loadEarlierFrom, but with modeSecond for the later page.
        searchResult.setRequestType(reqType);
        requestMode = modeSecond;
        pendingTask = new de.talnolor.framework.QuestionDialog
            (talnolorContext
             , de.talnolor.framework.MessageStrings.get("CP2W_ASK_INET")
             , this
             , new NavigateAction
                 (talnolorContext
                  , talnolorFragmentToAttachTo
                  , this
                  , 7)
             , 0);
        talnolorContext.getNavigator().showDialog((de.talnolor.framework.DialogPage) (de.talnolor.framework.QuestionDialog) pendingTask);
    }
    
    /**
     * Callbacks notified by the paging branches of run(); when it holds any, run() calls them
     * instead of opening the overview itself.
     */
    private Vector listeners = new Vector();
    
    public void addListener(UiThreadRunnable runnable) {
        listeners.addElement(runnable);
    }

    public void removeListener(UiThreadRunnable runnable) {
        listeners.removeElement(runnable);
    }
    
    /**
     * Aufrufender Bildschirm
     */
    de.talnolor.framework.TalnolorFragment parentContext;

    // Auf- und Zuklappen einer Anfragetyp-Gruppe
    private de.talnolor.framework.MenuEntry toggleGroupCommand = 
        new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.get("toggleGroupCommand")
                      , de.talnolor.framework.MenuEntry.TYPE_SCREEN
                      , 10);

    /**
     * Bestimmt die frueheste Zeit der angezeigten Verbindungen, abhaengig von
     * der letzten Blaetterrichtung.
     */
    private void updateEarliestTime() {
        // Sets earliestTime from the displayed connections and leaves it unchanged for an empty
        // list. After paging later it looks at the last ten connections, otherwise at the first
        // eleven: with 25 connections that is indexes 15 to 24 or 0 to 10; with 3 connections both
        // give 0 to 2.
        if (searchResult.size() == 0) {
            return;
        }
        
        int firstIndex;
        int lastIndex;
        if (pageDirection == 1) {
            firstIndex = Math.max(0,searchResult.size() - 10);
            lastIndex  = searchResult.size() - 1;
        }
        else {
            lastIndex  = Math.min(10, searchResult.size() - 1);
            firstIndex = 0;
        }
        
        // Departure searches take the departure of the first section of the first connection in
        // the window; arrival searches take the final arrival of the last connection in the
        // window.
        if (searchResult.getRequest().isDeparture()) {
            Connection con = searchResult.get(firstIndex);
            earliestTime =
                TimeOfDay.at(con.getDate(), con.getDepartureTime(0));
      
            con = searchResult.get(lastIndex);
            TimeOfDay.at(con.getDate(),con.getDepartureTime( 0 ));
        } else {
            Connection con = searchResult.get(firstIndex);
            TimeOfDay.at(con.getDate(),con.getArrivalTime(con.getSectionCount() - 1));
      
            con = searchResult.get(lastIndex);  
            earliestTime = TimeOfDay.at(con.getDate(), con.getArrivalTime(con.getSectionCount() - 1));
        }
    }
    
}
