/*
 * Lists stored search requests, either connections or departure boards, or stored locations, and
 * keeps the preference stores behind them. Changes go into favoritenlist_reqp, which holds the
 * serialized requests by key, favoritenlist_data, which holds ISFAVORITE, TIMESTAMP and USAGELEVEL
 * values per key, and favoritenloc, which holds the location names marked as favorites. Every
 * write through these helpers bumps latestChangeTime, so open lists reload on their next resume or
 * broadcast. Reloads and deletions run on a background thread: a dialog answer or a stale check
 * sets loadState, and run() acts on it, then loadList rebuilds the rows and hands them to
 * setItems. Menu commands arrive in onCommand, and dialog answers come back by number through
 * onToggle and onAction.
 */
package de.talnolor.main;

import de.talnolor.framework.FormScreen;
import de.talnolor.framework.TextInputField;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ShortcutScreen;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.BaseScreen;
import de.talnolor.framework.GpsManager;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.AlertDialogTask;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.LocationSelectPage;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PlanManager;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.TalnolorScreen;
import de.talnolor.framework.RequestState;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The Runnable side is the loading thread started by refreshIfStale and onToggle, and BoardActions
 * lets the home-location picker report back through onLocationResult.
 */
public class FavoritesListScreen
extends BaseScreen
implements MenuHandler, ActionListener, BoardActions, ToggleListener, Runnable {
    /**
     * Starts at 1 rather than 0, so on a new screen loadedAt (0) is always below
     * newestChangeTime() and the first refreshIfStale for a non-location list reloads.
     */
    private static long latestChangeTime = 1L;
    /**
     * Set by addConnectionRow when a row it actually inserts has a synced request, and read later
     * in the same loadList to add syncRow.
     */
    boolean needsSyncRow;
    private FormScreen editDialog;
    /**
     * Work for run(): 1 deletes the entry keyed by entryR, 2 deletes every stored request, 3 only
     * reloads. Steps 1 and 2 reset it to 0 once done, and refreshIfStale will not start a reload
     * while it is 1 or 2.
     */
    private int loadState;
    private JourneyStop selectHomeRow;
    /**
     * Fixed rows that loadList puts above the sorted entries; onCommand recognises them by
     * identity, not by key.
     */
    private JourneyStop currentLocationRow;
    private JourneyStop currentTripRow;
    private JourneyStop currentLocationConnRow;
    /**
     * Last GPS position read by loadList, used only by the distance comparison in sortsBefore.
     */
    private int originY;
    private int originX;
    /**
     * Only the sorted data rows, with no header, placeholder, separator or legend rows, so
     * cmdMarkFav can re-sort one row with insertSorted and map its index back to the list by
     * adding headerCount.
     */
    private Vector entries;
    /**
     * Location types kept by matchesTypeFilter; null lets every type through.
     */
    private int[] allowedTypes;
    /**
     * The array last handed to setItems by loadList; filterRows always filters this full set, not
     * the list currently shown.
     */
    private JourneyStop[] rows = null;
    /**
     * True until loadList has finished, and set again by onToggle before a reload thread starts;
     * while it is true, onCommand ignores row commands.
     */
    private boolean loading = true;
    /**
     * Key of the request waiting for the delete confirmation; run() step 1 uses it and then clears
     * it.
     */
    private String entryR = null;
    private final int stateDeleteOne = 1;
    private final int stateDeleteAll = 2;
    private final int stateReload = 3;
    /**
     * Screen shown again on back or done. When it is a ConnectionRequestScreen or a
     * DepartureRequestScreen, a chosen location is passed to it instead of opening an info page.
     */
    private TalnolorFragment parentScreen = null;
    /**
     * -1 and -2 keep only done and select and hand the chosen request to delegateDialog or
     * widgetHandler. 3 lists locations, 1 lists requests whose type is not 1, 2 lists only type 1
     * requests, and 0 lists all of them.
     */
    private int mode = 0;
    /**
     * 1 is the history list (its header and placeholder texts differ), 2 inserts only favorite
     * rows, and 0 sorts favorites ahead and adds the header rows.
     */
    private int listType = 0;
    /**
     * The three sort commands each store a sort order and replace this screen with a new one built
     * with the same mode, listType and parent.
     */
    private MenuEntry cmdTime = new MenuEntry(MessageStrings.get("CMD_TIME"), MenuEntry.TYPE_SCREEN, 4);
    private MenuEntry cmdStart = new MenuEntry(MessageStrings.get("CMD_START"), MenuEntry.TYPE_SCREEN, 5);
    private MenuEntry cmdDest = new MenuEntry(MessageStrings.get("CMD_DEST"), MenuEntry.TYPE_SCREEN, 6);
    private MenuEntry cmdDelete = new MenuEntry(MessageStrings.get("CMD_DELETE"), MenuEntry.ITEM, 8);
    private MenuEntry cmdDeleteHistory = new MenuEntry(MessageStrings.get("CMD_DELETEFAVHIS"), MenuEntry.TYPE_SCREEN, 10);
    private MenuEntry cmdDownloadFav = new MenuEntry(MessageStrings.get("CMD_DOWNLOADFAV"), MenuEntry.TYPE_SCREEN, 2);
    private MenuEntry cmdCallP2w = new MenuEntry(MessageStrings.get("CALL_P2W"), MenuEntry.ITEM, 3);
    /**
     * Location that the edit or delete dialogs act on. startEditStation or askDeleteStation sets
     * it, and onToggle steps 5 and 7 read it after confirmation.
     */
    private Location selectedStation = null;
    protected final MenuEntry cmdMarkFav = new MenuEntry(MessageStrings.get("CMD_MARKFAV"), MenuEntry.ITEM, 0);
    private final MenuEntry cmdDeleteStation = new MenuEntry(MessageStrings.get("CMD_DELETE"), MenuEntry.ITEM, 5);
    private final MenuEntry cmdEdit = new MenuEntry(MessageStrings.get("CMD_EDIT"), MenuEntry.ITEM, 6);
    private final MenuEntry cmdAbort = new MenuEntry(MessageStrings.get("CMD_ABORT"), MenuEntry.CANCEL, 2);
    private MenuEntry cmdWap = new MenuEntry(MessageStrings.get("CMD_WAP"), MenuEntry.ITEM, 7);
    /**
     * The change time the shown rows reflect: the location store time in mode 3, otherwise
     * newestChangeTime(). refreshIfStale reloads once a newer time appears.
     */
    private long loadedAt = 0L;
    /**
     * Shortcut dialog opened for a request in mode -1; done and back finish it when it is set.
     */
    ShortcutScreen delegateDialog = null;
    /**
     * Count (0 to 2) of fixed rows inserted above the sorted rows. It is the offset between an
     * index in entries and the row's position on screen.
     */
    private int headerCount = 0;
    private boolean awaitingAuth = false;
    /**
     * Receiver for mode -2; when it is null in that mode, run() only shows a hint dialog.
     */
    private SearchCallback widgetHandler;
    /**
     * Created once in the constructor and reused by every reload, so onCommand and filterRows can
     * compare rows to them by identity.
     */
    private JourneyStop syncRow;
    private JourneyStop historyMoreRow;
    /**
     * 0 newest first, 1 by start then destination, 2 by destination then start, 3 by distance from
     * the GPS position, 4 by usage level then newest.
     */
    private int sortOrder;

    /**
     * Same as the full constructor with no search callback, so it suits every mode except -2.
     */
    public FavoritesListScreen(TalnolorContext talnolor, int n, int n2, TalnolorFragment parent) {
        this(talnolor, n, n2, parent, null);
    }

    /**
     * Builds the menu for the mode and the header and wait rows. No data is read here; the first
     * load comes from refreshIfStale when the screen resumes.
     */
    public FavoritesListScreen(TalnolorContext talnolor, int n, int n2, TalnolorFragment parent, SearchCallback searchCallback) {
        super(talnolor);
        this.addMenuItem(this.backCommand);
        this.widgetHandler = searchCallback;
        AppConfig.setIcon(this.cmdDeleteHistory, new ImageButtonDef(this.talnolorContext, "haf_options", "DELETE"));
        this.syncRow = new JourneyStop(this.talnolorContext, MessageStrings.get("REQ_SYNC_MULTIPLE"));
        this.historyMoreRow = new JourneyStop(this.talnolorContext, MessageStrings.get("HISTORY"));
        this.parentScreen = parent;
        this.mode = n;
        this.listType = n2;
        // The sort order has to be known before the GPS check below, which starts location updates
        // only for distance sorting (3). Tracking is added only when the config has
        // URL_MATCHME_SERVER.
        this.sortOrder = this.computeSortOrder();
        if (this.sortOrder == 3) {
            GpsManager.getInstance(this.talnolorContext).start(90000L, 60000L);
            if (this.talnolorContext.getConfig().has("URL_MATCHME_SERVER")) {
                GpsManager.getInstance(this.talnolorContext).startTracking(90000L, 60000L);
            }
        }
        // The picker modes drop every item added so far, including the back command added above,
        // so done and select are their only commands.
        if (this.mode == -1 || this.mode == -2) {
            this.clearMenuItems();
        }
        this.addMenuItem(this.doneCommand);
        this.addMenuItem(this.selectCommand);
        if (this.mode != -1 && this.mode != -2) {
            if (3 == this.mode) {
                this.addMenuItem(this.cmdDeleteStation);
                this.addMenuItem(this.cmdMarkFav);
                this.addMenuItem(this.cmdEdit);
            } else {
                this.addMenuItem(this.cmdDelete);
                this.addMenuItem(this.cmdMarkFav);
                // && binds tighter than ||: the push command appears for mode 1 with a P2W server
                // or for mode 2 with a departure-board server, and for no other case.
                if (this.talnolorContext.getConfig().hasP2wServer() && this.mode == 1 || this.talnolorContext.getConfig().hasAbfahrtstafelServer() && this.mode == 2) {
                    this.addMenuItem(this.cmdCallP2w);
                }
            }
        }
        this.setMenuHandler(this);
        // The wait row stays as the status until loadList replaces it with LIST_INIT.
        this.setStatusItem(new JourneyStop(this.talnolorContext, MessageStrings.get("AW_MOMENT")));
        String string = this.listType == 1 ? MessageStrings.get("HISTORY") : MessageStrings.get("FAVORITEN");
        // Header text is HISTORY for listType 1 and FAVORITEN otherwise, shown bold with no line
        // limit.
        JourneyStop journeyStop = new JourneyStop(this.talnolorContext, TalnolorApp.currentInstance, string);
        journeyStop.setMaxLines(0);
        journeyStop.setAlignments(new String[]{"B"});
        this.setHeader(journeyStop);
    }

    /**
     * Reloads on three grounds: awaitingAuth is set and there is no home location; in mode 3, the
     * location store changed after loadedAt; in other modes, any of the three change times is
     * newer and no delete is pending. Example: loadedAt 500 and latestChangeTime 900 with
     * loadState 0 give a reload, while the same times with loadState 2 do not, because run()
     * reloads after deleting. The rows are emptied at once so no stale row can be chosen while the
     * thread runs.
     */
    private void refreshIfStale() {
        if (this.awaitingAuth && HomeLocationManager.getHome(this.talnolorContext) == null || 3 == this.mode && this.loadedAt < LocationResolver.getModificationTime(true) || 3 != this.mode && this.loadedAt < FavoritesListScreen.newestChangeTime() && this.loadState != 2 && this.loadState != 1) {
            this.rows = new JourneyStop[0];
            this.setItems(this.rows);
            this.loadState = 3;
            new Thread(this).start();
        }
    }

    @Override
    public void onResumeContent() {
        // The base class resumes first; the stale check then compares change times, which may have
        // moved while other screens were shown.
        super.onResumeContent();
        this.refreshIfStale();
    }

    /**
     * Takes the newest of this class's own writes, DataLoader updates and ConnectionSync syncs.
     * Any of them changes what addConnectionRow shows, through the card and sync icons.
     */
    private static synchronized long newestChangeTime() {
        return Math.max(Math.max(FavoritesListScreen.getLastChangeTime(), DataLoader.getLastUpdateTime()), ConnectionSync.getLastSyncTime());
    }

    /**
     * Last time a favorite store was changed through this class; synchronized like its writers so
     * the long is read whole.
     */
    public static synchronized long getLastChangeTime() {
        return latestChangeTime;
    }

    /**
     * Checks run in order, so the screen-level commands are matched before the generic branch,
     * which handles selection and row commands. The fragment argument tells a select from the edit
     * dialog apart from a select in this list.
     */
    @Override
    public void onCommand(MenuEntry menuEntry, TalnolorFragment fragment) {
        // Done and back leave differently: mode -1 finishes the shortcut dialog if one is open,
        // mode -2 resets the widget callback, and the other modes show the parent screen again.
        if (menuEntry == this.doneCommand || menuEntry == this.backCommand) {
            if (this.mode == -1) {
                if (this.delegateDialog != null) {
                    this.delegateDialog.finish();
                }
            } else if (this.mode == -2) {
                this.widgetHandler.reset();
            } else {
                this.talnolorContext.getTalnolorApp().show(this.parentScreen, this, 9);
            }
        } else if (menuEntry == this.cmdEdit) {
            this.startEditStation();
        } else if (menuEntry == this.selectCommand && fragment == this.editDialog) {
            this.confirmEditStation();
        } else if (menuEntry == this.cmdDeleteStation) {
            this.askDeleteStation();
        } else if (menuEntry == this.cmdAbort && fragment == this.editDialog) {
            this.talnolorContext.getTalnolorApp().show(this, this, 9);
        } else if (menuEntry == this.refreshCommand && this.sortOrder != 0) {
            this.filterRows(this.getStatusText());
        } else if (menuEntry == this.cmdDeleteHistory) {
            // Confirmation id 2 returns through onToggle, which sets loadState 2 so run() deletes
            // every stored request.
            this.talnolorContext.getTalnolorApp().showDialog(new AlertDialogTask(this.talnolorContext, this, MessageStrings.get("RL_ASK_DELETEALL"), 2));
        } else if (menuEntry == this.cmdTime) {
            // The chosen order goes to the relsettings store, and the change-time bump also marks
            // other open lists as stale.
            FavoritesListScreen.setSortOrder(this.talnolorContext, 0);
            this.talnolorContext.getTalnolorApp().show(new FavoritesListScreen(this.talnolorContext, this.mode, this.listType, this.parentScreen), this, 9);
        } else if (menuEntry == this.cmdStart) {
            FavoritesListScreen.setSortOrder(this.talnolorContext, 1);
            this.talnolorContext.getTalnolorApp().show(new FavoritesListScreen(this.talnolorContext, this.mode, this.listType, this.parentScreen), this, 9);
        } else if (menuEntry == this.cmdDest) {
            FavoritesListScreen.setSortOrder(this.talnolorContext, 2);
            this.talnolorContext.getTalnolorApp().show(new FavoritesListScreen(this.talnolorContext, this.mode, this.listType, this.parentScreen), this, 9);
        } else if (menuEntry == this.cmdDownloadFav) {
            // Opens the sync screen for downloading; this screen stays its parent.
            this.talnolorContext.getTalnolorApp().show(new ConnectionSync(this.talnolorContext, this), this, 7);
        } else if (menuEntry != this.backCommand && menuEntry != this.helpCommand && menuEntry != this.refreshCommand && !this.loading) {
            String string;
            JourneyStop journeyStop = this.getSelectedItem();
            // A select with nothing chosen shows an error whose action id 1 opens a new connection
            // request screen.
            if (menuEntry == this.selectCommand && journeyStop == null) {
                this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_ERROR"), MessageStrings.get("RL_NOREL"), this, 1));
            } else if (journeyStop != null) {
                // The history row opens a second list of the same mode with listType 1 and this
                // screen as its parent, so back returns here.
                if (menuEntry == this.selectCommand && this.historyMoreRow == journeyStop) {
                    this.talnolorContext.getTalnolorApp().show(new FavoritesListScreen(this.talnolorContext, this.mode, 1, this), this, 7);
                } else if (menuEntry == this.selectCommand && this.syncRow == journeyStop) {
                    // Tablets post the sync screen as a page with a title; other devices show it
                    // over this screen.
                    ConnectionSync syncCall = new ConnectionSync(this.talnolorContext, this);
                    if (de.talnolor.framework.Screen.tablet) {
                        syncCall.setTitle(MessageStrings.get("REQ_SYNC_MULTIPLE"));
                        this.talnolorContext.getTalnolorApp().postPage((TalnolorFragment)syncCall);
                    } else {
                        this.talnolorContext.getTalnolorApp().show(syncCall, this, 7);
                    }
                } else if (menuEntry == this.selectCommand && this.selectHomeRow == journeyStop) {
                    LocationSelectPage locationSelectPage = new LocationSelectPage(this.talnolorContext, MessageStrings.get("TMH_HOME_SELECT"), this, this, 6, null, null, false, false);
                    this.talnolorContext.getTalnolorApp().showScreen(locationSelectPage, null, "favorites", 7);
                } else if (menuEntry == this.selectCommand && this.currentLocationRow == journeyStop) {
                    // Location type 98 stands for the current position here; connectionKey also
                    // maps type 98 to "current pos". A connection or departure parent gets it with
                    // result code 10 or 2; otherwise an info page opens.
                    Location location = new Location();
                    location.setLocType(98);
                    if (this.listType == 0 && this.parentScreen instanceof BoardActions && this.parentScreen instanceof ConnectionRequestScreen) {
                        ((BoardActions)this.parentScreen).onLocationResult(location, 10);
                    } else if (this.listType == 0 && this.parentScreen instanceof BoardActions && this.parentScreen instanceof DepartureRequestScreen) {
                        ((BoardActions)this.parentScreen).onLocationResult(location, 2);
                    } else {
                        LocationInfoPage.openLocation(this.talnolorContext, location, this);
                    }
                } else if (menuEntry == this.selectCommand && this.currentTripRow == journeyStop) {
                    // Records request state 10 before starting the trip matching page.
                    RequestState.record(this.talnolorContext, 10);
                    new MatchMePage(this.talnolorContext, this).startMatch(true, this);
                } else if (menuEntry == this.selectCommand && this.currentLocationConnRow == journeyStop) {
                    new ConnectionRequestScreen(this.talnolorContext).selectHome();
                } else {
                    SearchRequest searchRequest;
                    int n;
                    // Select acts on the stored key, which is the location name in mode 3 and the
                    // request key in other modes. Placeholder rows have "no select" as key; a row
                    // with a null key does nothing.
                    if (menuEntry == this.selectCommand) {
                        string = journeyStop.getKey();
                        if (string == null) {
                            return;
                        }
                        if (this.mode == -1) {
                            // Re-reads the stored request and replaces its names with the stored
                            // locations by the same name. Type 0 also re-resolves the destination
                            // and gets an arrow title; other types get a dash title. The shortcut
                            // dialog gets 1 for type 1 and 2 otherwise.
                            searchRequest = FavoritesListScreen.loadConnection(this.talnolorContext, string);
                            n = searchRequest.getType() == 1 ? 1 : 2;
                            searchRequest.setStart(LocationResolver.findByName(this.talnolorContext, searchRequest.getStart().getName()));
                            String title;
                            if (searchRequest.getType() == 0) {
                                searchRequest.setDestination(LocationResolver.findByName(this.talnolorContext, searchRequest.getDestination().getName()));
                                title = searchRequest.getStart().getName() + " -> " + searchRequest.getDestination().getName();
                            } else {
                                title = searchRequest.getStart().getName() + " - " + searchRequest.getDestination().getName();
                            }
                            this.delegateDialog = new ShortcutScreen(this.talnolorContext, n, searchRequest, title, this, this.mode);
                            if (de.talnolor.framework.Screen.tablet) {
                                this.talnolorContext.getTalnolorApp().postPage(this.delegateDialog);
                            } else {
                                this.talnolorContext.getTalnolorApp().show(this.delegateDialog, this, 7);
                            }
                        } else if (this.mode == -2) {
                            // For the widget the request is resolved the same way and passed
                            // straight to the callback; no screen opens.
                            searchRequest = FavoritesListScreen.loadConnection(this.talnolorContext, string);
                            searchRequest.setStart(LocationResolver.findByName(this.talnolorContext, searchRequest.getStart().getName()));
                            if (searchRequest.getType() == 0) {
                                searchRequest.setDestination(LocationResolver.findByName(this.talnolorContext, searchRequest.getDestination().getName()));
                            }
                            this.widgetHandler.applyRequest(searchRequest);
                        } else if (this.mode == 3) {
                            // Mode 3 keys are location names, so the row's location is looked up
                            // again by name rather than taken from the row data.
                            Location location = LocationResolver.findByName(this.talnolorContext, string);
                            if (this.listType == 0 && this.parentScreen instanceof BoardActions && this.parentScreen instanceof ConnectionRequestScreen) {
                                ((BoardActions)this.parentScreen).onLocationResult(location, 10);
                            } else if (this.listType == 0 && this.parentScreen instanceof BoardActions && this.parentScreen instanceof DepartureRequestScreen) {
                                ((BoardActions)this.parentScreen).onLocationResult(location, 2);
                            } else {
                                LocationInfoPage.openLocation(this.talnolorContext, location, this);
                            }
                        } else {
                            // Other modes open the stored request for searching, without push.
                            this.openConnection(string, false);
                        }
                    }
                    // These row commands refuse the placeholder and legend rows keyed "no select"
                    // as well as null keys.
                    if (menuEntry == this.cmdCallP2w) {
                        String string2 = journeyStop.getKey();
                        if (string2 == null || "no select".equals(string2)) {
                            return;
                        }
                        this.openConnection(string2, true);
                    } else if (menuEntry == this.cmdDelete) {
                        // The key is kept until the confirmation with id 1 comes back through
                        // onToggle and run() step 1 deletes it.
                        this.entryR = journeyStop.getKey();
                        if (this.entryR == null || "no select".equals(this.entryR)) {
                            return;
                        }
                        searchRequest = FavoritesListScreen.loadConnection(this.talnolorContext, journeyStop.getKey());
                        // The question names the start and destination of the stored request
                        // between the two message parts.
                        this.talnolorContext.getTalnolorApp().showDialog(new AlertDialogTask(this.talnolorContext, this, MessageStrings.get("RL_ASK_DELETE1") + searchRequest.getStart().getName() + " -> " + searchRequest.getDestination().getName() + MessageStrings.get("RL_ASK_DELETE2"), 1));
                    } else if (menuEntry == this.cmdMarkFav) {
                        if ((string = journeyStop.getKey()) == null || "no select".equals(string)) {
                            return;
                        }
                        // Mode 3 flips the mark in the favoritenloc store; the right icon changes
                        // before the store write. Adding does nothing for a name that
                        // LocationResolver does not know, though the icon is still changed.
                        if (this.mode == 3) {
                            if (FavoritesListScreen.isFavoriteLocation(this.talnolorContext, string)) {
                                journeyStop.setRightIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "FAV_OFF"));
                                FavoritesListScreen.removeLocation(this.talnolorContext, string);
                            } else {
                                journeyStop.setRightIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "FAV"));
                                FavoritesListScreen.addLocationFavorite(this.talnolorContext, string);
                            }
                            this.refresh();
                        } else {
                            // Request rows flip the ISFAVORITE flag to "1" or "0" without changing
                            // the timestamp or usage level, then bump the change time.
                            PrefStore prefStore = PrefStore.open(this.talnolorContext, "favoritenlist_data");
                            if (FavoritesListScreen.isFavoriteKey(this.talnolorContext, string)) {
                                journeyStop.setRightIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "FAV_OFF"));
                                prefStore.put(string + "ISFAVORITE", "0");
                            } else {
                                journeyStop.setRightIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "FAV"));
                                prefStore.put(string + "ISFAVORITE", "1");
                            }
                            latestChangeTime = System.currentTimeMillis();
                        }
                        // In listType 0 favorites sort ahead, so a toggled row may move: it is
                        // taken out of entries, placed again by binary insertion, and the
                        // on-screen row is moved by the same amount plus the header offset.
                        // Example: headerCount 1, row at index 4 placed at 0 gives moveItem(5, 1).
                        if (this.listType == 0) {
                            int n2 = this.entries.indexOf(journeyStop);
                            this.entries.remove(n2);
                            int n3 = this.insertSorted(this.entries, journeyStop);
                            this.moveItem(n2 + this.headerCount, n3 + this.headerCount);
                        }
                        // Other screens receive the broadcast in onMessage and reload if stale;
                        // this screen ignores its own broadcast.
                        this.talnolorContext.getTalnolorApp().broadcast(this);
                        this.refresh();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every row in a local vector and publishes them with a single setItems. It runs on
     * the thread started by run() and also directly from onLocationResult.
     */
    private void loadList() {
        Vector vector = new Vector();
        // A position of 0,0 counts as no fix. If it is still 0,0 after requesting one, the list
        // falls back to newest-first, because distances from 0,0 would be meaningless.
        if (this.sortOrder == 3) {
            GpsManager gpsTracker = GpsManager.getInstance(this.talnolorContext);
            if (gpsTracker.getX() == 0 && gpsTracker.getY() == 0) {
                gpsTracker.requestFix();
            }
            this.originY = gpsTracker.getY();
            this.originX = gpsTracker.getX();
            if (this.originX == 0 && this.originY == 0) {
                this.sortOrder = 0;
            }
        }
        if (this.mode == 3) {
            // Taken before reading, so a location change during the load still counts as newer on
            // the next stale check.
            this.loadedAt = LocationResolver.getModificationTime(true);
            Enumeration<Location> enumeration = LocationResolver.getLocations(this.talnolorContext, (int[])null).elements();
            while (enumeration.hasMoreElements()) {
                Location location = enumeration.nextElement();
                // Each location that passes the type filter is inserted at its sorted place by
                // addStationRow; listType 2 keeps only favorites.
                if (!this.matchesTypeFilter(location)) continue;
                this.addStationRow(vector, location);
            }
            // entries is copied before the header rows are added, so it holds only the sorted data
            // rows.
            this.entries = new Vector();
            Enumeration enumeration1 = vector.elements();
            while (enumeration1.hasMoreElements()) {
                this.entries.addElement(enumeration1.nextElement());
            }
            this.headerCount = 0;
            // The current-location and trip rows appear only in the plain list (listType 0) opened
            // from a TalnolorScreen; the trip row needs the matching server.
            if (this.listType == 0 && this.parentScreen instanceof TalnolorScreen) {
                this.currentLocationRow = new JourneyStop(this.talnolorContext, null, new String[]{MessageStrings.get("LOC_CURRENT"), ""}, new String[]{"BL", "BR"});
                this.currentLocationRow.setLeftIcon(new ImageButtonDef(this.talnolorContext, "haf_currpos"));
                this.currentLocationRow.setStyle("TA_LIST_MEMBER");
                vector.insertElementAt(this.currentLocationRow, 0);
                this.headerCount++;
                if (this.talnolorContext.getConfig().has("URL_MATCHME_SERVER")) {
                    this.currentTripRow = new JourneyStop(this.talnolorContext, null, new String[]{MessageStrings.get("CURRENT_TRIP"), ""}, new String[]{"BL", "BR"});
                    this.currentTripRow.setLeftIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "LASTTRAIN"));
                    this.currentTripRow.setStyle("TA_LIST_MEMBER");
                    vector.insertElementAt(this.currentTripRow, 1);
                    this.headerCount++;
                }
            }
            // Styles are set only after the header rows exist, since styleRows works from the
            // headerCount offset.
            this.styleRows(vector, this.headerCount);
            // The hint row appears only when there are neither locations nor header rows.
            if (vector.isEmpty()) {
                JourneyStop journeyStop = new JourneyStop(this.talnolorContext, MessageStrings.get("FAV_DESCR_LOCATION_ADD"));
                journeyStop.setAlignments(new String[]{" C"});
                journeyStop.setMaxLines(0);
                journeyStop.setKey("no select");
                vector.addElement(journeyStop);
            }
        } else {
            new Vector();
            // Taken before reading the store, so a write during the load will later count as newer
            // than the shown rows.
            this.loadedAt = FavoritesListScreen.newestChangeTime();
            this.needsSyncRow = false;
            Enumeration enumeration = PrefStore.open(this.talnolorContext, "favoritenlist_reqp").keys();
            while (enumeration.hasMoreElements()) {
                String string = (String)enumeration.nextElement();
                SearchRequest searchRequest = FavoritesListScreen.loadConnection(this.talnolorContext, string);
                // The widget picker lists only requests for which DataLoader already has channel
                // data.
                if (this.mode == -2) {
                    if (DataLoader.hasChannelData(this.talnolorContext, searchRequest, null)) {
                        this.addConnectionRow(vector, string, searchRequest);
                    }
                    continue;
                }
                // A row is kept in mode 0 or -1, in mode 2 when its type is 1, and in mode 1 when
                // its type is not 1. Example: a type 1 request in mode 1 is skipped.
                if (this.mode != 0 && -1 != this.mode && (2 != this.mode || searchRequest.getType() != 1) && (1 != this.mode || searchRequest.getType() == 1)) continue;
                this.addConnectionRow(vector, string, searchRequest);
            }
            this.entries = new Vector();
            Enumeration enumeration1 = vector.elements();
            while (enumeration1.hasMoreElements()) {
                this.entries.addElement(enumeration1.nextElement());
            }
            this.headerCount = 0;
            // The current-location connection row appears only for connections (mode 1) in the
            // plain list opened from a TalnolorScreen.
            if (this.listType == 0 && 1 == this.mode && this.parentScreen instanceof TalnolorScreen) {
                this.currentLocationConnRow = new JourneyStop(this.talnolorContext, null, new String[]{MessageStrings.get("LOC_CURRENT") + "\n" + MessageStrings.get("TMH_HOME_SELECT"), ""}, new String[]{"BL", "BR"});
                this.currentLocationConnRow.setRightIcon(new ImageButtonDef(this.talnolorContext, "haf_map", "ADDRESS"));
                this.currentLocationConnRow.setLeftIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "CONNECTION"));
                this.currentLocationConnRow.setStyle("TA_LIST_MEMBER");
                vector.insertElementAt(this.currentLocationConnRow, 0);
                this.headerCount++;
            }
            this.styleRows(vector, this.headerCount);
            // Outside listType 0 the sync row goes first and loses its commands; in listType 0 it
            // is added after the separator instead.
            if (this.needsSyncRow && this.listType != 0) {
                this.syncRow.setStyle("TA_NEXT");
                this.syncRow.setSortText(null);
                this.syncRow.setCommands(new MenuEntry[0]);
                vector.insertElementAt(this.syncRow, 0);
            }
            if (vector.isEmpty()) {
                // The hint depends on the mode and listType: widget text for -2, history or
                // favorites text otherwise, with the departure-board variant for mode 2.
                JourneyStop journeyStop = this.mode == -2 ? new JourneyStop(this.talnolorContext, MessageStrings.get("WIDGET_DESCR_ADD")) : new JourneyStop(this.talnolorContext, this.listType == 1 ? (this.mode == 2 ? MessageStrings.get("HISTORY_DESCR_ANAB_ADD") : MessageStrings.get("HISTORY_DESCR_ADD")) : (this.mode == 2 ? MessageStrings.get("FAV_DESCR_ANAB_ADD") : MessageStrings.get("FAV_DESCR_ADD")));
                journeyStop.setMaxLines(0);
                journeyStop.setAlignments(new String[]{" C"});
                journeyStop.setKey("no select");
                vector.addElement(journeyStop);
            }
            // The picker modes put a description row first, keyed "no select" so it cannot be
            // chosen.
            if (this.mode == -2) {
                JourneyStop journeyStop = new JourneyStop(this.talnolorContext, MessageStrings.get("WIDGET_DESCR"));
                journeyStop.setKey("no select");
                vector.insertElementAt(journeyStop, 0);
            }
            if (this.mode == -1) {
                JourneyStop journeyStop = new JourneyStop(this.talnolorContext, MessageStrings.get("SHF_DESCR"));
                journeyStop.setKey("no select");
                vector.insertElementAt(journeyStop, 0);
            }
        }
        // The favorites-only list ends its rows with a separator and, when the config allows
        // history and the mode is not a picker, the reused history row.
        if (this.listType == 2) {
            JourneyStop separator = new JourneyStop(this.talnolorContext, "");
            separator.setKey("no select");
            separator.setStyle("TA_SEPARATOR");
            vector.addElement(separator);
            if (this.talnolorContext.getConfig().showFavoritesHistory() && this.mode != -1 && this.mode != -2) {
                this.historyMoreRow.setStyle("TA_NEXT");
                this.historyMoreRow.setSortText(null);
                this.historyMoreRow.setCommands(new MenuEntry[0]);
                vector.addElement(this.historyMoreRow);
            }
        }
        // Rows from here on have no sort text, except syncRow. filterRows therefore keeps the
        // separator and legend rows at the bottom, and keeps the sync row first.
        JourneyStop separator = new JourneyStop(this.talnolorContext, "");
        separator.setKey("no select");
        separator.setStyle("TA_SEPARATOR");
        vector.addElement(separator);
        if (this.needsSyncRow && this.listType == 0) {
            this.syncRow.setStyle("TA_NEXT");
            this.syncRow.setSortText(null);
            vector.addElement(this.syncRow);
        }
        if (this.mode != 3) {
            String string = "CARD";
            String string2 = "SYNC";
            if (this.mode == 2) {
                string = "STATION_CARD";
                string2 = "STATION_SYNC";
            }
            // Card legend: offline data is used, OFFLINE_ONLY is not "1" and the legend is not
            // hidden, or a push server exists for this mode. The sync legend below needs the push
            // server.
            if (this.talnolorContext.getConfig().useOfflineData() && !"1".equals(this.talnolorContext.getConfig().get("OFFLINE_ONLY")) && !this.talnolorContext.getConfig().isCardLegendHidden() || this.talnolorContext.getConfig().hasP2wServer() && this.mode == 1 || this.talnolorContext.getConfig().hasAbfahrtstafelServer() && this.mode == 2) {
                JourneyStop journeyStop = new JourneyStop(this.talnolorContext, new ImageButtonDef(this.talnolorContext, "haf_buttons", string), MessageStrings.get("FAV_DESCR_CARD"));
                journeyStop.setMaxLines(0);
                journeyStop.setKey("no select");
                journeyStop.setStyle("FAV_LEGEND");
                journeyStop.setAlignments(new String[]{" "});
                journeyStop.setSortText(null);
                vector.addElement(journeyStop);
            }
            if (this.talnolorContext.getConfig().hasP2wServer() && this.mode == 1 || this.talnolorContext.getConfig().hasAbfahrtstafelServer() && this.mode == 2) {
                JourneyStop journeyStop = new JourneyStop(this.talnolorContext, new ImageButtonDef(this.talnolorContext, "haf_buttons", string2), MessageStrings.get("FAV_DESCR_SYNC"));
                journeyStop.setMaxLines(0);
                journeyStop.setKey("no select");
                journeyStop.setStyle("FAV_LEGEND");
                journeyStop.setAlignments(new String[]{" "});
                journeyStop.setSortText(null);
                vector.addElement(journeyStop);
            }
        }
        JourneyStop journeyStop = new JourneyStop(this.talnolorContext, new ImageButtonDef(this.talnolorContext, "haf_buttons", "FAV"), MessageStrings.get("FAV_DESCR_MARK_ON"));
        journeyStop.setMaxLines(0);
        journeyStop.setKey("no select");
        journeyStop.setStyle("FAV_LEGEND_LAST");
        journeyStop.setAlignments(new String[]{" "});
        journeyStop.setSortText(null);
        // The array replaces the list in one call; only then is loading cleared, which lets
        // onCommand handle row commands again.
        this.rows = new JourneyStop[vector.size()];
        vector.copyInto(this.rows);
        this.setItems(this.rows);
        this.setStatusItem(new JourneyStop(this.talnolorContext, MessageStrings.get("LIST_INIT")));
        this.loading = false;
        this.refresh();
    }

    /**
     * With a single data row it styles element 0 as a button. With more, the first data row is
     * TA_LIST_TOP, the last is TA_LIST_LAST and the ones between are TA_LIST_MEMBER. The alternate
     * flag is set on even indexes only outside listType 0. Example: headerCount 1, size 5,
     * listType 1: index 1 top without flag, 2 flagged, 3 not, 4 last flagged.
     */
    private void styleRows(Vector v, int n) {
        if (v.size() > this.headerCount) {
            if (v.size() == this.headerCount + 1) {
                ((JourneyStop)v.elementAt(0)).setStyle("TA_LIST_BUTTON");
            } else {
                for (int i = this.headerCount + 1; i < v.size() - 1; ++i) {
                    ((JourneyStop)v.elementAt(i)).setAlternatingStyle("TA_LIST_MEMBER", i % 2 == 0 && this.listType != 0);
                }
                ((JourneyStop)v.elementAt(this.headerCount)).setAlternatingStyle("TA_LIST_TOP", this.headerCount % 2 == 0 && this.listType != 0);
                ((JourneyStop)v.elementAt(v.size() - 1)).setAlternatingStyle("TA_LIST_LAST", (v.size() - 1) % 2 == 0 && this.listType != 0);
            }
        }
    }

    /**
     * Row key is the location name and row data the Location, which sortsBefore reads for
     * distance. Only favorites are inserted in listType 2.
     */
    private void addStationRow(Vector vector, Location location) {
        boolean bl = false;
        JourneyStop journeyStop = new JourneyStop(this.talnolorContext, null, new String[]{location.getName(), ""}, new String[]{"BL", "BR"});
        journeyStop.setLeftIcon(BoardFormat.getLocationIcon(this.talnolorContext, location));
        journeyStop.setKey(location.getName());
        journeyStop.setData(location);
        if (!FavoritesListScreen.isFavoriteLocation(this.talnolorContext, location.getName())) {
            journeyStop.setRightIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "FAV_OFF"));
        } else {
            journeyStop.setRightIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "FAV"));
            bl = true;
        }
        journeyStop.setCommands(new MenuEntry[] {this.cmdMarkFav});
        if (bl || this.listType != 2) {
            this.insertSorted(vector, journeyStop);
        }
    }

    /**
     * Type 1 requests show one name, the others start and destination on two lines. The history
     * list adds date and time, with departure or arrival for type 0, and the request description
     * follows on its own line.
     */
    private void addConnectionRow(Vector vector, String string, SearchRequest searchRequest) {
        JourneyStop journeyStop;
        String string2;
        // Sort text begins with the start name for order 1 and the destination name for any other
        // order; only orders 1 and 2 set it.
        String string3 = this.sortOrder == 1 ? searchRequest.getStart().getName() : searchRequest.getDestination().getName();
        if (searchRequest.getType() == 1) {
            journeyStop = new JourneyStop(this.talnolorContext, null, new String[]{searchRequest.getStart().getName(), ""}, new String[]{" L", " R"});
            String string4 = "";
            if (this.listType == 1) {
                TimeOfDay timeOfDay = searchRequest.getTime();
                if (timeOfDay != null) {
                    string4 = MessageStrings.formatDate(this.talnolorContext, timeOfDay) + ", " + MessageStrings.formatTime(timeOfDay);
                }
            }
            if ((string2 = searchRequest.getDescription(this.talnolorContext)).length() > 0) {
                if (string4.length() > 0) {
                    string4 = string4 + "\n";
                }
                string4 = string4 + string2;
            }
            if (string4.length() > 0) {
                journeyStop.setInfoText(string4);
            }
            // Type 1 sort text joins with a space, type 0 without one. Example: order 1, start A,
            // destination B gives "A B" for type 1 and "AB" for type 0.
            if (this.sortOrder == 1) {
                journeyStop.setSortText(string3 + " " + searchRequest.getDestination().getName());
            } else if (this.sortOrder == 2) {
                journeyStop.setSortText(string3 + " " + searchRequest.getStart().getName());
            }
        } else {
            journeyStop = new JourneyStop(this.talnolorContext, null, new String[]{searchRequest.getStart().getName() + "\n" + searchRequest.getDestination().getName(), ""}, new String[]{" L", " R"});
            String string5 = "";
            if (this.listType == 1) {
                TimeOfDay timeOfDay = searchRequest.getTime();
                if (timeOfDay != null) {
                    string5 = MessageStrings.formatDate(this.talnolorContext, timeOfDay) + ", " + MessageStrings.formatTime(timeOfDay);
                    string5 = searchRequest.isDeparture() ? MessageStrings.get("DEPARTURE") + " " + string5 : MessageStrings.get("ARRIVAL") + " " + string5;
                }
            }
            if ((string2 = searchRequest.getDescription(this.talnolorContext)).length() > 0) {
                if (string5.length() > 0) {
                    string5 = string5 + "\n";
                }
                string5 = string5 + string2;
            }
            if (string5.length() > 0) {
                journeyStop.setInfoText(string5);
            }
            if (this.sortOrder == 1) {
                journeyStop.setSortText(string3 + searchRequest.getDestination().getName());
            } else if (this.sortOrder == 2) {
                journeyStop.setSortText(string3 + searchRequest.getStart().getName());
            }
        }
        String string6 = "CARD";
        String string7 = "SYNC";
        String string8 = "CONNECTION";
        if (searchRequest.getType() == 1) {
            string6 = "STATION_CARD";
            string7 = "STATION_SYNC";
            string8 = "STATION";
        }
        // The card icon needs OFFLINE_ONLY not set to "1" and either channel data or a usable
        // offline plan; otherwise the plain icon is used. A synced request gets the sync icon
        // instead.
        ImageButtonDef imageButtonDef = !"1".equals(this.talnolorContext.getConfig().get("OFFLINE_ONLY")) && (DataLoader.hasChannelData(this.talnolorContext, searchRequest, null) || PlanManager.canUseOfflinePlan(this.talnolorContext, searchRequest)) ? new ImageButtonDef(this.talnolorContext, "haf_buttons", string6) : new ImageButtonDef(this.talnolorContext, "haf_buttons", string8);
        boolean bl = false;
        if (ConnectionSync.isConnectionSynced(this.talnolorContext, searchRequest)) {
            imageButtonDef = new ImageButtonDef(this.talnolorContext, "haf_buttons", string7);
            bl = true;
        }
        journeyStop.setLeftIcon(imageButtonDef);
        boolean bl2 = false;
        if (FavoritesListScreen.isConnectionFavorite(this.talnolorContext, searchRequest)) {
            journeyStop.setRightIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "FAV"));
            bl2 = true;
        } else {
            journeyStop.setRightIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "FAV_OFF"));
        }
        journeyStop.setCommands(new MenuEntry[] {this.cmdMarkFav});
        journeyStop.setKey(string);
        // Requests from the current position (type 98) are always kept; others need a start name
        // that LocationResolver still resolves.
        if (searchRequest.getStart().getLocType() == 98 || LocationResolver.resolve(this.talnolorContext, searchRequest.getStart().getName()) != null) {
            journeyStop.setData(searchRequest);
            if (bl2 || this.listType != 2) {
                // needsSyncRow is raised only for synced rows that are actually inserted, so a
                // favorites-only list without synced favorites gets no sync row.
                if (bl) {
                    this.needsSyncRow = true;
                }
                this.insertSorted(vector, journeyStop);
            }
        } else {
            // the start station no longer exists, so the stored entry is dropped
            FavoritesListScreen.removeConnection(this.talnolorContext, string);
        }
    }

    // binary insertion keeping the order defined by sortsBefore
    private int insertSorted(Vector vector, JourneyStop journeyStop) {
        // The search keeps the range from n to n3 and moves left when the middle element returns
        // true from sortsBefore(middle, new row). Otherwise it moves right: n2 is set to n3 so the
        // loop update keeps n3. The new row lands before the first element that returns true.
        // Example: three elements returning false, true, true end at n = 1.
        int n = 0;
        int n2;
        for (int n3 = vector.size(); n != n3; n3 = n2) {
            n2 = (n + n3) / 2;
            if (!this.sortsBefore((JourneyStop)vector.elementAt(n2), journeyStop)) {
                n = n2 + 1;
                n2 = n3;
            }
        }
        // Rows moved by cmdMarkFav lose their top or last style here, which is why they are all
        // reset to the member style.
        journeyStop.setStyle("TA_LIST_MEMBER");
        vector.insertElementAt(journeyStop, n);
        return n;
    }

    /**
     * Returns true when the second row must come before the first. In listType 0, favorites
     * precede non-favorites whatever the sort order, and when both or neither are favorites the
     * sort-order comparison below decides.
     */
    private boolean sortsBefore(JourneyStop journeyStop, JourneyStop journeyStop2) {
        boolean bl = true;
        if (this.mode == 3) {
            if (this.listType == 0) {
                boolean bl2 = FavoritesListScreen.isFavoriteLocation(this.talnolorContext, journeyStop.getKey());
                boolean bl3 = FavoritesListScreen.isFavoriteLocation(this.talnolorContext, journeyStop2.getKey());
                if (!bl2 && bl3) {
                    return bl;
                }
                if (bl2 && !bl3) {
                    return false;
                }
            }
            // Squared distances are compared with no square root, which gives the same order; true
            // when the first row is farther, so nearer rows go ahead.
            if (this.sortOrder == 3) {
                Location location = (Location)journeyStop.getData();
                Location location2 = (Location)journeyStop2.getData();
                double d = (double)(this.originX - location.getCoordY()) * (double)(this.originX - location.getCoordY()) + (double)(this.originY - location.getCoordX()) * (double)(this.originY - location.getCoordX());
                double d2 = (double)(this.originX - location2.getCoordY()) * (double)(this.originX - location2.getCoordY()) + (double)(this.originY - location2.getCoordX()) * (double)(this.originY - location2.getCoordX());
                bl = d > d2;
            } else if (LocationResolver.getUsageRank(this.talnolorContext, journeyStop.getKey()) >= LocationResolver.getUsageRank(this.talnolorContext, journeyStop2.getKey())) {
                bl = false;
            }
        } else if (this.sortOrder != 1 && this.sortOrder != 2) {
            if (this.listType == 0) {
                boolean bl3 = FavoritesListScreen.isConnectionFavorite(this.talnolorContext, (SearchRequest)journeyStop.getData());
                boolean bl4 = FavoritesListScreen.isConnectionFavorite(this.talnolorContext, (SearchRequest)journeyStop2.getData());
                if (!bl3 && bl4) {
                    return bl;
                }
                if (bl3 && !bl4) {
                    return false;
                }
            }
            if (this.sortOrder == 3) {
                Location location = ((SearchRequest)journeyStop.getData()).getStart();
                Location location2 = ((SearchRequest)journeyStop2.getData()).getStart();
                double d = (double)(this.originX - location.getCoordY()) * (double)(this.originX - location.getCoordY()) + (double)(this.originY - location.getCoordX()) * (double)(this.originY - location.getCoordX());
                double d3 = (double)(this.originX - location2.getCoordY()) * (double)(this.originX - location2.getCoordY()) + (double)(this.originY - location2.getCoordX()) * (double)(this.originY - location2.getCoordX());
                if (!(d > d3)) {
                    bl = false;
                }
            } else if (this.sortOrder == 4) {
                int n2 = FavoritesListScreen.getUsageLevel(this.talnolorContext, journeyStop.getKey());
                int n = FavoritesListScreen.getUsageLevel(this.talnolorContext, journeyStop2.getKey());
                if (n2 == n) {
                    if (FavoritesListScreen.getFavoriteTimestamp(this.talnolorContext, journeyStop.getKey()) >= FavoritesListScreen.getFavoriteTimestamp(this.talnolorContext, journeyStop2.getKey())) {
                        bl = false;
                    }
                } else if (n2 >= n) {
                    bl = false;
                }
            } else if (FavoritesListScreen.getFavoriteTimestamp(this.talnolorContext, journeyStop.getKey()) >= FavoritesListScreen.getFavoriteTimestamp(this.talnolorContext, journeyStop2.getKey())) {
                bl = false;
            }
        } else {
            // Alphabetical by sort text through BoardFormat.compare, with the destination name
            // (order 1) or start name (order 2) breaking ties. Rows keyed null or "no select" use
            // an empty tie-break text.
            String string = journeyStop.getKey();
            String string2 = journeyStop.getSortText();
            String string3 = string != null && !string.equals("no select") ? (this.sortOrder == 1 ? ((SearchRequest)journeyStop.getData()).getDestination().getName() : ((SearchRequest)journeyStop.getData()).getStart().getName()) : "";
            String string4 = journeyStop2.getKey();
            String string5 = journeyStop2.getSortText();
            String string6 = string4 != null && !string4.equals("no select") ? (this.sortOrder == 1 ? ((SearchRequest)journeyStop2.getData()).getDestination().getName() : ((SearchRequest)journeyStop2.getData()).getStart().getName()) : "";
            if (BoardFormat.compare(string2, string5) <= 0 && (!string2.equals(string5) || BoardFormat.compare(string3, string6) <= 0)) {
                bl = false;
            }
        }
        return bl;
    }

    public static synchronized boolean isFavoriteStation(TalnolorContext talnolor, Location location) {
        return FavoritesListScreen.isFavoriteLocation(talnolor, location.getName());
    }

    /**
     * A location counts as a favorite when its name is a key in favoritenloc; the stored value is
     * not read.
     */
    public static synchronized boolean isFavoriteLocation(TalnolorContext talnolor, String string) {
        return PrefStore.open(talnolor, "favoritenloc").contains(string);
    }

    /**
     * Type 2 requests are never stored. storeConnection runs first, so the request is saved, its
     * usage level raised and its timestamp set, before the flag is written as "1" or "0".
     */
    public static synchronized void setConnectionFavorite(TalnolorContext talnolor, SearchRequest searchRequest, boolean bl) {
        if (searchRequest.getType() != 2) {
            FavoritesListScreen.storeConnection(talnolor, searchRequest);
            PrefStore prefStore = PrefStore.open(talnolor, "favoritenlist_data");
            prefStore.put(FavoritesListScreen.connectionKey(talnolor, searchRequest) + "ISFAVORITE", bl ? "1" : "0");
            latestChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * A location with an external id that is not known yet is saved before being marked, because
     * addLocationFavorite only marks known names.
     */
    public static synchronized void markStationFavorite(TalnolorContext talnolor, Location location) {
        if (LocationResolver.findByName(talnolor, location.getName()) == null && location.getExtId() != null) {
            LocationResolver.rememberLocation(talnolor, location);
        }
        FavoritesListScreen.addLocationFavorite(talnolor, location.getName());
    }

    /**
     * Takes the location out of the favorite location store.
     */
    public static synchronized void removeFavorite(TalnolorContext talnolor, Location location) {
        PrefStore.open(talnolor, "favoritenloc").remove(location.getName());
        latestChangeTime = System.currentTimeMillis();
    }

    /**
     * Adds the name to the favorite location store, only when the location is known.
     */
    private static synchronized void addLocationFavorite(TalnolorContext talnolor, String string) {
        if (LocationResolver.findByName(talnolor, string) != null) {
            PrefStore.open(talnolor, "favoritenloc").put(string, "");
            latestChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Works on a new request built from the caller's serialized form, so the changes below apply
     * to that object. Names are swapped for stored locations where one exists: start always, and
     * for type 0 also destination and each via slot up to viaCount.
     */
    public static synchronized void storeConnection(TalnolorContext talnolor, SearchRequest searchRequest) {
        if (searchRequest.getType() != 2) {
            Location location;
            int n;
            SearchRequest searchRequest2 = new SearchRequest(searchRequest.serialize());
            PrefStore prefStore = PrefStore.open(talnolor, "favoritenlist_reqp");
            PrefStore prefStore2 = PrefStore.open(talnolor, "favoritenlist_data");
            Location location2 = LocationResolver.findByName(talnolor, searchRequest2.getStart().getName());
            if (location2 != null) {
                searchRequest2.setStart(location2);
            }
            if (searchRequest2.getType() == 0) {
                location = LocationResolver.findByName(talnolor, searchRequest2.getDestination().getName());
                if (location != null) {
                    searchRequest2.setDestination(location);
                }
                for (n = 0; n < ConnectionOptionsScreen.viaCount; ++n) {
                    if (searchRequest2.getVia(n) == null || (location = LocationResolver.findByName(talnolor, searchRequest2.getVia(n).getName())) == null) continue;
                    searchRequest2.setVia(n, location);
                }
            }
            // Requests are always stored with sync state 0; openConnection sets 1 only on the
            // object it passes to showConnection.
            searchRequest2.setSyncState(0);
            String key = FavoritesListScreen.connectionKey(talnolor, searchRequest2);
            // A usage level of 0 means the key is new, so non-favorites are trimmed to MAX_FAV - 1
            // first. Example: MAX_FAV "10" trims to 9, and adding this one gives at most 10.
            // MAX_FAV must parse as an int.
            n = FavoritesListScreen.getUsageLevel(talnolor, key);
            if (n == 0) {
                FavoritesListScreen.trimFavorites(talnolor, Integer.parseInt(talnolor.getConfig().get("MAX_FAV")) - 1);
            }
            prefStore.put(key, searchRequest2.serialize());
            prefStore2.put(key + "TIMESTAMP", String.valueOf(System.currentTimeMillis()));
            prefStore2.put(key + "USAGELEVEL", String.valueOf(n + 1));
            latestChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Counts keys in the request store whose ISFAVORITE flag is "1"; flags for keys no longer in
     * the request store are not counted.
     */
    public static synchronized int countFavorites(TalnolorContext talnolor) {
        int n = 0;
        PrefStore prefStore = PrefStore.open(talnolor, "favoritenlist_reqp");
        Enumeration enumeration = prefStore.keys();
        while (enumeration.hasMoreElements()) {
            String string = (String)enumeration.nextElement();
            if (!FavoritesListScreen.isFavoriteKey(talnolor, string)) continue;
            ++n;
        }
        return n;
    }

    private synchronized int computeSortOrder() {
        if (this.listType == 0) {
        }
        return 0;
    }

    /**
     * Stores the order under "sortorder" in relsettings and bumps the change time.
     */
    private static synchronized void setSortOrder(TalnolorContext talnolor, int n) {
        PrefStore prefStore = PrefStore.open(talnolor, "relsettings");
        prefStore.put("sortorder", String.valueOf(n));
        latestChangeTime = System.currentTimeMillis();
    }

    // rows starting with the text come first, rows containing all words follow
    private void filterRows(String string) {
        // Two groups keep the rows' own order within them: prefix matches (and syncRow) come
        // first, word matches and rows without sort text come last. An empty query keeps every
        // sortable row in the first group. Example: query "ber ham" against "Hamburg Berlin" is
        // not a prefix, but both words occur case-insensitively, so the row goes last.
        Vector vector = new Vector();
        Vector vector2 = new Vector();
        String[] arrstring = BoardFormat.split(string, " ");
        for (int i = 0; i < this.rows.length; ++i) {
            boolean bl = true;
            JourneyStop journeyStop = this.rows[i];
            if (journeyStop.getSortText() == null) {
                if (journeyStop == this.syncRow) {
                    vector.addElement(journeyStop);
                    continue;
                }
                vector2.addElement(journeyStop);
                continue;
            }
            if (string.length() == 0) {
                vector.addElement(journeyStop);
                continue;
            }
            if (journeyStop.getSortText().toUpperCase().startsWith(string.toUpperCase())) {
                vector.addElement(journeyStop);
                continue;
            }
            for (int n = 0; n < arrstring.length; ++n) {
                if (journeyStop.getSortText().toUpperCase().indexOf(arrstring[n].toUpperCase()) != -1) continue;
                bl = false;
            }
            if (!bl) continue;
            vector2.addElement(journeyStop);
        }
        for (int i = 0; i < vector2.size(); ++i) {
            vector.addElement(vector2.elementAt(i));
        }
        // The filtered array goes to setItems but rows keeps the full set, so the next filter
        // starts from all rows again. The first row is selected.
        JourneyStop[] arrjourneyStop = new JourneyStop[vector.size()];
        vector.copyInto(arrjourneyStop);
        this.setItems(arrjourneyStop);
        this.setSelectedIndex(0);
    }

    /**
     * Removes the request and its three data values by key, then bumps the change time.
     */
    private static synchronized void removeConnection(TalnolorContext talnolor, String string) {
        PrefStore.open(talnolor, "favoritenlist_reqp").remove(string);
        PrefStore.open(talnolor, "favoritenlist_data").remove(string + "ISFAVORITE");
        PrefStore.open(talnolor, "favoritenlist_data").remove(string + "TIMESTAMP");
        PrefStore.open(talnolor, "favoritenlist_data").remove(string + "USAGELEVEL");
        latestChangeTime = System.currentTimeMillis();
    }

    public static synchronized boolean isConnectionFavorite(TalnolorContext talnolor, SearchRequest searchRequest) {
        return FavoritesListScreen.isFavoriteKey(talnolor, FavoritesListScreen.connectionKey(talnolor, searchRequest));
    }

    /**
     * Only the exact value "1" counts; a missing flag or "0" is false.
     */
    public static synchronized boolean isFavoriteKey(TalnolorContext talnolor, String string) {
        String string2 = PrefStore.open(talnolor, "favoritenlist_data").get(string + "ISFAVORITE");
        return string2 != null && string2.equals("1");
    }

    /**
     * Builds the favoritenlist1 key from start and destination and requires the record to exist,
     * its options key to match the request's, and field 6 to be "1".
     */
    private static synchronized boolean isMatchedFavorite(TalnolorContext talnolor, SearchRequest searchRequest) {
        String string;
        boolean bl = false;
        String string2 = BoardFormat.joinKey(new String[]{searchRequest.getStart().getName(), searchRequest.getDestination().getName()});
        if (PrefStore.open(talnolor, "favoritenlist1").contains(string2) && FavoritesListScreen.parseConnection(talnolor, string2).getOptionsKey(talnolor).equals(searchRequest.getOptionsKey(talnolor)) && (string = FavoritesListScreen.getFavoriteField(talnolor, string2, 6)) != null && string.equals("1")) {
            bl = true;
        }
        return bl;
    }

    /**
     * True for a location marked as favorite, or one that is the start or destination of any
     * stored request.
     */
    public static synchronized boolean isStationInFavorites(TalnolorContext talnolor, Location location) {
        if (!FavoritesListScreen.isFavoriteLocation(talnolor, location.getName())) {
            Enumeration enumeration = PrefStore.open(talnolor, "favoritenlist_reqp").keys();
            while (enumeration.hasMoreElements()) {
                SearchRequest searchRequest = FavoritesListScreen.loadConnection(talnolor, (String)enumeration.nextElement());
                if (!searchRequest.getStart().getName().equals(location.getName()) && !searchRequest.getDestination().getName().equals(location.getName())) continue;
                return true;
            }
            return false;
        }
        return true;
    }

    public static synchronized void removeStationFavorite(TalnolorContext talnolor, Location location) {
        FavoritesListScreen.removeLocation(talnolor, location.getName());
    }

    /**
     * Removing a name that is not stored still bumps the change time.
     */
    private static synchronized void removeLocation(TalnolorContext talnolor, String string) {
        PrefStore.open(talnolor, "favoritenloc").remove(string);
        latestChangeTime = System.currentTimeMillis();
    }

    /**
     * Removes every stored request from or to this location, then the location's own favorite
     * mark.
     */
    public static synchronized void removeStationConnections(TalnolorContext talnolor, Location location) {
        // Requests with the location as start or destination are removed during the key
        // enumeration; the favorite mark of the location itself goes last.
        Enumeration enumeration = PrefStore.open(talnolor, "favoritenlist_reqp").keys();
        while (enumeration.hasMoreElements()) {
            String string = (String)enumeration.nextElement();
            SearchRequest searchRequest = FavoritesListScreen.loadConnection(talnolor, string);
            if (!searchRequest.getStart().getName().equals(location.getName()) && !searchRequest.getDestination().getName().equals(location.getName())) continue;
            FavoritesListScreen.removeConnection(talnolor, string);
        }
        FavoritesListScreen.removeStationFavorite(talnolor, location);
    }

    // rebuilds a request from an entry of the legacy "favoritenlist1" store
    private static synchronized SearchRequest parseConnection(TalnolorContext talnolor, String string) {
        SearchRequest searchRequest;
        // The key splits into start and destination or board station; the record fields are read
        // by index. Field 9, when present, holds the time as a long, and an empty field 5 selects
        // a connection, otherwise a board.
        String[] arrstring = BoardFormat.splitKey(string);
        TimeOfDay timeOfDay = null;
        String string2 = FavoritesListScreen.getFavoriteField(talnolor, string, 9);
        if (string2 != null) {
            long l = Long.parseLong(string2);
            timeOfDay = new TimeOfDay();
            timeOfDay.setValue(l);
        }
        if (FavoritesListScreen.getFavoriteField(talnolor, string, 5).length() == 0) {
            searchRequest = new SearchRequest(new Location(arrstring[0]), new Location(arrstring[1]), timeOfDay);
            // Connection fields: 4 vias separated by "%@%", 1 products, 10 direct, 11 bicycle, 13
            // wheelchair, 14 night trains and 15 avoid changes as "1" flags, 12 minimum change
            // time and 8 maximum changes as ints.
            if (FavoritesListScreen.getFavoriteField(talnolor, string, 4).length() != 0) {
                String[] arrstring2 = FavoritesListScreen.getFavoriteField(talnolor, string, 4).split("%@%");
                for (int i = 0; i < arrstring2.length; ++i) {
                    searchRequest.setVia(i, new Location(arrstring2[i]));
                }
            }
            searchRequest.setProducts(FavoritesListScreen.getFavoriteField(talnolor, string, 1));
            String string3 = FavoritesListScreen.getFavoriteField(talnolor, string, 10);
            if (string3 != null && string3.equals("1")) {
                searchRequest.setDirectOnly(true);
            }
            string3 = FavoritesListScreen.getFavoriteField(talnolor, string, 11);
            if (string3 != null && string3.equals("1")) {
                searchRequest.setBicycle(true);
            }
            string3 = FavoritesListScreen.getFavoriteField(talnolor, string, 12);
            if (string3 != null && !string3.equals("")) {
                searchRequest.setMinChangeTime(Integer.parseInt(string3));
            }
            string3 = FavoritesListScreen.getFavoriteField(talnolor, string, 13);
            if (string3 != null && string3.equals("1")) {
                searchRequest.setWheelchair(true);
            }
            string3 = FavoritesListScreen.getFavoriteField(talnolor, string, 14);
            if (string3 != null && string3.equals("1")) {
                searchRequest.setNightTrains(true);
            }
            string3 = FavoritesListScreen.getFavoriteField(talnolor, string, 15);
            if (string3 != null && string3.equals("1")) {
                searchRequest.setAvoidChanges(true);
            }
            string3 = FavoritesListScreen.getFavoriteField(talnolor, string, 8);
            if (string3 != null && !string3.equals("")) {
                searchRequest.setMaxChanges(Integer.parseInt(string3));
            }
        } else {
            // Board fields: 3 direction, 1 products, 2 stops separated by "&", each as name or
            // name#extId. Example: "X#12&Y" gives stop X with ext id 12 and stop Y with none.
            searchRequest = new SearchRequest(new Location(arrstring[0]), arrstring[1], timeOfDay);
            searchRequest.setDirection(FavoritesListScreen.getFavoriteField(talnolor, string, 3));
            searchRequest.setType(1);
            String string4 = FavoritesListScreen.getFavoriteField(talnolor, string, 2);
            if (string4 != null && string4.length() != 0) {
                String[] arrstring3 = BoardFormat.split(string4, "&");
                if (arrstring3 != null && arrstring3.length != 0) {
                    Location[] arrlocation = new Location[arrstring3.length];
                    for (int n = 0; n < arrstring3.length; ++n) {
                        String[] arrstring4 = BoardFormat.split(arrstring3[n], "#");
                        Location location = new Location();
                        location.setName(arrstring4[0]);
                        if (arrstring4.length == 2) {
                            location.setExtId(arrstring4[1]);
                        }
                        arrlocation[n] = location;
                    }
                    searchRequest.setStops(arrlocation);
                }
            }
            searchRequest.setProducts(FavoritesListScreen.getFavoriteField(talnolor, string, 1));
        }
        // Field 7 equal to "1" marks an arrival request; anything else, missing included, means
        // departure.
        String string5 = FavoritesListScreen.getFavoriteField(talnolor, string, 7);
        if (string5 != null && string5.equals("1")) {
            searchRequest.setDeparture(false);
        } else {
            searchRequest.setDeparture(true);
        }
        return searchRequest;
    }

    /**
     * Rebuilds the request from the serialized string stored under the key; each call gives a new
     * object.
     */
    private static synchronized SearchRequest loadConnection(TalnolorContext talnolor, String string) {
        PrefStore prefStore = PrefStore.open(talnolor, "favoritenlist_reqp");
        return new SearchRequest(prefStore.get(string));
    }

    /**
     * The boolean asks for push. Names are re-resolved as in storeConnection. Without push, the
     * request opens a connection screen (type 0) or a departure board screen (other types), and
     * the method returns early. Push requests reach the end, where they are stored as favorites
     * and shown with sync state 1.
     */
    private void openConnection(String string, boolean bl) {
        SearchRequest searchRequest = FavoritesListScreen.loadConnection(this.talnolorContext, string);
        Location location2 = LocationResolver.findByName(this.talnolorContext, searchRequest.getStart().getName());
        if (location2 != null) {
            searchRequest.setStart(location2);
        }
        if (searchRequest.getType() == 0) {
            Location location = LocationResolver.findByName(this.talnolorContext, searchRequest.getDestination().getName());
            if (location != null) {
                searchRequest.setDestination(location);
            }
            for (int n2 = 0; n2 < ConnectionOptionsScreen.viaCount; ++n2) {
                if (searchRequest.getVia(n2) == null || (location = LocationResolver.findByName(this.talnolorContext, searchRequest.getVia(n2).getName())) == null) continue;
                searchRequest.setVia(n2, location);
            }
        }
        // A request that does not support push shows an error whose action id 0 returns to this
        // list.
        if (bl && !searchRequest.isPushSupported()) {
            this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_ERROR"), MessageStrings.get("P2W_NOT_POSSIBLE"), this, 0));
        } else {
            // Records request state 6 when a favorite is opened without push.
            if (!bl && FavoritesListScreen.isConnectionFavorite(this.talnolorContext, searchRequest)) {
                RequestState.record(this.talnolorContext, 6);
            }
            if (searchRequest.getType() == 0) {
                if (!bl) {
                    ConnectionRequestScreen connectionRequestScreen = new ConnectionRequestScreen(this.talnolorContext);
                    searchRequest.setRequestType(this.talnolorContext.getConfig().get("DEFREQTYPE"));
                    // Outside the history list the stored time is replaced by now (and departure
                    // for connections), and the search starts at once. History entries open the
                    // request screen with their stored time and do not search.
                    if (this.listType != 1) {
                        searchRequest.setTime(new TimeOfDay());
                        searchRequest.setDeparture(true);
                        connectionRequestScreen.setRequest(searchRequest);
                        this.talnolorContext.getTalnolorApp().requestPage(connectionRequestScreen, null, "connection", 12);
                        ConnectionRequest.showConnectionFrom(this.talnolorContext, searchRequest, connectionRequestScreen, null, "connection");
                        return;
                    }
                    connectionRequestScreen.setRequest(searchRequest);
                    this.talnolorContext.getTalnolorApp().showScreen(connectionRequestScreen, null, "connection", 12);
                    return;
                }
            } else if (!bl) {
                DepartureRequestScreen departureRequestScreen = new DepartureRequestScreen(this.talnolorContext, null);
                if (this.listType != 1) {
                    searchRequest.setTime(new TimeOfDay());
                    departureRequestScreen.applyRequest(searchRequest);
                    this.talnolorContext.getTalnolorApp().requestPage(departureRequestScreen, null, "departure", 12);
                    ConnectionRequest.showConnectionFrom(this.talnolorContext, searchRequest, departureRequestScreen, null, "departure");
                    return;
                }
                departureRequestScreen.applyRequest(searchRequest);
                this.talnolorContext.getTalnolorApp().showScreen(departureRequestScreen, null, "departure", 12);
                return;
            }
            if (bl) {
                FavoritesListScreen.setConnectionFavorite(this.talnolorContext, searchRequest, true);
                searchRequest.setSyncState(1);
            }
            ConnectionRequest.showConnection(this.talnolorContext, searchRequest, this);
        }
    }

    /**
     * Type 0 keys join start, destination and options key, with type 98 endpoints written as
     * "current pos"; type 1 joins the start name and options key; other types give null. Example:
     * two requests from the current position to the same destination with the same options share
     * one key.
     */
    private static synchronized String connectionKey(TalnolorContext talnolor, SearchRequest searchRequest) {
        if (searchRequest.getType() == 0) {
            String string = searchRequest.getStart().getName();
            if (searchRequest.getStart().getLocType() == 98) {
                string = "current pos";
            }
            String string2 = searchRequest.getDestination().getName();
            if (searchRequest.getDestination().getLocType() == 98) {
                string2 = "current pos";
            }
            return BoardFormat.joinKey(new String[]{string, string2, searchRequest.getOptionsKey(talnolor)});
        }
        if (searchRequest.getType() == 1) {
            return BoardFormat.joinKey(new String[]{searchRequest.getStart().getName(), searchRequest.getOptionsKey(talnolor)});
        }
        return null;
    }

    /**
     * Splits the favoritenlist1 record for the key and returns the field at index n, or null when
     * the split fails or n is past the end.
     */
    private static synchronized String getFavoriteField(TalnolorContext talnolor, String string, int n) {
        String[] arrstring = BoardFormat.splitKey(PrefStore.open(talnolor, "favoritenlist1").get(string));
        if (arrstring != null && n < arrstring.length) {
            return arrstring[n];
        }
        return null;
    }

    /**
     * Removes each stored request with its data values; the favoritenloc store is left as it is.
     */
    private void removeAllConnections() {
        Enumeration enumeration = PrefStore.open(this.talnolorContext, "favoritenlist_reqp").keys();
        while (enumeration.hasMoreElements()) {
            String string = (String)enumeration.nextElement();
            FavoritesListScreen.removeConnection(this.talnolorContext, string);
        }
    }

    /**
     * The int is the id given to the confirmation dialog. Each confirmed step sets loading and
     * clears the list before the thread starts, so no row command can reach half-updated data. A
     * refusal only shows this screen again.
     */
    @Override
    public void onToggle(boolean bl, int n) {
        if (bl) {
            String string;
            switch (n) {
                case 1: 
                case 2: {
                    // Ids 1 and 2 become loadState itself, so run() deletes one entry or all of
                    // them before reloading.
                    this.loadState = n;
                    this.loading = true;
                    this.setStatusItem(new JourneyStop(this.talnolorContext, MessageStrings.get("AW_MOMENT")));
                    this.setItems(null);
                    this.refresh();
                    this.talnolorContext.getTalnolorApp().show(this, this, 9);
                    new Thread(this).start();
                    break;
                }
                case 5: {
                    // Deletes the chosen station at once on this thread, then reloads in the
                    // background.
                    LocationResolver.delete(this.talnolorContext, this.selectedStation);
                    this.loadState = 3;
                    this.loading = true;
                    this.setStatusItem(new JourneyStop(this.talnolorContext, MessageStrings.get("AW_MOMENT")));
                    this.setItems(null);
                    this.refresh();
                    this.talnolorContext.getTalnolorApp().show(this, this, 9);
                    new Thread(this).start();
                    break;
                }
                case 6: {
                    LocationResolver.deleteAll(this.talnolorContext);
                    this.loadState = 3;
                    this.loading = true;
                    this.setStatusItem(new JourneyStop(this.talnolorContext, MessageStrings.get("AW_MOMENT")));
                    this.setItems(null);
                    this.refresh();
                    this.talnolorContext.getTalnolorApp().show(this, this, 9);
                    new Thread(this).start();
                    break;
                }
                case 7: {
                    // Reads the new name from the form's first item, passes old and new name to
                    // rename, then deletes the selected station before reloading.
                    string = ((TextInputField)this.editDialog.getItem(0)).getText();
                    LocationResolver.rename(this.talnolorContext, this.selectedStation.getName(), string);
                    LocationResolver.delete(this.talnolorContext, this.selectedStation);
                    this.loadState = 3;
                    this.loading = true;
                    this.setStatusItem(new JourneyStop(this.talnolorContext, MessageStrings.get("AW_MOMENT")));
                    this.setItems(null);
                    this.refresh();
                    this.talnolorContext.getTalnolorApp().show(this, this, 9);
                    new Thread(this).start();
                    break;
                }
                default:
                    break;
            }
        } else {
            this.talnolorContext.getTalnolorApp().show(this, this, 9);
        }
    }

    @Override
    public void run() {
        // Mode -2 without a callback shows only a hint whose action id 2 ends the app; nothing is
        // loaded.
        if (this.mode == -2 && this.widgetHandler == null) {
            this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_HINT"), MessageStrings.get("WIDGET_OLDVERSION"), this, 2));
        } else {
            SearchRequest searchRequest;
            switch (this.loadState) {
                case 1: {
                    // Removes the cached data for the request's start and destination, then the
                    // stored request and its data values. Nothing happens when no key was kept.
                    if (this.entryR != null) {
                        searchRequest = FavoritesListScreen.loadConnection(this.talnolorContext, this.entryR);
                        DataLoader.removeEntries(this.talnolorContext, searchRequest.getStart(), searchRequest.getDestination(), (TimeOfDay)null);
                        FavoritesListScreen.removeConnection(this.talnolorContext, this.entryR);
                        this.entryR = null;
                        this.loadList();
                        this.loadState = 0;
                    }
                    break;
                }
                case 2: {
                    this.removeAllConnections();
                    this.loadList();
                    // Resetting to 0 after the reload lifts the guard in refreshIfStale that
                    // blocks reloads while a delete is pending.
                    this.loadState = 0;
                    break;
                }
                case 3: {
                    this.loadList();
                    break;
                }
                default:
                    break;
            }
        }
    }

    // removes the oldest non-favorite entries until at most n of them remain
    private static synchronized void trimFavorites(TalnolorContext talnolor, int n) {
        // Each pass opens the store again, counts the non-favorites and finds the oldest one; a
        // missing timestamp reads as 0, so such entries go first. One entry is removed per pass
        // while the count exceeds n. Example: n 9 with 11 non-favorites removes two and stops at
        // 9.
        boolean bl;
        do {
            PrefStore prefStore = PrefStore.open(talnolor, "favoritenlist_reqp");
            long l = Long.MAX_VALUE;
            String string = null;
            int n2 = 0;
            Enumeration enumeration = prefStore.keys();
            while (enumeration.hasMoreElements()) {
                String string2 = (String)enumeration.nextElement();
                if (FavoritesListScreen.isFavoriteKey(talnolor, string2)) continue;
                ++n2;
                long l2 = FavoritesListScreen.getFavoriteTimestamp(talnolor, string2);
                if (l > l2) {
                    l = l2;
                    string = string2;
                }
            }
            if (string != null && n2 > n) {
                FavoritesListScreen.removeConnection(talnolor, string);
                --n2;
            }
            bl = n2 > n;
        } while (bl);
    }

    @Override
    public void onAction(int n) {
        // Ids come from the message dialogs: 0 returns here, 1 opens a new connection request, 2
        // ends the app, 3 returns to the parent, and 4 shows the edit form again after a warning.
        switch (n) {
            case 0: {
                this.talnolorContext.getTalnolorApp().show(this, this, 9);
                break;
            }
            case 1: {
                this.talnolorContext.getTalnolorApp().showScreen(new ConnectionRequestScreen(this.talnolorContext), null, "connection", 12);
                break;
            }
            case 2: {
                this.talnolorContext.getTalnolorApp().finishApp();
                break;
            }
            case 3: {
                this.talnolorContext.getTalnolorApp().show(this.parentScreen, this, 9);
                break;
            }
            case 4: {
                this.talnolorContext.getTalnolorApp().postPage(this.editDialog);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Acts only when the selected row holds a Location. The form is shown at once for a station
     * that is neither referenced by stored data nor in favorites; otherwise a warning with id 4
     * comes first, and onAction shows the form after it.
     */
    private void startEditStation() {
        Object object = this.getSelectedItem().getData();
        if (object instanceof Location) {
            this.selectedStation = (Location)object;
            this.editDialog = new FormScreen(this.talnolorContext);
            this.editDialog.setTitle(MessageStrings.get("SE_INPUT_STATION"));
            TextInputField textInputItem = new TextInputField(this.talnolorContext, null, "stationName", this.selectedStation.getName(), 1, 50, null);
            this.editDialog.addItem(textInputItem);
            this.editDialog.setFocusedItem(textInputItem);
            this.editDialog.addMenuItem(this.cmdAbort);
            this.editDialog.addMenuItem(this.selectCommand);
            this.editDialog.setMenuHandler(this);
            if (!DataLoader.isReferenced(this.talnolorContext, this.selectedStation) && !FavoritesListScreen.isStationInFavorites(this.talnolorContext, this.selectedStation)) {
                this.talnolorContext.getTalnolorApp().postPage(this.editDialog);
            } else {
                ConnectionTask connectionTask = new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_WARN"), MessageStrings.get("SL_EDIT_WARN1") + MessageStrings.get("SL_EDIT_WARN2"), this, 4);
                this.talnolorContext.getTalnolorApp().showDialog(connectionTask);
            }
        }
    }

    /**
     * The same delete confirmation id 5 is used either way; a referenced or favorite station gets
     * an extra note about dependent entries.
     */
    private void askDeleteStation() {
        Object object = this.getSelectedItem().getData();
        if (object instanceof Location) {
            this.selectedStation = (Location)object;
            if (!DataLoader.isReferenced(this.talnolorContext, this.selectedStation) && !FavoritesListScreen.isStationInFavorites(this.talnolorContext, this.selectedStation)) {
                this.talnolorContext.getTalnolorApp().showDialog(new AlertDialogTask(this.talnolorContext, this, MessageStrings.get("SL_ASK_DELETE1") + this.selectedStation.getName() + MessageStrings.get("SL_ASK_DELETE2"), 5));
            } else {
                this.talnolorContext.getTalnolorApp().showDialog(new AlertDialogTask(this.talnolorContext, this, MessageStrings.get("SL_ASK_DELETE1") + this.selectedStation.getName() + MessageStrings.get("SL_ASK_DELETE2") + " " + MessageStrings.get("SL_ASK_DELETEDEP"), 5));
            }
        }
    }

    /**
     * An unchanged name just returns to the list. Empty names and names already in use get a
     * warning with id 4 that leads back to the form. Otherwise confirmation id 7 carries out the
     * rename, with an added warning when stored data references the station.
     */
    private void confirmEditStation() {
        String string = ((TextInputField)this.editDialog.getItem(0)).getText();
        if (string.equals(this.selectedStation.getName())) {
            this.talnolorContext.getTalnolorApp().show(this, this, 9);
        } else if (string == null || string.length() == 0) {
            ConnectionTask connectionTask = new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_WARN"), MessageStrings.get("SE_ERR_INPUTEMPTY"), this, 4);
            this.talnolorContext.getTalnolorApp().showDialog(connectionTask);
        } else if (LocationResolver.exists(this.talnolorContext, string)) {
            ConnectionTask connectionTask = new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_WARN"), MessageStrings.get("SL_EDIT_NAME_WARN1") + string + MessageStrings.get("SL_EDIT_NAME_WARN2"), this, 4);
            this.talnolorContext.getTalnolorApp().showDialog(connectionTask);
        } else if (DataLoader.isReferenced(this.talnolorContext, this.selectedStation)) {
            this.talnolorContext.getTalnolorApp().showDialog(new AlertDialogTask(this.talnolorContext, this, MessageStrings.get("SL_ASK_DELETE1") + this.selectedStation.getName() + MessageStrings.get("SL_ASK_EDIT1") + string + MessageStrings.get("SL_ASK_EDIT2") + MessageStrings.get("SL_EDIT_WARN1"), 7));
        } else {
            this.talnolorContext.getTalnolorApp().showDialog(new AlertDialogTask(this.talnolorContext, this, MessageStrings.get("SL_ASK_DELETE1") + this.selectedStation.getName() + MessageStrings.get("SL_ASK_EDIT1") + string + MessageStrings.get("SL_ASK_EDIT2"), 7));
        }
    }

    /**
     * Runs once: the relsettings flag "migrated_to_rp" is written only after the loop, so a
     * failure partway leaves it unset and the next call clears both target stores and starts over.
     */
    public static void migrateLegacyFavorites(TalnolorContext talnolor) {
        PrefStore prefStore = PrefStore.open(talnolor, "relsettings");
        if (prefStore.contains("migrated_to_rp")) {
            return;
        }
        PrefStore prefStore2 = PrefStore.open(talnolor, "favoritenlist1");
        PrefStore prefStore3 = PrefStore.open(talnolor, "favoritenlist_reqp");
        prefStore3.clear();
        PrefStore prefStore4 = PrefStore.open(talnolor, "favoritenlist_data");
        prefStore4.clear();
        Enumeration enumeration = prefStore2.keys();
        while (enumeration.hasMoreElements()) {
            String string = (String)enumeration.nextElement();
            // Each favoritenlist1 entry is stored through setConnectionFavorite, which also sets a
            // current timestamp and usage level 1. Its favorite flag comes from isMatchedFavorite,
            // and the timestamp is then replaced by field 0 of the record.
            SearchRequest searchRequest = FavoritesListScreen.parseConnection(talnolor, string);
            FavoritesListScreen.setConnectionFavorite(talnolor, searchRequest, FavoritesListScreen.isMatchedFavorite(talnolor, searchRequest));
            prefStore4.put(FavoritesListScreen.connectionKey(talnolor, searchRequest) + "TIMESTAMP", String.valueOf(Long.parseLong(FavoritesListScreen.getFavoriteField(talnolor, string, 0))));
        }
        prefStore.put("migrated_to_rp", "1");
    }

    @Override
    public void onLocationResult(Location location, int n) {
        // Id 6 comes from the home picker. If the chosen location resolves at once it becomes the
        // home location; otherwise the resolver reports back with id 7, and the location is stored
        // before being set. Both reload the list on the calling thread.
        if (n == 6) {
            Location location2 = AppConfig.resolveLocation(this.talnolorContext, location, this, this, 7);
            if (location2 != null) {
                new HomeLocationManager(this.talnolorContext, null).setLocation(location2, 1);
                this.talnolorContext.getTalnolorApp().show(this, null, 9);
                this.loadList();
            }
        } else if (n == 7) {
            LocationResolver.rememberLocation(this.talnolorContext, location);
            new HomeLocationManager(this.talnolorContext, null).setLocation(location, 1);
            this.talnolorContext.getTalnolorApp().show(this, null, 9);
            this.loadList();
        }
    }

    /**
     * Entries without a stored timestamp read as 0, so they are the oldest in sorting and the
     * first removed by trimFavorites.
     */
    private static synchronized long getFavoriteTimestamp(TalnolorContext talnolor, String string) {
        PrefStore prefStore = PrefStore.open(talnolor, "favoritenlist_data");
        return prefStore.contains(string + "TIMESTAMP") ? Long.parseLong(prefStore.get(string + "TIMESTAMP")) : 0L;
    }

    /**
     * A missing value reads as 0, which storeConnection takes to mean a new key.
     */
    private static synchronized int getUsageLevel(TalnolorContext talnolor, String string) {
        PrefStore prefStore = PrefStore.open(talnolor, "favoritenlist_data");
        return prefStore.contains(string + "USAGELEVEL") ? Integer.parseInt(prefStore.get(string + "USAGELEVEL")) : 0;
    }

    @Override
    public void onMessage(TalnolorFragment child) {
        // Messages from itself are skipped, so the broadcast sent after toggling a mark does not
        // reload this list.
        if (child != this) {
            this.refreshIfStale();
            super.onMessage(child);
        }
    }

    /**
     * Only loadList in mode 3 reads the filter, so it takes effect on the next reload.
     */
    public void setTypeFilter(int[] arrn) {
        this.allowedTypes = arrn;
    }

    /**
     * Keeps a location only when its type equals one of the allowed values; a null filter keeps
     * all of them.
     */
    private boolean matchesTypeFilter(Location location) {
        if (this.allowedTypes != null) {
            int n = location.getLocType();
            int n2 = this.allowedTypes.length;
            for (int i = 0; i < n2; ++i) {
                if (n != this.allowedTypes[i]) continue;
                return true;
            }
            return false;
        }
        return true;
    }
}
