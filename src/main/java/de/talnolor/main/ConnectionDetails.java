/*
 * Builds and drives the detail screen for one connection. The constructor sets up the menu entries
 * and one stopover flag per section, and buildItemList rebuilds the whole row list each time state
 * changes: header, notices, stop rows per section through StopDetailBuilder, tariffs, action
 * buttons, legend, service messages and hints. onCommand dispatches menu and row selections by
 * comparing the command object and the selected row's action id, then opens sub-pages or dialogs
 * or starts loads. Longer loads set loadMode and show a QuestionDialog or the map fragment's
 * updater; that work ends in run(), which branches on loadMode and often re-enters loadEarlier or
 * buildItemList. While resumed, a Timer rebuilds the list at each full minute.
 */
package de.talnolor.main;

import android.graphics.Bitmap;

import de.talnolor.framework.AlertDialogTask;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ChoiceRowView;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.DetailRow;
import de.talnolor.framework.DialogPage;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PreloadedConnection;
import de.talnolor.framework.QuestionDialog;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.Setup;
import de.talnolor.framework.StartScreen;
import de.talnolor.android.livemap.MapScreen;
import de.talnolor.tiles.model.source.TileSource;
import de.talnolor.tiles.views.TileMapView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Screen showing detailed information for a journey connection.
 * Displays all sections (trains, footpaths, transfers) with stop lists
 * and detailed train information.
 */
public class ConnectionDetails
        extends StartScreen
        implements MenuHandler, CalendarExportListener, BoardListener, ActionListener, BoardActions, ToggleListener,
        Runnable
{
    /**
     * Screen shown again by the back command and onAction(1). Several paths (refresh, ticket, sot,
     * realtime) cast it to ConnectionOverview without a check, so they need this screen to have
     * been opened from one; navigateConnection and the legend and row-listener code check the type
     * first.
     */
    TalnolorFragment parentScreen;
    Connection connection;
    ConnectionList connectionSet;
    /**
     * One flag per section, indexed by section number, telling whether that section's intermediate
     * stops are expanded. The stopover commands, the all-on/all-off menu logic and loadAllStops
     * read or replace this array.
     */
    boolean[] stopoverSelected;
    /**
     * Single placeholder row shown from construction until the first onResumeContent replaces the
     * list with buildItemList.
     */
    private JourneyStop[] footerButtons;

    private DialogPage pendingTask = null;
    /**
     * Progress object of the load in progress: a QuestionDialog on phones or the map fragment's
     * updater on tablets. run() takes its request context for network calls and cancellation
     * checks, and loadEarlier uses null here to decide whether to open a new dialog or call run()
     * directly.
     */
    private BaseListener loader;
    private MenuEntry locationCommand;
    private MenuEntry ticketCommand;
    private MenuEntry runsCommand;
    private MenuEntry saveCalendarCommand;
    private MenuEntry refreshCommand;
    private MenuEntry exportCommand;
    MenuEntry stopoverOnCommand;
    MenuEntry stopoverOffCommand;
    private MenuEntry allStopoversOnCommand;
    private MenuEntry allStopoversOffCommand;
    private MenuEntry trainInfoCommand;
    private MenuEntry backconCommand;
    MenuEntry showMapCommand;
    private MenuEntry mapCommand;
    private MenuEntry favoriteCommand;

    /**
     * Timer for the per-minute rebuild. It is created anew on every resume and every trigger, and
     * onPauseContent cancels it unless it returns early.
     */
    private Timer refreshTimer = null;
    private Hashtable attributeCache = null;
    private JourneyStop favButton;

    /**
     * Columns of the placeholder footer row; the second cell is cleared to an empty string right
     * after that row is built and again at the start of each rebuild.
     */
    private String[] shortHeader = {MessageStrings.getMessage("DET_SHORT"), ""};
    private String[] columnAlign = {"BL", "BR"};
    private String[] headerRow = {"  " + BoardFormat.join(new String[]{MessageStrings.getMessage(
            "OV_HEAD_AB"), MessageStrings.getMessage("OV_HEAD_AN")}), " R00:00", "  ", "  "};
    private String[] headerRowWithTime = {"  " + BoardFormat.join(
            new String[]{MessageStrings.getMessage("OV_HEAD_AB"), MessageStrings.getMessage("OV_HEAD_AN")}),
            " R00:00", "BR+00", "  "
    };

    String[] leftAlignPair = {" L", "  "};
    String[] leftAlign = {" L"};

    /**
     * Set by run() mode 1 after a successful sync, so that the loadEarlier call that follows skips
     * the sync branch; the next pass through the other branch resets it.
     */
    private boolean routeLoaded = false;
    /**
     * One-shot flag set by run() mode 3 whether or not the route load succeeded. The next
     * loadEarlier then shows the map instead of asking for the route again, and clears the flag.
     */
    private boolean footpathSkipped = false;
    /**
     * When true, loadEarlier opens a MapScreen even for rows that would otherwise take the "info"
     * path. Set by the footpath branch of onCommand and cleared at the start of each
     * buildItemList.
     */
    private boolean detailRequested = false;
    boolean hasPendingInfo = false;
    /**
     * Number of rows at the top of the list (connection row, separator and optional single-line
     * button row) added before the cancellation notice and notices.
     */
    int headerCount = 0;
    /**
     * Legend rows parsed from attributeTexts. Built lazily once, on the first rebuild that finds
     * attributeTexts non-empty, and reused afterwards.
     */
    private Vector legendItems = null;
    /**
     * HTML info rows per section, keyed by Integer section index. Filled once by buildInfoTexts in
     * the constructor; sections without info text have no entry.
     */
    Hashtable infoTexts = null;
    /**
     * Attribute code to legend text. It starts empty here; buildItemList turns its entries into
     * the legend only while legendItems is still null.
     */
    Hashtable attributeTexts = null;
    /**
     * Reset at the start of buildItemList and read after all sections are added, so only a true
     * value set while the sections are being added makes the cancelled-stop hint appear.
     */
    boolean hasCancelledStops = false;
    /**
     * When true, onPauseContent returns before cancelling the updater and the refresh timer.
     */
    private boolean suspended = false;

    /**
     * Selects the branch of run(): 1 syncs and retries loadEarlier, 2 loads all stops, 3 loads one
     * section's route, 4 and 6 load end routes and show the journey map, 5 fetches a station map
     * overlay, 7 loads end routes plus missing stops.
     */
    private int loadMode;
    /**
     * Request cancelled by onPauseContent while the screen pauses, unless a pending request or
     * suspended causes an early return.
     */
    private RequestContext updater = null;
    /**
     * Set from the DETAILS_NEW_CONSECT_LAYOUT option, which must be exactly "1"; any other value,
     * including a missing one, leaves the default false.
     */
    boolean newConsectLayout = false;
    /**
     * True only from construction until the first onResumeContent, which passes it to
     * loadFootpaths so the first tablet load runs in mode 6 and later ones in mode 4.
     */
    private boolean firstLoad = false;

    /**
     * Cached service-message rows; built on the first addHimItems call and copied into every later
     * rebuild unchanged.
     */
    private Vector himMessages;

    public ConnectionDetails(
            TalnolorContext talnolorContext,
            Connection connection,
            ConnectionList connectionOverview,
            TalnolorFragment previousPage)
    {
        super(talnolorContext);
        // Marks the coming first resume so its tablet map load uses the arrival variant.
        firstLoad = true;
        locationCommand = new MenuEntry(MessageStrings.getMessage("DET_LOCATION"), MenuEntry.ACTION, 8);
        ticketCommand = new MenuEntry(MessageStrings.getMessage("CMD_WAP"), MenuEntry.TYPE_COMMAND, 5);
        runsCommand = new MenuEntry(MessageStrings.getMessage("CMD_RUNS"), MenuEntry.TYPE_COMMAND, 11);
        saveCalendarCommand = new MenuEntry(MessageStrings.getMessage("CMD_SAVE_CALEN"), MenuEntry.TYPE_COMMAND, 6);
        refreshCommand = new MenuEntry(MessageStrings.getMessage("CMD_ECHTINF"), MenuEntry.TYPE_SCREEN, 4);
        exportCommand = new MenuEntry(MessageStrings.getMessage("EXPORT"), MenuEntry.TYPE_COMMAND, 6);
        stopoverOnCommand = new MenuEntry(MessageStrings.getMessage("CMD_STOPOVER_EIN"), MenuEntry.TYPE_COMMAND, 7);
        stopoverOffCommand = new MenuEntry(MessageStrings.getMessage("CMD_STOPOVER_AUS"), MenuEntry.TYPE_COMMAND, 7);
        allStopoversOnCommand = new MenuEntry(MessageStrings.getMessage("CMD_ALLSTOPOVER_EIN"), MenuEntry.TYPE_COMMAND,
                13
        );
        allStopoversOffCommand = new MenuEntry(MessageStrings.getMessage("CMD_ALLSTOPOVER_AUS"), MenuEntry.TYPE_COMMAND,
                13
        );
        trainInfoCommand = new MenuEntry(MessageStrings.getMessage("TRAIN_EIN"), MenuEntry.ACTION, 8);
        backconCommand = new MenuEntry(MessageStrings.getMessage("CMD_CR_BACKCON"), MenuEntry.TYPE_COMMAND, 10);
        showMapCommand = new MenuEntry(MessageStrings.getMessage("DET_SHOW_MAP"), MenuEntry.TYPE_COMMAND, 10);
        // mapCommand and showMapCommand share a label but are separate objects, and onCommand
        // tells them apart by identity: mapCommand loads the whole-journey map through
        // loadFootpaths, while showMapCommand takes the per-row path through the generic selection
        // branch.
        mapCommand = new MenuEntry(MessageStrings.getMessage("DET_SHOW_MAP"), MenuEntry.TYPE_COMMAND, 10);
        favoriteCommand = new MenuEntry(MessageStrings.getMessage("CMD_FAVORITE"), MenuEntry.TYPE_COMMAND, 10);

        // Icons are set only on the entries that may appear in the action bar; the others keep
        // their text labels.
        AppConfig.setIcon(backconCommand, new ImageButtonDef(talnolorContext, "haf_options", "RETURN"));
        AppConfig.setIcon(refreshCommand, new ImageButtonDef(talnolorContext, "haf_action_refresh"));
        AppConfig.setIcon(allStopoversOnCommand, new ImageButtonDef(talnolorContext, "haf_options", "EXPAND"));
        AppConfig.setIcon(allStopoversOffCommand, new ImageButtonDef(talnolorContext, "haf_options", "COLLAPSE"));
        AppConfig.setIcon(exportCommand, new ImageButtonDef(talnolorContext, "haf_options", "CALENDAR"));
        AppConfig.setIcon(runsCommand, new ImageButtonDef(talnolorContext, "haf_options", "SERVICE"));
        parentScreen = previousPage;
        this.connection = connection;
        this.connectionSet = connectionOverview;
        // Select and back are registered before any optional entry, so they come first in the
        // menu.
        addMenuItem(selectCommand);
        addMenuItem(backCommand);

        boolean showRefresh;

        // Refresh visibility: for SOT requests only the connection with id "CORR_CON-0" or any
        // request carrying a rekey shows it; non-SOT requests always do, and offline mode removes
        // it in every case. Example: SOT, id "X", rekey set gives true; offline then forces false.
        if (connectionSet.getRequest().isSot()) {
            showRefresh = "CORR_CON-0".equals(connection.getId());

            if (connectionSet.getRequest().getRekey() != null) {
                showRefresh = true;
            }
        }
        else {
            showRefresh = true;
        }

        if (Capabilities.isOfflineMode(talnolorContext)) {
            showRefresh = false;
        }

        if (showRefresh) {
            addMenuItem(refreshCommand);
        }

        // The backcon entry is offered only for requests without a rekey.
        if (connectionSet.getRequest().getRekey() == null) {
            addMenuItem(backconCommand);
        }

        addMenuItem(runsCommand);

        // Export is offered as a menu entry only when the system property exists and the config
        // value is not "0"; a value of "0" instead makes buildItemList add a share button row.
        if (System.getProperty("microedition.pim.version") != null) {
            if (!"0".equals(talnolorContext.getConfig().getString("DETAILS_EXPORT_COMMAND"))) {
                addMenuItem(exportCommand);
            }
        }

        attributeTexts = new Hashtable();

        if ("1".equals(talnolorContext.getConfig().getString("DETAILS_NEW_CONSECT_LAYOUT"))) {
            newConsectLayout = true;
        }

        setMenuHandler(this);
        // Disables list filtering and scrolling features of the base screen for this detail list.
        filterEnabled = false;
        scrollEnabled = false;

        int legCount = connection.getSectionCount();
        // The flags array is sized from the connection's section count once here; later code
        // indexes it by section, so a changed section count would not resize it.
        stopoverSelected = new boolean[legCount];

        for (int i = 0; i < legCount; i++) {
            stopoverSelected[i] = false;
        }

        // A connection with exactly one section that is not of type 2 starts with its stops
        // expanded; every other connection starts collapsed.
        if ((stopoverSelected.length == 1) && (connection.getSectionType(0) != 2)) {
            stopoverSelected[0] = true;
        }

        // A single placeholder row holding the current app icon is shown until onResumeContent
        // builds the full list.
        footerButtons = new JourneyStop[1];
        ImageButtonDef[] talnolorButtons = {TalnolorApp.currentInstance};
        footerButtons[0] = new JourneyStop(talnolorContext, talnolorButtons, shortHeader, columnAlign);
        footerButtons[0].setTextStyles(new int[] {Setup.DEFAULT_STYLE});
        shortHeader[1] = "";
        setItems(footerButtons);

        // Info texts depend only on section attributes, so they are built once here and reused by
        // every rebuild.
        buildInfoTexts();
    }

    /**
     * Rebuilds the entire row list from the connection and current flags and replaces the screen's
     * items while keeping the selected index. It is synchronized because both the minute timer and
     * UI commands call it, and it also adjusts the menu entries.
     */
    private synchronized void buildItemList() {
        boolean isWalkOnly = false;
        hasCancelledStops = false;

        // A single section not of type 2 counts as walk-only: the ticket, refresh, runs and export
        // entries are removed and the action button block below is skipped.
        if (this.connection.getSectionCount() == 1 && (this.connection.getSectionType(0) != 2)) {
            isWalkOnly = true;
            removeMenuItem(ticketCommand);
            removeMenuItem(refreshCommand);
            removeMenuItem(runsCommand);
            removeMenuItem(exportCommand);
        }

        TalnolorConfig config = talnolorContext.getConfig();

        // Offers either "all stopovers on" or "all off". The loop stops at the first type-2
        // section whose flag is false; if none exists, i reaches the array length and "all off" is
        // shown. Example: types [1,2,2], flags [F,T,F] stops at i=2, so "all on" appears.
        if ((config.isStopoverEnabled() || (this.connection.hasStopData())) &&
                !this.connection.hasFixedStopovers()) {
            int i;

            for (i = 0; i < stopoverSelected.length; i++) {
                if (!stopoverSelected[i] && (this.connection.getSectionType(i) == 2)) {
                    addMenuItem(allStopoversOnCommand);
                    removeMenuItem(allStopoversOffCommand);
                    break;
                }
            }

            if (i == stopoverSelected.length) {
                removeMenuItem(allStopoversOnCommand);
                addMenuItem(allStopoversOffCommand);
            }
        }

        detailRequested = false;
        // Remembered so setItems at the end can restore the selection after the list is replaced.
        int actLine = getSelectedIndex();

        Vector items = new Vector();
        TimeOfDay actTime = new TimeOfDay();

        shortHeader[1] = "";

        hasPendingInfo = false;

        // Recreated on each rebuild; the favorite command and onMessage change this same object's
        // icon afterwards without a rebuild.
        favButton = new JourneyStop(talnolorContext, "");

        if (FavoritesListScreen.isConnectionFavorite(talnolorContext, connectionSet.getRequest())) {
            favButton.setIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
        }
        else {
            favButton.setIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
        }

        // Two separate placeholder cells are needed because each header row slot holds its own
        // item object.
        JourneyStop dummyIcon = new JourneyStop(talnolorContext, "");
        dummyIcon.setIcon(new ImageButtonDef(
                talnolorContext, "haf_buttons", "UNKNOWN"
        ));
        JourneyStop dummyIcon2 = new JourneyStop(talnolorContext, "");
        dummyIcon2.setIcon(new ImageButtonDef(
                talnolorContext, "haf_buttons", "UNKNOWN"
        ));
        ChoiceRowView headerRow;

        // The favorite cell and favoriteCommand are attached only for requests without a rekey;
        // otherwise placeholders fill that slot and no command is bound.
        if (connectionSet.getRequest().getRekey() == null) {
            headerRow = new ChoiceRowView(
                    talnolorContext, new JourneyStop[]{
                    new JourneyStop(talnolorContext,
                            MessageStrings.getMessage("CAL_DATE")
                    ), new JourneyStop(talnolorContext,
                    MessageStrings.getMessage("OV_HEAD_DAUER")
            ), favButton
            }, new JourneyStop[]{
                    new JourneyStop(talnolorContext,
                            MessageStrings.formatDateTime(
                                    talnolorContext,
                                    TimeOfDay.of(connection.getDate())
                            )
                    ), new JourneyStop(talnolorContext,
                    MessageStrings.formatDuration(
                            connection.getDuration(), true
                    )
            ), dummyIcon
            }, favoriteCommand, this
            );
        }
        else {
            headerRow = new ChoiceRowView(
                    talnolorContext, new JourneyStop[]{
                    new JourneyStop(talnolorContext,
                            MessageStrings.getMessage("CAL_DATE")
                    ), new JourneyStop(talnolorContext,
                    MessageStrings.getMessage("OV_HEAD_DAUER")
            ), dummyIcon
            }, new JourneyStop[]{
                    new JourneyStop(talnolorContext,
                            MessageStrings.formatDateTime(
                                    talnolorContext,
                                    TimeOfDay.of(connection.getDate())
                            )
                    ), new JourneyStop(talnolorContext,
                    MessageStrings.formatDuration(
                            connection.getDuration(), true
                    )
            ), dummyIcon2
            }, null, this
            );
        }

        headerRow.setStyle("TA_INFOBOX");
        // The action id "no select" marks rows that carry no action of their own; it is used for
        // every informational row in this list.
        headerRow.setActionId("no select");

        JourneyStop connectionItem = ConnectionOverview.createConnectionRow(
                talnolorContext, connectionSet, connection, null, null, false, false, -1, null
        );

        // The connection row becomes swipeable, with action id "connarea" that routes swipes to
        // navigateConnection, when the request type is scrollable and the set is not both offline
        // and synced; otherwise it is a plain row.
        if (talnolorContext.getConfig().isScrollable(connectionSet.getRequestType()) &&
                (!connectionSet.isOffline() || !connectionSet.isSynced())
        ) {
            connectionItem.setStyle("TA_CONNECT_SWIPE");
            connectionItem.setActionId("connarea");
        }
        else {
            connectionItem.setStyle("TA_BUTTON_TYPE1");
            connectionItem.setActionId("no select");
        }


        items.addElement(connectionItem);

        JourneyStop offlineItem;

        // The separator under the connection row carries an offline marker text only for offline
        // sets and is empty otherwise; setMaxLines(0) is applied to both.
        if (connectionSet.isOffline()) {
            offlineItem = new JourneyStop(
                    talnolorContext, "- " + MessageStrings.getMessage("OFFLINE") + " -"
            );
        }
        else {
            offlineItem = new JourneyStop(talnolorContext, "");
        }

        offlineItem.setMaxLines(0);
        offlineItem.setAlignments(new String[]{" L"});
        offlineItem.setActionId("no select");
        offlineItem.setStyle("TA_SEPARATOR");
        items.addElement(offlineItem);

        // With the single-line option set to "1", the push, share and map buttons are collected
        // and merged into one row: the first becomes the row itself and the rest are attached as
        // inline buttons, each paired with its MenuEntry (null for push, which is handled by
        // action id).
        if ("1".equals(talnolorContext.getConfig().getString("DETAILS_SINGLE_LINE_BUTTON_OPTIONS"))) {
            Vector buttons = new Vector();
            Vector buttonCommands = new Vector();
            JourneyStop button;

            if (AppConfig.isPushEnabled(talnolorContext) && connectionSet.getRequest().getSotData() == null &&
                    (connectionSet.getRequest().getRekey() == null)
            ) {
                // An existing subscription for the connection's request key selects "showpush",
                // which opens it; otherwise "pushabo" starts a new subscription. Both variants use
                // the same icon and caption.
                if (PushPage.findSubscription(
                        talnolorContext, connection.getRequestKey(1)
                ) != null) {
                    button = new JourneyStop(
                            talnolorContext, new ImageButtonDef(
                            talnolorContext, "haf_menu", "PUSH"
                    ),
                            MessageStrings.getMessage(
                                    "PUSHSUBS_CAP"
                            )
                    );
                    button.setActionId("showpush");
                }
                else {
                    button = new JourneyStop(
                            talnolorContext, new ImageButtonDef(
                            talnolorContext, "haf_menu", "PUSH"
                    ),
                            MessageStrings.getMessage(
                                    "PUSHSUBS_CAP"
                            )
                    );
                    button.setActionId("pushabo");
                }

                button.setStyle("TA_BUTTON_TYPE1");
                buttons.addElement(button);
                buttonCommands.addElement(null);
            }

            if ("0".equals(talnolorContext.getConfig().getString("DETAILS_EXPORT_COMMAND"))) {
                button = new JourneyStop(
                        talnolorContext, new ImageButtonDef[]{new ImageButtonDef(
                        talnolorContext, "haf_menu", "SHARE"
                )},
                        new String[]{MessageStrings.getMessage("SHARE")},
                        columnAlign
                );
                button.setStyle("TA_BUTTON_TYPE2");
                button.setActionId("export");
                buttons.addElement(button);
                buttonCommands.addElement(exportCommand);
            }

            if (!de.talnolor.framework.Screen.tablet) {
                String[] text = {MessageStrings.getMessage("MAP_MAP")};
                ImageButtonDef[] talnolorButtons = {new ImageButtonDef(
                        talnolorContext, "haf_buttons", "MAP"
                )};
                button = new JourneyStop(talnolorContext, talnolorButtons, text, columnAlign);
                button.setActionId("showmap");
                button.setData(new Integer(-1));
                button.setStyle("TA_BUTTON_TYPE2");
                buttons.addElement(button);
                buttonCommands.addElement(mapCommand);
            }

            // Example: push, share and map collected gives the push row with items2 and cmds of
            // length 2; with one button, no inline buttons are attached and the single row is
            // added alone.
            if (buttons.size() > 0) {
                button = (JourneyStop) buttons.firstElement();
                JourneyStop[] items2 = new JourneyStop[buttons.size() - 1];
                MenuEntry[] cmds = new MenuEntry[buttonCommands.size() - 1];

                for (int i = 0; i < items2.length; i++) {
                    items2[i] = (JourneyStop) buttons.elementAt(i + 1);
                    cmds[i] = (MenuEntry) buttonCommands.elementAt(i + 1);
                }

                if (items2.length > 0) {
                    button.setButtons(items2, cmds, true, this);
                }

                items.addElement(button);
            }
        }

        // Captured before any notice rows, so it counts only the fixed rows at the top.
        headerCount = items.size();

        // Adds a realtime cancellation row only when createCancelItem finds a cancelled range.
        JourneyStop cancelItem = createCancelItem(talnolorContext, this.connection);

        if (cancelItem != null) {
            cancelItem.setStyle("FAV_LEGEND");
            items.addElement(cancelItem);
        }

        // The guarantee notice needs guarantee type 1 and the option set to exactly "1"; has() is
        // checked before getString so a missing key skips the notice.
        if (this.connection.getGuaranteeType() == 1 &&
                talnolorContext.getConfig().has("DISPLAY_ALTERNATIVE_GUARANTEE") &&
                talnolorContext.getConfig().getString("DISPLAY_ALTERNATIVE_GUARANTEE").equals("1")
        ) {
            JourneyStop item = new JourneyStop(
                    talnolorContext,
                    MessageStrings.getMessage("ALTERNATIVE_GUARANTEE")
            );
            item.setAlignments(new String[]{" L"});
            item.setColumnStyles(new int[]{Setup.COLUMN_WIDE});
            item.setActionId("no select");
            item.setStyle("TA_LIST_INFO");
            item.setRightIcon(new ImageButtonDef(
                    talnolorContext, "haf_rt", "isalt"
            ));
            items.addElement(item);

            addSeparator(items);
        }

        if (connectionSet.getRequest().isSot()) {
            JourneyStop item = new JourneyStop(
                    talnolorContext, MessageStrings.getMessage("SOT_HEAD")
            );
            item.setAlignments(new String[]{" L"});
            item.setActionId("no select");
            item.setStyle("TA_LIST_INFO");
            items.addElement(item);

            addSeparator(items);
        }

        // Legend rows from the overview are shown only when this screen was opened from a
        // ConnectionOverview.
        if (parentScreen instanceof ConnectionOverview) {
            ConnectionOverview.addLegendItems(talnolorContext, connection, items);
        }

        // Notice texts are shown in two passes, first all "GrossSt" entries, then all "StreckenSt"
        // entries, and stationTable drops a text already shown once. Example: names [a,b,a], types
        // [StreckenSt,GrossSt,GrossSt] gives b, a. The types array must be at least as long as
        // names.
        Hashtable stationTable = new Hashtable();
        String[] names = connection.getNoticeTexts();
        String[] types = connection.getNoticeTypes();

        if (names.length > 0) {
            for (int i = 0; i < names.length; i++) {
                if (types[i].equals("GrossSt") && !stationTable.containsKey(names[i])) {
                    JourneyStop item = new JourneyStop(talnolorContext, names[i]);
                    item.setAlignments(new String[]{" L"});
                    item.setActionId("no select");
                    item.setStyle("TA_LIST_INFO");
                    item.setMaxLines(0);
                    item.setColumnStyles(new int[]{Setup.COLUMN_NARROW});
                    stationTable.put(names[i], "");
                    items.addElement(item);
                    addSeparator(items);
                }
            }

            for (int i = 0; i < names.length; i++) {
                if (types[i].equals("StreckenSt") && !stationTable.containsKey(names[i])) {
                    JourneyStop item = new JourneyStop(talnolorContext, names[i]);
                    item.setColumnStyles(new int[]{Setup.COLUMN_WIDE});
                    item.setAlignments(new String[]{" L"});
                    item.setActionId("no select");
                    item.setMaxLines(0);
                    item.setStyle("TA_LIST_INFO");
                    stationTable.put(names[i], "");
                    items.addElement(item);
                    addSeparator(items);
                }
            }
        }

        JourneyStop dateItem = new JourneyStop(
                talnolorContext, MessageStrings.formatDateTime(
                talnolorContext, TimeOfDay.of(connection.getDate())
        )
        );
        dateItem.setActionId("no select");
        dateItem.setStyle("TA_LIST_INFO");
        items.addElement(dateItem);

        // Sections are added in connection order, each through its own StopDetailBuilder.
        for (int i = 0; i < connection.getSectionCount(); i++) {
            addSectionItems(items, i, actTime);
        }

        // Shown after all sections, only when a section reported a cancelled stop during this
        // rebuild.
        if (hasCancelledStops) {
            JourneyStop item = new JourneyStop(
                    talnolorContext, MessageStrings.getMessage("RT_CANCEL_STOP")
            );
            item.setAlignments(new String[]{" L"});
            item.setActionId("no select");
            item.setStyle("TA_LIST_INFO");
            item.setRightIcon(new ImageButtonDef(
                    talnolorContext,
                    "haf_rt", "stopcancel"
            ));
            items.addElement(item);
        }

        if (talnolorContext.getConfig().showPricing()) {
            addTariffSection(items);
        }

        // Records whether the ticket button was added, so the SOT hints below can say that no
        // ticket is offered.
        boolean ticketFound = false;

        // Walk-only connections get none of the price, push, map, share, ticket or SOT buttons.
        if (!isWalkOnly) {
            if ((config.has("URL_PRICE_SERVER")) &&
                    (!connectionSet.isOffline())) {
                addSeparator(items);
                JourneyStop priceItem;

                priceItem = new JourneyStop(talnolorContext, new ImageButtonDef(
                        talnolorContext, "haf_buttons", "LISTE"
                ),
                        MessageStrings.getMessage("PRICE_INFO")
                );

                priceItem.setStyle("TA_BUTTON_TYPE1");
                priceItem.setActionId("price");

                items.addElement(priceItem);
            }

            // Without the single-line option, the same kinds of buttons are added as separate
            // rows, each after a separator; unlike the single-line variant, push here also
            // requires an online set.
            if (!"1".equals(talnolorContext.getConfig().getString("DETAILS_SINGLE_LINE_BUTTON_OPTIONS"))) {

                if (AppConfig.isPushEnabled(talnolorContext) && connectionSet.getRequest().getSotData() == null &&
                        (connectionSet.getRequest().getRekey() == null) &&
                        !connectionSet.isOffline()
                ) {
                    addSeparator(items);
                    JourneyStop pushItem;

                    if (PushPage.findSubscription(
                            talnolorContext, connection.getRequestKey(1)
                    ) != null) {
                        pushItem = new JourneyStop(talnolorContext, new ImageButtonDef(
                                talnolorContext, "haf_menu", "PUSH"
                        ),
                                MessageStrings.getMessage("PUSH_SHOW")
                        );

                        pushItem.setActionId("showpush");
                    }
                    else {
                        pushItem = new JourneyStop(talnolorContext, new ImageButtonDef(
                                talnolorContext, "haf_menu", "PUSH"
                        ),
                                MessageStrings.getMessage("PUSH_ABO")
                        );

                        pushItem.setInfoText(MessageStrings.getMessage("PUSH_ABO_HELP"));
                        pushItem.setActionId("pushabo");
                    }

                    pushItem.setStyle("TA_BUTTON_TYPE1");

                    // A hint is shown only if a translation exists for the key
                    if (!"ALARM_HINT".equals(MessageStrings.getMessage("ALARM_HINT"))) {
                        JourneyStop alarmInfo = new JourneyStop(
                                talnolorContext,
                                MessageStrings.getMessage("ALARM_HINT")
                        );

                        alarmInfo.setActionId("no select");
                        alarmInfo.setStyle("TA_SEPARATOR");

                        items.addElement(alarmInfo);
                    }

                    items.addElement(pushItem);
                }

                if (!de.talnolor.framework.Screen.tablet) {
                    addSeparator(items);

                    String[] text = {MessageStrings.getMessage("DET_SHOW_MAP")};
                    ImageButtonDef[] talnolorButtons = {new ImageButtonDef(
                            talnolorContext, "haf_buttons", "MAP"
                    )};
                    JourneyStop button = new JourneyStop(talnolorContext, talnolorButtons, text, columnAlign);
                    button.setActionId("showmap");
                    button.setData(new Integer(-1));
                    button.setStyle("TA_BUTTON_TYPE2");

                    items.addElement(button);
                }

                if ("0".equals(talnolorContext.getConfig().getString("DETAILS_EXPORT_COMMAND"))) {
                    addSeparator(items);
                    JourneyStop button = new JourneyStop(
                            talnolorContext, new ImageButtonDef[]{new ImageButtonDef(
                            talnolorContext, "haf_menu", "SHARE"
                    )},
                            new String[]{MessageStrings.getMessage("SHARE")},
                            columnAlign
                    );
                    button.setStyle("TA_BUTTON_TYPE2");
                    button.setActionId("export");
                    items.addElement(button);
                }
            }

            if (talnolorContext.getConfig().hasTicketServer()) {
                SearchRequest search = connectionSet.getRequest();

                // Ticket button rule: any non-SOT request; a SOT request with neither SOT data nor
                // rekey; or a correction request on connection "CORR_CON-0" without rekey.
                // Example: SOT with SOT data set and no correction gives no button.
                if (!search.isSot() ||
                        ((search.getSotData() == null) && (search.getRekey() == null)) ||
                        (search.isCorrection() &&
                                "CORR_CON-0".equals(connection
                                        .getId()
                                ) && (search.getRekey() == null))) {
                    addSeparator(items);

                    JourneyStop ticketButton = new JourneyStop(talnolorContext, new ImageButtonDef(
                            talnolorContext, "haf_buttons", "WEITER"
                    ),
                            MessageStrings.getMessage("CMD_WAP")
                    );
                    ticketButton.setStyle("TA_BUTTON_TYPE1");
                    ticketButton.setActionId("ticket");
                    items.addElement(ticketButton);
                    ticketFound = true;
                }
            }

            // The SOT check button needs the rekey URL option and no rekey, and is then offered
            // for non-SOT requests or SOT requests that already carry SOT data.
            if (config.has("URL_TALNOLOR_KEY_REK") && (connectionSet.getRequest().getRekey() == null)) {
                if (!connectionSet.getRequest().isSot() || (connectionSet.getRequest().getSotData() != null)) {
                    addSeparator(items);
                    JourneyStop sotButton;

                    sotButton = new JourneyStop(talnolorContext, new ImageButtonDef(
                            talnolorContext, "haf_buttons", "WEITER"
                    ),
                            MessageStrings.getMessage("SOT_CHECK")
                    );

                    sotButton.setStyle("TA_BUTTON_TYPE1");
                    sotButton.setActionId("sot");
                    items.addElement(sotButton);
                }
            }
        }

        // Builds the legend once: each attribute icon (falling back to "UNKNOWN" when empty) is
        // compressed to PNG, base64-encoded into an inline img tag, and followed by its text. An
        // IOException replaces the image with "-" for that entry.
        if ((legendItems == null) && (attributeTexts != null)) {
            if (attributeTexts.size() != 0) {
                // Inverse of the display density, so img sizes are given in density-independent
                // units. Example: a 48 px bitmap at density 2.0 gets width 24.
                float density = 1 / talnolorContext.getActivity().getResources().getDisplayMetrics().density;

                Enumeration keys = attributeTexts.keys();
                String html = "";

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();

                    try {
                        ImageButtonDef btn = new ImageButtonDef(
                                talnolorContext, "haf_attrib", key
                        );

                        if (btn.isEmpty()) {
                            btn = new ImageButtonDef(
                                    talnolorContext, "haf_attrib",
                                    "UNKNOWN"
                            );
                        }

                        Bitmap bitmap = btn.getBitmap();
                        ByteArrayOutputStream dst = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, dst);
                        byte[] dataSize = new byte[dst.size()];
                        byte[] data = dst.toByteArray();
                        dst.close();

                        html = html + "<img src=\"data:image/png;base64," + BoardFormat.encodeBase64(
                                data) + "\" width=\"" +
                                ((int) (bitmap.getWidth() * density)) + "\" height=\"" +
                                ((int) (bitmap.getHeight() * density)) + "\"/>" +
                                attributeTexts.get(key) + "<br>";
                    }
                    catch (IOException e) {
                        html = html + "-" + attributeTexts.get(key) + "<br>";
                    }
                }

                // Parsed once and cached in legendItems, so later changes to attributeTexts do not
                // reach the legend.
                legendItems = ConnectionTask.parseHtml(talnolorContext, html);
            }
        }

        if (legendItems != null) {
            addSeparator(items);

            for (int i = 0; i < legendItems.size(); i++) {
                JourneyStop ibutton = (JourneyStop) legendItems.elementAt(i);
                ibutton.setActionId("no select");
                ibutton.setStyle("FAV_LEGEND");
                items.addElement(ibutton);
            }
        }

        // Service messages come after the legend and before the closing hints.
        addHimItems(items);

        JourneyStop capItem = new JourneyStop(talnolorContext, MessageStrings.getMessage("CAP_HINT"));
        capItem.setAlignments(new String[]{"BL"});
        capItem.setActionId("no select");
        capItem.setStyle("TA_LIST_INFO");
        items.addElement(capItem);

        // SOT requests get a ticket hint except for the correction connection "CORR_CON-0", and a
        // no-ticket hint when a ticket server exists but no ticket button was added.
        if (connectionSet.getRequest().isSot()) {
            if (!(connectionSet.getRequest().isCorrection() &&
                    "CORR_CON-0".equals(connection.getId()))) {
                capItem = new JourneyStop(talnolorContext, MessageStrings.getMessage(
                        "SOT_HINT_TICKET"
                ));
                capItem.setAlignments(new String[]{" L"});
                capItem.setActionId("no select");
                capItem.setStyle("TA_LIST_INFO");
                items.addElement(capItem);
            }

            if (!isWalkOnly && talnolorContext.getConfig().hasTicketServer() &&
                    !ticketFound) {
                capItem = new JourneyStop(
                        talnolorContext, MessageStrings.getMessage("SOT_NO_TICKET")
                );
                capItem.setAlignments(new String[]{" L"});
                capItem.setActionId("no select");
                capItem.setStyle("TA_LIST_INFO");
                items.addElement(capItem);
            }
        }

        // Shows when the offline data was created, only for offline data that is not marked
        // synced.
        if (connectionSet.getOfflineData() != null && !connectionSet.isSynced()) {
            TimeOfDay tod = TimeOfDay.of(connectionSet.getOfflineData().getCreationDate());
            JourneyStop item = new JourneyStop(talnolorContext,
                    MessageStrings.format("OFFLINECREATIONDATE",
                    new String[]{MessageStrings.formatDateTime(talnolorContext, tod)}
            ));
            item.setAlignments(new String[]{" L"});
            item.setActionId("no select");
            item.setStyle("TA_LIST_INFO");
            items.addElement(item);
        }

        if (talnolorContext.getConfig().displayNoRtHint() && !connectionSet.isOffline()) {
            JourneyStop item = new JourneyStop(talnolorContext, MessageStrings.getMessage(
                    "NO_RT_HINT"
            ));
            item.setAlignments(new String[]{" L"});
            item.setActionId("no select");
            item.setStyle("TA_LIST_INFO");
            items.addElement(item);
        }

        // The overview may supply a row listener that contributes one extra row for connections it
        // matches.
        if (parentScreen instanceof ConnectionOverview) {
            RowListener row = ((ConnectionOverview) parentScreen).newRowListener();
            if (row != null) {
                if (row.matches(connection)) {
                    items.add(row.createRow(connection));
                }
            }
        }

        // The no-guarantee notice is appended unconditionally as the last row.
        JourneyStop item = new JourneyStop(talnolorContext, MessageStrings.getMessage("NO_GUARANTIE"));
        item.setAlignments(new String[]{" L"});
        item.setActionId("no select");
        item.setStyle("TA_LIST_INFO");
        items.addElement(item);

        // The Vector is copied into an array because setItems takes one; actLine restores the
        // selection.
        JourneyStop[] items2 = new JourneyStop[items.size()];
        items.copyInto(items2);
        setItems(items2, actLine);
    }

    /**
     * Appends one block per tariff group (separator, optional remark, column header and tariff
     * rows), then a price button. The button appears whenever tariff data exists, even if the
     * group loop adds nothing.
     */
    private void addTariffSection(Vector items)
    {
        // Don't show ticket section for walk only routes
        if ((connection.getSectionCount() > 1) || (connection.getSectionType(0) == 2)) {
            if (connection.getTariffData() != null) {
                TariffInfo tinfo = connection.getTariffInfo(true);
                // getTariffInfo(true) may return null or no groups; in both cases only the
                // separator and price button follow.
                if ((tinfo != null) && (tinfo.getGroupCount() != 0)) {
                    for (int t = 0; t < tinfo.getGroupCount(); t++) {
                        Vector tariffs = new Vector();

                        int t_id = tinfo.getGroupId(t);

                        for (int s = 0; s < tinfo.getSectionCount(t_id); s++) {
                            int s_id = tinfo.getSectionId(t_id, s);

                            for (int i = 0; i < tinfo.getTariffCount(s_id); i++) {
                                String[] elements = {"", ""};
                                int tar_id = tinfo.getTariffId(s_id, i);
                                Hashtable stariff = tinfo.getTariffAttributes(tar_id);
                                // Stored as the row's info text; it is null when the tariff has no
                                // "Tarifflevel" attribute.
                                String tarifflevel = (String) stariff.get("Tarifflevel");

                                elements[0] = tinfo.getTariffName(tar_id);

                                // The price is given in cents
                                String buffer = "" + tinfo.getPrice(tar_id);
                                // Padding to at least three digits guarantees a digit before the
                                // comma. Example: 5 becomes "005", shown as "0,05"; 1250 stays
                                // "1250", shown as "12,50".
                                while (buffer.length() < 3) {
                                    buffer = "0" + buffer;
                                }
                                String formattedPrice = buffer.substring(0, buffer.length() - 2) + "," + buffer.substring(
                                        buffer.length() -
                                                2
                                );
                                elements[1] = formattedPrice + " " + tinfo.getCurrency(tar_id);

                                JourneyStop item = new JourneyStop(talnolorContext, null, elements, new String[]{"BL", "BR"});
                                item.setInfoText(tarifflevel);
                                item.setStyle("TA_GROUP_MEMBER");
                                item.setActionId("no select");
                                tariffs.addElement(item);
                            }
                        }

                        // Styles the group frame: one tariff gets "TA_GROUP"; two or more get top
                        // and last styles at the ends, and any middle rows keep "TA_GROUP_MEMBER".
                        // Empty groups add nothing.
                        if (tariffs.size() > 0) {
                            if (tariffs.size() == 1) {
                                ((JourneyStop) tariffs.elementAt(0)).setStyle("TA_GROUP");
                            }
                            else {
                                ((JourneyStop) tariffs.elementAt(0)).setStyle("TA_GROUP_TOP");
                                ((JourneyStop) tariffs.elementAt(
                                        tariffs.size() -
                                                1
                                )).setStyle("TA_GROUP_LAST");
                            }

                            JourneyStop item = new JourneyStop(talnolorContext, "");
                            item.setActionId("no select");
                            item.setStyle("TA_SEPARATOR");
                            items.addElement(item);

                            Hashtable group = tinfo.getGroupAttributes(t_id);

                            // A group "Remark" attribute is shown with a trailing colon above the
                            // column header.
                            if (group.containsKey("Remark")) {
                                item = new JourneyStop(
                                        talnolorContext, (String) group.get("Remark") + ":"
                                );
                                item.setStyle("TA_LIST_INFO");
                                item.setActionId("no select");
                                items.addElement(item);
                            }

                            item = new JourneyStop(
                                    talnolorContext, null,
                                    new String[]{MessageStrings.getMessage(
                                            "TICKET_PRICE_LEVEL"
                                    ),
                                            MessageStrings.getMessage(
                                                    "TICKET_PRICE"
                                            )
                                    }, new String[]{"BL",
                                    "BR"}
                            );
                            item.setStyle("TA_LIST_INFO");
                            item.setActionId("no select");
                            items.addElement(item);

                            for (int i = 0; i < tariffs.size(); i++) {
                                items.addElement(tariffs.elementAt(i));
                            }
                        }
                    }
                }

                addSeparator(items);

                JourneyStop pitem = new JourneyStop(talnolorContext, MessageStrings.getMessage("PRICE_INFO"));
                pitem.setStyle("TA_BUTTON_TYPE1");
                pitem.setActionId("price");
                items.addElement(pitem);
            }
        }
    }

    /**
     * Returns a row naming the cancelled part of one section, or null when there is no realtime
     * data, the realtime status is not -2, or no range could be found. The row's icon is chosen by
     * the type text, which becomes "cancel" when a range is found.
     */
    protected static JourneyStop createCancelItem(TalnolorContext talnolorContext, Connection connection)
    {
        if (connection.hasRealtime()) {
            String type = "UNKNOWN";
            String rtFahrinfo = null;

            if (connection.getRealtimeStatus() == -2) {
                int section = connection.getCancelledSection();
                String from = null;
                String to = null;

                // When the section's departure is flagged cancelled (true variant), the range
                // starts at the departure and extends over the leading stops that are cancelled in
                // either variant. Example: stops B, C cancelled, D not gives from departure, to C.
                if (DepartureExtra.isCancelled(connection.getSectionFlags(section), true)) {
                    from = connection.getDepartureName(section);
                    to = connection.getDepartureName(section);
                    int j = 0;

                    while (j < connection.getStopCount(section)) {
                        int flags = connection.getStopFlags(section, j, true);

                        if (!DepartureExtra.isCancelled(
                                flags, true
                        ) && !DepartureExtra.isCancelled(flags, false)) {
                            break;
                        }

                        to = connection.getStopName(section, j);
                        j++;
                    }

                    // If every stop was cancelled and the arrival flag (false variant) is also
                    // set, the range runs to the section's arrival.
                    if ((j == connection.getStopCount(section)) &&
                            (DepartureExtra.isCancelled(
                                    connection.getSectionFlags(section), false
                            ))) {
                        to = connection.getArrivalName(section);
                    }
                }

                // When the departure side found nothing but the arrival is cancelled, the range is
                // built backwards from the arrival over the trailing cancelled stops.
                if ((from == null) &&
                        (DepartureExtra.isCancelled(connection.getSectionFlags(section), false))
                ) {
                    from = connection.getArrivalName(section);
                    to = connection.getArrivalName(section);
                    int j = connection.getStopCount(section) - 1;

                    while (j >= 0) {
                        int flags = connection.getStopFlags(section, j, true);

                        if (!DepartureExtra.isCancelled(
                                flags, true
                        ) && !DepartureExtra.isCancelled(flags, false)) {
                            break;
                        }

                        from = connection.getStopName(section, j);
                        j--;
                    }
                }

                // Equal ends give the one-station text with train name and station; otherwise the
                // text names train, first and last station of the range.
                if ((from != null) && (to != null)) {
                    if (from.equals(to)) {
                        rtFahrinfo = MessageStrings.format("RT_CANCEL_TEXT_ONE_STATION",
                                new String[]{connection.getTrainName(section), from}
                        );
                    }
                    else {
                        rtFahrinfo = MessageStrings.format("RT_CANCEL_TEXT_MORE_STATIONS",
                                new String[]{connection.getTrainName(
                                        section
                                ), from, to}
                        );
                    }

                    type = "cancel";
                }
            }

            if (rtFahrinfo != null) {
                JourneyStop item = new JourneyStop(talnolorContext, new ImageButtonDef(
                        talnolorContext, "haf_rt", type
                ), rtFahrinfo);
                item.setMaxLines(0);
                item.setActionId("no select");
                item.setAlignments(new String[]{" L"});

                return item;
            }
        }

        return null;
    }

    /**
     * Collects each section's "InfoText.n" attributes into one HTML row. Keys are read
     * consecutively from 0 and the first missing index ends the scan. Example: InfoText.0, .1 and
     * .3 present yields only the first two.
     */
    private void buildInfoTexts()
    {
        infoTexts = new Hashtable();

        for (int i = 0; i < connection.getSectionCount(); i++) {
            StringBuffer buffer = new StringBuffer();
            Hashtable dinfo = connection.getSectionAttributes(i);

            if (dinfo != null) {
                int j = 0;

                while (dinfo.get("InfoText." + j) != null) {
                    buffer.append(dinfo.get("InfoText." + j) + "<br>");
                    j++;
                }
            }

            if (buffer.length() != 0) {
                JourneyStop item = ConnectionTask.parseHtmlItem(talnolorContext, buffer.toString());
                item.setStyle("TA_HIM_LAST");
                item.setButtons(
                        new ImageButtonDef[]{new ImageButtonDef(talnolorContext, "haf_buttons", "INFO")}, null, new int[]{0}
                );
                // Keyed by Integer section so the stop rows of that section can look it up.
                infoTexts.put(new Integer(i), item);
            }
        }
    }

    public void addSectionItems(Vector items, int section, TimeOfDay todayDate)
    {
        // A fresh builder per section appends that section's rows to the shared items Vector.
        StopDetailBuilder builder = new StopDetailBuilder(this, items, section, todayDate);
        builder.refresh();
    }

    /**
     * Appended to the detail text of the stop rows: the connection's remark, if it has one.
     */
    String getDetailSuffix()
    {
        String remark = connection.getRemark();
        // A null remark or the "---" placeholder yields an empty suffix; otherwise two line breaks
        // separate the remark from the stop text.
        return (remark == null || remark.equals("---")) ? "" : "<br><br>" + remark;
    }

    /**
     * Adds one stop row. In the flat layout the row is tagged with stop and section; in the
     * grouped layout it is wrapped into parent and child rows by its perl icon, and every other
     * row is split into two.
     */
    void addStopItem(DetailRow item, Vector items, int section, int stop)
    {
        if (!talnolorContext.getConfig().isGroupedLayout()) {
            item.setPosition(stop, section);
            items.addElement(item);
        }
        else {
            String[] data = item.getColumns();

            // Start rows become the child of a new parent that copies their columns, data, tag and
            // detail text behind an empty icon.
            if ((item.getPerlIcon() == de.talnolor.android.tim.R.haf_perl.START) ||
                    (item.getPerlIcon() == de.talnolor.android.tim.R.haf_perl.START_TRAIN)
            ) {
                JourneyStop icon = new JourneyStop(talnolorContext, new ImageButtonDef[]{
                        new ImageButtonDef(talnolorContext, "haf_empty")}, item.getColumns(), item.getColumnFormat());
                icon.setStyle("TA_GROUP_DETAIL_ADDITIONAL_TOP");
                icon.setData(item.getData());
                icon.setTag(item.getActionId());
                icon.setDetailText(item.getDetailText());
                item.setStyle("TA_GROUP_DETAIL_ADDITIONAL_LAST");
                item.setLabel("");
                icon.setChildren(new JourneyStop[]{item});

                items.add(icon);
            }
            else if ((item.getPerlIcon() == de.talnolor.android.tim.R.haf_perl.TARGET) ||
                    (item.getPerlIcon() == de.talnolor.android.tim.R.haf_perl.TARGET_TRAIN)
            ) {
                JourneyStop icon = new JourneyStop(talnolorContext, new ImageButtonDef[]{
                        new ImageButtonDef(talnolorContext, "haf_empty")}, item.getColumns(), item.getColumnFormat());
                icon.setStyle("TA_GROUP_DETAIL_ADDITIONAL_LAST");
                item.setLabel("");
                item.setStyle("TA_GROUP_DETAIL_ADDITIONAL_TOP");
                icon.setActionId("");
                item.setChildren(new JourneyStop[]{icon});

                items.add(item);
            }
            else {
                // Requires six columns. Example: {a,b,c,d,e,f} gives item {a,"",c,"",e,""} and
                // item2 {"",b,"",d,"",f}; the icon row is built after this call, so it copies the
                // even-only columns.
                item.setColumns(new String[]{data[0], "", data[2], "", data[4], ""}, item.getColumnFormat());
                JourneyStop icon = new JourneyStop(talnolorContext, new ImageButtonDef[]{new ImageButtonDef(
                        talnolorContext, "haf_empty"
                )}, item.getColumns(), item.getColumnFormat());
                item.setLabel("");
                DetailRow item2 = new DetailRow(talnolorContext, "");
                item2.setColumns(new String[]{"", data[1], "", data[3], "", data[5]}, item.getColumnFormat());
                item2.setLineColor(item.getLineColor());
                item2.setPerlColor(item.getPerlColor());

                // Change icons are split into a target icon on the upper row (indexed by section)
                // and a start icon on the lower row (indexed by stop); other icons are left
                // unchanged.
                if (item.getPerlIcon() == de.talnolor.android.tim.R.haf_perl.CHANGE) {
                    item.setPerlIcon(de.talnolor.android.tim.R.haf_perl.TARGET);
                    item.setPerlIndex(section);
                    item2.setPerlIcon(de.talnolor.android.tim.R.haf_perl.START);
                    item2.setPerlIndex(stop);
                } else if (item.getPerlIcon() == de.talnolor.android.tim.R.haf_perl.CHANGE_REACHED) {
                    item.setPerlIcon(de.talnolor.android.tim.R.haf_perl.TARGET_TRAIN);
                    item.setPerlIndex(section);
                    item2.setPerlIcon(de.talnolor.android.tim.R.haf_perl.START);
                    item2.setPerlIndex(stop);
                } else if (item.getPerlIcon() == de.talnolor.android.tim.R.haf_perl.CHANGE_TRAIN) {
                    item.setPerlIcon(de.talnolor.android.tim.R.haf_perl.TARGET_TRAIN);
                    item.setPerlIndex(section);
                    item2.setPerlIcon(de.talnolor.android.tim.R.haf_perl.START_TRAIN);
                    item2.setPerlIndex(stop);
                }

                item.setStyle("TA_GROUP_DETAIL_ADDITIONAL_TOP");
                icon.setStyle("TA_GROUP_DETAIL_ADDITIONAL_MEMBER");
                item2.setStyle("TA_GROUP_DETAIL_ADDITIONAL_LAST");
                item.setChildren(new JourneyStop[]{icon, item2});
                items.add(item);
            }
        }
    }

    /**
     * Returns false only when at least one end of the section lacks a station map, the section has
     * no route points, and its attributes lack "GisRoutingType"; every other case returns true.
     */
    boolean hasRouting(int section)
    {
        boolean routing = true;
        MapSettings list = MapSettings.getInstance(talnolorContext);

        if (!list.hasMap(connection.getDepartureId(section)) ||
                (!list.hasMap(connection.getArrivalId(section)))) {
            Hashtable ext = connection.getSectionAttributes(section);

            if (!(connection.getRoutePointCount(section) > 0)) {
                if ((ext == null) ||
                        (!ext.containsKey("GisRoutingType"))) {
                    routing = false;
                }
            }
        }

        return routing;
    }

    /**
     * Each resume rebuilds the list, starts the tablet map load unless a TrainInfoPage is on top
     * of the "connection" stack, and schedules the first minute refresh.
     */
    @Override
    public void onResumeContent()
    {
        super.onResumeContent();
        buildItemList();
        if (de.talnolor.framework.Screen.tablet) {
            if (!(talnolorContext.getActivity().getTopPageOf("connection") instanceof TrainInfoPage)) {
                // firstLoad is true only on the first resume, which selects mode 6 in
                // loadFootpaths.
                loadFootpaths(firstLoad);
            }
        }
        firstLoad = false;
        clearState();
        DelayedTask task = new DelayedTask(talnolorContext, this);
        // Example: at 45.3 s into a minute, getTime() % 60000 is 45300, so the task fires after
        // 14700 ms.
        refreshTimer = new Timer();
        // Refresh at the start of the next full minute
        refreshTimer.schedule(task, 60000 - ((new Date()).getTime() % 60000));
    }

    private void clearState()
    {

    }

    /**
     * Stops background work on pause. Inside the lock on the connection it returns early, leaving
     * the timer running, while a DepartureExtra has a pending request or while suspended is set.
     */
    @Override
    public void onPauseContent()
    {
        super.onPauseContent();

        synchronized (connection) {
            if ((connection instanceof DepartureExtra) &&
                    (((DepartureExtra) connection).getPendingRequest() != null)
            ) {
                return;
            }

            if (suspended) {
                return;
            }

            if (updater != null) {
                updater.cancel();
            }
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * A refresh reloads the whole-journey map in mode 4.
     */
    @Override
    public void onRefreshContent()
    {
        super.onRefreshContent();
        loadFootpaths(false);
    }

    /**
     * Dispatches menu commands and row selections. The branches are tested in order, and every
     * specific select check on an action id comes before the generic select branch near the end,
     * which handles the remaining ids.
     */
    @Override
    public void onCommand(MenuEntry cmd, TalnolorFragment caller)
    {
        JourneyStop item = getSelectedItem();

        TalnolorConfig config = talnolorContext.getConfig();

        if (cmd == backCommand) {
            talnolorContext.getActivity().showScreen(parentScreen, this, 9);
        }
        else if (cmd == favoriteCommand) {
            // Toggles the favorite state of the request. When adding, the request time is set to
            // the connection's start (first departure for departure searches, last arrival
            // otherwise) only while storing, then restored.
            String hint;

            if (FavoritesListScreen.isConnectionFavorite(talnolorContext, connectionSet.getRequest())) {
                FavoritesListScreen.setConnectionFavorite(talnolorContext, connectionSet.getRequest(), false);
                favButton.setIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
                hint = MessageStrings.getMessage("FAV_OFF");
            }
            else {
                TimeOfDay actTime = connectionSet.getRequest().getTime();

                TimeOfDay startDate;

                if (connectionSet.getRequest().isDeparture()) {
                    startDate = TimeOfDay.ofDateTime(
                            connection.getDate(),
                            connection.getDepartureTime(0)
                    );
                }
                else {
                    startDate = TimeOfDay.ofDateTime(
                            connection.getDate(),
                            connection.getArrivalTime(connection.getSectionCount() -
                                    1)
                    );
                }

                connectionSet.getRequest().setTime(startDate);
                FavoritesListScreen.setConnectionFavorite(talnolorContext, connectionSet.getRequest(), true);
                favButton.setIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
                hint = MessageStrings.getMessage("FAV_ON");
                connectionSet.getRequest().setTime(actTime);
            }

            // Broadcast so other pages refresh; onMessage ignores this screen's own broadcast.
            talnolorContext.getActivity().broadcast(this);
            talnolorContext.getActivity().showToast(hint, false);
        }
        else if (cmd == locationCommand) {
            // Service-message rows open no location.
            if (!(item.getActionId().equals("him"))) {
                Location loc;

                int depFlags = -1;
                int section;
                int stop;

                String name;

                // Stop rows carry a Vector: element 0 name, 1 the value used as section, 4 the
                // stop index, 5 the flags. Other rows carry an Integer index.
                if (StartScreenHelper.isStopItem(item)) {
                    name = (String) ((Vector) item.getData()).elementAt(0);
                    section = (Integer) ((Vector) item.getData()).elementAt(1);
                    stop = (Integer) ((Vector) item.getData()).elementAt(4);
                    depFlags = (Integer) ((Vector) item.getData()).elementAt(5);
                }
                else {
                    stop = (Integer) item.getData();

                    // A departure row at index 0 uses the first departure. Any other non-arrival
                    // row steps back one index to use the arrival of the previous section.
                    // Example: data 2 on a "dep" row gives the arrival of index 1.
                    if ((stop == 0) && !item.getActionId().equals("arr")) {
                        section = connection.getDepartureId(stop);
                        name = connection.getDepartureName(stop);
                    }
                    else {
                        if (!item.getActionId().equals("arr")) {
                            stop--;
                        }

                        section = connection.getArrivalId(stop);
                        name = connection.getArrivalName(stop);
                        depFlags = connection.getArrivalTime(stop);
                    }
                }

                // When the name cannot be resolved, a type-1 Location is built with coordinates
                // from the arrival or departure at that index, or else from the first stop with
                // that name; {0,0} remains if nothing matches.
                loc = LocationResolver.resolve(talnolorContext, name);

                if (loc == null) {
                    Location el = new Location(name);
                    el.setType(1);

                    boolean found = false;
                    int[] geo = {0, 0};

                    if (name.equals(connection.getArrivalName(stop))) {
                        geo = connection.getArrivalCoordinates(stop);
                        found = true;
                    }

                    if (!found && name.equals(connection.getDepartureName(stop))) {
                        geo = connection.getDepartureCoordinates(stop);
                        found = true;
                    }

                    for (int i = 0; (i < connection.getSectionCount()) && !found; i++) {
                        for (int j = 0; (j < connection.getStopCount(i)) && !found; j++) {
                            if (name.equals(connection.getStopName(i, j))) {
                                geo = connection.getStopCoordinates(i, j);
                                found = true;
                            }
                        }
                    }

                    el.setCoordX(geo[0]);
                    el.setCoordY(geo[1]);

                    // A RouteCallbackSource connection may provide its own location; the built one
                    // is used when it returns null.
                    if (connection instanceof RouteCallbackSource) {
                        loc = ((RouteCallbackSource) connection).getLocation(stop, name);

                        if (loc == null) {
                            loc = el;
                        }
                    }
                    else {
                        loc = el;
                    }
                }

                LocationInfoPage.openJourneyLocation(
                        talnolorContext, loc, item.getDetailText(), section, this, connection, stop, depFlags
                );
            }
        }
        else if ((cmd == refreshCommand) || ((cmd == selectCommand) &&
                (item.getActionId().equals("haf_rt")))) {
            if (connectionSet.getRequest().isSot() &&
                    (connectionSet.getRequest().getRekey() != null)) {
                ConnectionOverview parent = (ConnectionOverview) parentScreen;
                parent.onCommand(parent.cmdEchtinf, parent);
            } else if (connectionSet.getRequest().isSot()) {
                ((ConnectionOverview) parentScreen).openTicketUrl(connection, this);
            } else {
                try {
                    TimeOfDay actTime;

                    if (connectionSet.getRequest().isDeparture()) {
                        actTime = TimeOfDay.ofDateTime(
                                connection.getDate(),
                                connection.getDepartureTime(0)
                        );
                    }
                    else {
                        actTime = TimeOfDay.ofDateTime(
                                connection.getDate(),
                                connection.getArrivalTime(
                                        connection.getSectionCount() - 1
                                )
                        );
                    }

                    ConnectionOverview overview = (ConnectionOverview) parentScreen;
                    connection.getRealtimeData();
                    overview.startRealtimeRequest(
                            actTime, connection, stopoverSelected, this
                    );
                }
                catch (Exception e) {
                }
            }
        }
        else if (cmd == runsCommand) {
            // Shows the connection's service days in a dialog.
            talnolorContext.getActivity().showDialog(
                    new ConnectionTask(
                            talnolorContext, MessageStrings.getMessage("CAP_RUNS"),
                            connection.getServiceDays(), this, 0
                    )
            );
        }
        else if (cmd == backconCommand) {
            // Passes the current destination and origin to a new request screen through
            // onLocationResult, with slot values 1 and 4.
            ConnectionRequestScreen servlet = new ConnectionRequestScreen(talnolorContext);
            servlet.onLocationResult(connectionSet.getRequest().getDestination(), 1);
            servlet.onLocationResult(connectionSet.getRequest().getOrigin(), 4);
        }
        else if ((cmd == ticketCommand) || ((cmd == selectCommand) &&
                (item.getActionId().equals("ticket")))
        ) {
            // Non-SOT requests, and the correction connection "CORR_CON-0", open the ticket URL
            // directly; other SOT requests first get a dialog with continue and abort buttons.
            if (!connectionSet.getRequest().isSot() ||
                    ((connectionSet.getRequest().isCorrection()) &&
                            "CORR_CON-0".equals(connection.getId()))) {
                ConnectionOverview overview = (ConnectionOverview) parentScreen;
                overview.openTicketUrl(connection, (TalnolorFragment) this);
            } else {
                AlertDialogTask task = new AlertDialogTask(talnolorContext, this,
                        MessageStrings.getMessage("SOT_TICKET_FROM_SOT"), 0,
                        MessageStrings.getMessage("CMD_CONTINUE"),
                        MessageStrings.getMessage("CMD_ABORT")
                );
                talnolorContext.getActivity().showDialog(task);
            }
        }
        else if ((cmd == selectCommand) &&
                (item.getActionId().equals("sot"))) {
            ConnectionOverview overview = (ConnectionOverview) parentScreen;
            overview.openTicketUrl(connection, this);
        }
        else if ((cmd == selectCommand) &&
                (item.getActionId().equals("connarea"))) {
            // Swipe direction 1 moves to the previous connection and 2 to the next; other values
            // are ignored.
            if (item.getSwipeDirection() == 1) {
                navigateConnection(item, getSelectedIndex(), false);
            }
            else if (item.getSwipeDirection() == 2) {
                navigateConnection(item, getSelectedIndex(), true);
            }
        }
        else if (((cmd == exportCommand) || ((cmd == selectCommand) &&
                (item.getActionId().equals("export")))) &&
                (connection != null)
        ) {
            new TripExportHandler(talnolorContext, connection).show(this, this);
        }
        else if (cmd == stopoverOnCommand) {
            // The row data is the section index. Non-type-2 sections go to loadEarlier; type-2
            // sections are rebuilt when stops are present, loaded in place for preloaded
            // connections, refreshed when offline, or else fetched in mode 2 behind a dialog.
            int i = (Integer) item.getData();
            stopoverSelected[i] = true;

            if (connection.hasAllStops() || (connection.getSectionType(i) != 2)) {
                if (connection.getSectionType(i) != 2) {
                    loadEarlier();
                }
                else {
                    buildItemList();
                }
            }
            else {
                if (connection instanceof PreloadedConnection) {
                    ((PreloadedConnection) connection).load(talnolorContext);
                    buildItemList();
                }
                else if (connection.hasStopData()) {
                    buildItemList();
                }
                else if (connectionSet.isOffline()) {
                    onCommand(refreshCommand, caller);
                } else {
                    loadMode = 2;
                    loader = new QuestionDialog(
                            talnolorContext,
                            MessageStrings.getMessage("CMD_STOPOVER_UPD"), this, this, 0
                    );
                    talnolorContext.getActivity().showDialog((QuestionDialog) loader);
                }
            }
        }
        else if (cmd == allStopoversOnCommand) {
            // Sets every flag before loading, so the rebuild after the load shows every section
            // expanded.
            for (int i = 0; i < stopoverSelected.length; i++) {
                stopoverSelected[i] = true;
            }

            int lastLeg = connection.getSectionCount() - 1;

            boolean routesPending = false;

            // If the first or last section is not type 2 and has no route points yet, the routes
            // are fetched in load mode 7. Missing stopovers are then fetched in the same run
            // instead of a second dialog.
            if (((connection.getSectionType(0) != 2) &&
                    (connection.getRoutePointCount(0) == 0)) ||
                    ((connection.getSectionType(lastLeg) != 2) &&
                            (connection.getRoutePointCount(lastLeg) == 0))
            ) {
                loadMode = 7;
                routesPending = true;
                loader = new QuestionDialog(talnolorContext, MessageStrings.getMessage("CMD_STOPOVER_UPD"), this, this, 0);
                talnolorContext.getActivity().showDialog((QuestionDialog) loader);
            }

            // When a mode 7 load is already pending, the missing stops are left to it; a preloaded
            // connection is still loaded in place and rebuilt at once, and mode 7 rebuilds again
            // when it ends.
            if (!connection.hasAllStops()) {
                if (connection instanceof PreloadedConnection) {
                    ((PreloadedConnection) connection).load(talnolorContext);
                    buildItemList();
                }
                else if (connection.hasStopData()) {
                    buildItemList();
                }
                else if (connectionSet.isOffline()) {
                    onCommand(refreshCommand, caller);
                } else if (!routesPending) {
                    loadMode = 2;
                    loader = new QuestionDialog(talnolorContext, MessageStrings.getMessage("CMD_STOPOVER_UPD"), this, this, 0);
                    talnolorContext.getActivity().showDialog((QuestionDialog) loader);
                }
            } else {
                buildItemList();
            }
        }
        else if (cmd == stopoverOffCommand) {
            // Only the selected section's flag is cleared; nothing is reloaded.
            stopoverSelected[((Integer) item.getData()).intValue()] = false;
            buildItemList();
        }
        else if (cmd == allStopoversOffCommand) {
            for (int i = 0; i < stopoverSelected.length; i++) {
                stopoverSelected[i] = false;
            }

            buildItemList();
        }
        else if ((cmd == trainInfoCommand) &&
                (connection != null)
        ) {
            // Walks up from the selection to the first row whose data casts to Integer; rows that
            // throw are skipped. If that section index is out of range or not type 2, index
            // becomes -1 and the "no train info" dialog is shown. Example: a type-1 section row
            // above the selection ends the search with -1.
            int index = getSelectedIndex();
            boolean traininfoFound = false;

            // Search upwards from the selection for the item of a train section
            while (!traininfoFound && (index >= 0)) {
                try {
                    int section = (Integer) getItem(index).getData();

                    if ((section < 0) || (section >= connection.getSectionCount()) ||
                            (connection.getSectionType(section) != 2)) {
                        index = -1;
                    }

                    traininfoFound = true;
                }
                catch (Exception e) {
                    index--;
                }
            }

            if (index != -1) {
                TrainInfoPage info = new TrainInfoPage(talnolorContext, connection, connectionSet, this);
                info.setStopIndex(((Integer) getItem(index).getData()).intValue());
                info.onCommand(info.expandCommand, info);
            }
            else {
                talnolorContext.getActivity().showDialog(
                        new ConnectionTask(
                                talnolorContext, MessageStrings.getMessage("CAP_INFO"),
                                MessageStrings.getMessage("NO_TRAININFO"), this, 0
                        )
                );
            }
        }
        else if (cmd == mapCommand) {
            // Loads and shows the whole-journey map in mode 4.
            loadFootpaths(false);
        }
        else if (((cmd == selectCommand) || (cmd == showMapCommand)) &&
                (!item.getActionId().equals("connarea"))
        ) {
            // Generic selection, reached by select or showMapCommand on any row except "connarea";
            // the row's action id decides what happens.
            if (item.getActionId().equals("ein")) {
                onCommand(stopoverOnCommand, this);
            }
            else if (item.getActionId().equals("aus")) {
                onCommand(stopoverOffCommand, this);
            }
            else if (item.getActionId().equals("him")) {
                talnolorContext.getActivity().showDialog(
                        new ConnectionTask(
                                talnolorContext, MessageStrings.getMessage("RT_HIMINFO"),
                                item.getDetailText(), this, 0
                        )
                );
            }
            else if (item.getActionId().equals("replace")) {
                // Opens the train info for that section in stopover mode, passing the row's detail
                // text as the stop name.
                int section = (Integer) item.getData();
                TrainInfoPage info = new TrainInfoPage(talnolorContext, connection, connectionSet, this);
                info.setStopIndex(section);
                info.setStopName(item.getDetailText());
                info.setStopoverMode(true);
                info.onCommand(info.expandCommand, info);
            } else if (StartScreenHelper.isStopItem(item) ||
                    (item.getActionId().equals("dep")) ||
                    (item.getActionId().equals("arr"))) {

                onCommand(locationCommand, caller);
            } else if (item.getActionId().equals("price")) {
                // Tariff data opens the price page. Otherwise a price URL is built from config:
                // numbered key/value pairs, the load-balance value unless "---", sequence number,
                // session ident, then the connection id or, without one, the checksum part before
                // the first '_'.
                if (connection.getTariffData() != null) {
                    PricePage genPrice = new PricePage(talnolorContext, connection, this);
                    talnolorContext.getActivity().showScreen(genPrice, this, 7);
                }
                else if ((config.has(
                        "URL_PRICE_SERVER"
                )) &&
                        (connectionSet.getResult() != null)) {
                    UrlBuilder urlBuilder = new UrlBuilder(
                            config.getString("URL_PRICE_SERVER"),
                            config.getString("URL_PRICE_DOCUMENT")
                    );
                    int i = 0;

                    // Numbered pairs are read from 0 upwards and the first missing key ends the
                    // loop.
                    while (config.has("URL_PRICE_KEY_" + i)) {
                        urlBuilder.addParam(
                                config.getString("URL_PRICE_KEY_" + i), config.getString("URL_PRICE_VAL_" + i)
                        );
                        i++;
                    }

                    if (!connectionSet.getResult()
                            .getDirectRequestLoadBalance()
                            .equals("---")
                    ) {
                        urlBuilder.addParam(
                                config.getString("URL_PRICE_LD"),
                                connectionSet.getResult()
                                        .getDirectRequestLoadBalance()
                        );
                    }

                    urlBuilder.addParam(
                            config.getString("URL_PRICE_SEQNR"),
                            "" + connectionSet.getResult()
                                    .getDirectRequestSessionSeqNr()
                    );
                    urlBuilder.addParam(
                            config.getString("URL_PRICE_IDENT"),
                            connectionSet.getResult()
                                    .getDirectRequestSessionIdent()
                    );

                    String id = connection.getId();

                    if (id != null) {
                        urlBuilder.addParam(config.getString("URL_PRICE_ID"), id);
                    }
                    else {
                        String cs = connection.getChecksum();
                        // Needs a checksum containing '_'; example: "X_Y" yields "X".
                        String checksum = cs.substring(0, cs.indexOf('_'));
                        cs.substring(cs.indexOf('_') + 1);
                        urlBuilder.addParam(config.getString("URL_PRICE_CHECKSUM"), checksum);
                    }

                    urlBuilder.addDeviceInfo(talnolorContext);

                    ConnectionTask priceView = new ConnectionTask(
                            talnolorContext, MessageStrings.getMessage("CAP_INFO"),
                            "", UrlBuilder.localizeUrl(talnolorContext, urlBuilder.buildUrl()), this, 0
                    );
                    talnolorContext.getActivity().showDialog(priceView);
                }
                else {
                    ConnectionTask priceView = new ConnectionTask(
                            talnolorContext, MessageStrings.getMessage("CAP_ERROR"),
                            MessageStrings.getMessage("PRICE_ERROR"), this, 0
                    );
                    talnolorContext.getActivity().showDialog(priceView);
                }
            }
            else if (item.getActionId().equals("pushabo")) {
                // Subscribes on a copy of the request, made through serialize, with notify on, the
                // time set to the connection's first departure and the connection's request key as
                // storage key.
                SearchRequest info = new SearchRequest(
                        connectionSet.getRequest().serialize()
                );
                info.setNotify(true);
                info.setTime(
                        TimeOfDay.ofDateTime(
                                connection.getDate(),
                                connection.getDepartureTime(0)
                        )
                );
                info.setStorageKey(connection.getRequestKey(1));
                PushRequestPage page = new PushRequestPage(
                        talnolorContext,
                        PushRequestPage.buildPushOptions(talnolorContext, connection),
                        connection.getRequestKey(1), connection.getServiceDays(), info, this
                );
                talnolorContext.getActivity().showScreen(page, this, 7);
            } else if (item.getActionId().equals("showpush")) {
                // An existing subscription opens the push list and, above it, that subscription on
                // the "push" stack; without one the subscription form opens as for "pushabo".
                String requestId = PushPage.findSubscription(talnolorContext, connection.getRequestKey(1));

                if (requestId != null) {
                    PushPage page = new PushPage(talnolorContext, null);
                    talnolorContext.getActivity().showScreen(page, null, "push", 12);
                    HomePage home = new HomePage(talnolorContext, requestId, page);
                    talnolorContext.getActivity().showScreen(home, null, "push", 7);
                }
                else {
                    PushRequestPage page = new PushRequestPage(
                            talnolorContext,
                            PushRequestPage.buildPushOptions(talnolorContext, connection),
                            connection.getRequestKey(1), connection.getServiceDays(), connectionSet.getRequest(), this
                    );
                    talnolorContext.getActivity().showScreen(page, this, 7);
                }
            }
            else if (item.getActionId().equals("showmap")) {
                loadFootpaths(false);
            }
            else {
                // Fallback for section rows; the data must be the section index. Type-2 "info" or
                // "top" rows open train info; type 1, or types 3 and 4 through showMapCommand, go
                // to loadEarlier; anything else shows the detail text in a dialog.
                int i = (Integer) item.getData();
                int type = connection.getSectionType(i);

                if (((type == 2) &&
                        ((item.getActionId().equals("info")) ||
                                (item.getActionId().equals("top")))
                )) {
                    TrainInfoPage info = new TrainInfoPage(
                            talnolorContext, connection, connectionSet, this
                    );
                    info.setStopIndex(i);

                    // Offline sets without preloaded data and without offline train info show the
                    // train page directly instead of expanding it.
                    if (connectionSet.isOffline() && !(connection instanceof PreloadedConnection) &&
                            !talnolorContext.getConfig().isOfflineTrainInfo()
                    ) {
                        talnolorContext.getActivity().showScreen(info, this, 7);
                    }
                    else {
                        info.onCommand(info.expandCommand, info);
                    }
                }
                else if ((type == 1) || (((type == 4) || (type == 3)) && (cmd == showMapCommand))) {
                    detailRequested = true;
                    // Clearing loader makes loadEarlier open its own dialog if it needs a load.
                    loader = null;

                    if (cmd == showMapCommand) {
                        detailRequested = true;
                    }

                    loadEarlier();
                } else {
                    talnolorContext.getActivity().showDialog(
                            new ConnectionTask(
                                    talnolorContext,
                                    MessageStrings.getMessage("DET_FOOTPATH"),
                                    item.getDetailText(), this, 0
                            )
                    );
                }
            }
        }
    }

    /**
     * Whole-journey map load: arrival selects mode 6, otherwise mode 4; both run the same branch
     * of run().
     */
    private void loadFootpaths(boolean arrival)
    {
        loadMode = (arrival ? 6 : 4);

        // Tablets use the activity's progress handler. Phones use a modal QuestionDialog, which
        // drives run() through this listener.
        if (de.talnolor.framework.Screen.tablet) {
            // On tablets the map fragment's updater is used; it also serves as the loader whose
            // request context run() uses.
            loader = talnolorContext.getActivity().getMapFragment().startUpdate(MessageStrings.getMessage("FOOTP_LOAD"), this);
        } else {
            loader = new QuestionDialog(talnolorContext, MessageStrings.getMessage("FOOTP_LOAD"), this, this, 0);
            talnolorContext.getActivity().showDialog((QuestionDialog) loader);
        }

    }

    /**
     * Opens the map for the selected section, loading missing data first. The selected row's data
     * must be the section index. A run() mode that loads data ends by calling this method again,
     * so the chain repeats until the map can be shown.
     */
    private void loadEarlier()
    {
        JourneyStop item = getSelectedItem();
        int section = (Integer) item.getData();

        MapSettings globalList = MapSettings.getInstance(talnolorContext);

        // When both ends of the section have a station map, the station map overlay is fetched in
        // mode 5.
        if ((globalList.hasMap(
                connection.getDepartureId(section)
        )) &&
                (globalList.hasMap(
                        connection.getArrivalId(section)
                ))) {
            loadMode = 5;
            loader = new QuestionDialog(talnolorContext, MessageStrings.getMessage("FOOTP_LOAD"), this, this, 0);
            talnolorContext.getActivity().showDialog((QuestionDialog) loader);
        }
        else {
            Location dep;

            // First section starts at the request origin, last section at the request destination,
            // and any middle section at its own arrival with coordinates from the connection.
            if (section == 0) {
                dep = connectionSet.getRequest().getOrigin();
            }
            else if (section == (connection.getSectionCount() - 1)) {
                dep = connectionSet.getRequest().getDestination();
            } else {
                int[] geo = connection.getArrivalCoordinates(section);
                dep = new Location(connection.getArrivalName(section), geo[0],
                        geo[1]
                );
                dep.setType(1);
            }

            if ((dep != null) &&
                    ((section == 0) || (section == (connection.getSectionCount() -
                            1)))) {
                // First or last section: a sync in mode 1 is needed once when no route was just
                // loaded, no offline data exists, a P2W server is configured and the request is
                // synced.
                if (!routeLoaded && (connectionSet.getOfflineData() == null) &&
                        talnolorContext.getConfig().hasP2wServer() &&
                        ConnectionSync.isConnectionSynced(talnolorContext, connectionSet.getRequest())) {
                    loadMode = 1;

                    // A null loader means no load is running, so a dialog is opened and drives
                    // run(). A set loader means this call comes from an earlier load, so run()
                    // continues on the same thread and dialog.
                    if (loader == null) {
                        loader = new QuestionDialog(
                                talnolorContext,
                                MessageStrings.getMessage("FOOTP_LOAD"), this, this, 0
                        );
                        talnolorContext.getActivity().showDialog((QuestionDialog) loader);
                    }
                    else {
                        run();
                    }
                }
                else {
                    routeLoaded = false;
                    Connection src;

                    if (0 == 0) {
                        src = connection;
                    }
                    else if (section != 0) {
                        section = ((Connection) null).getSectionCount() - 1;
                        src = null;
                    }
                    else {
                        src = null;
                    }

                    // The map is shown when a route load was just attempted, route points exist,
                    // or GIS is unavailable; otherwise mode 3 loads the route and comes back here.
                    if (footpathSkipped || (src.getRoutePointCount(section) != 0) ||
                            !(talnolorContext.getConfig().gisAvailable())) {
                        footpathSkipped = false;
                        JourneyMapScreen map = null;

                        if (src.getRoutePointCount(section) > 0) {
                            map = new JourneyMapScreen(talnolorContext, connectionSet,
                                    src, section, dep, this
                            );
                        }

                        // "info" rows without a map and "top" rows, or any row when
                        // detailRequested is set, take the MapScreen branch; other "info" rows
                        // show this screen again and rebuild the list.
                        if (!item.getActionId().equals("top") && !detailRequested &&
                                (!(item.getActionId().equals(
                                        "info"
                                )) || (map != null))) {
                            if (item.getActionId().equals("info")) {
                                if (de.talnolor.framework.Screen.tablet) {
                                    if (talnolorContext.getActivity().getCurrentPage() != this) {
                                        loader = talnolorContext.getActivity()
                                                .getMapFragment()
                                                .startUpdate(
                                                        MessageStrings.getMessage(
                                                                "FOOTP_LOAD"
                                                        ), this
                                                );
                                    }
                                }

                                talnolorContext.getActivity().showScreen(this, this, 7);
                                buildItemList();
                            }
                        }
                        else {
                            MapScreen addInfo = MapScreen.create(talnolorContext, this);

                            // The fifth showJourney argument is true only when a journey map was
                            // built and the section's route length is positive.
                            if ((map != null) && (src.getRouteLength(section) > 0)) {
                                addInfo.showJourney(connectionSet, src, null, section, true, false, false);
                                talnolorContext.getActivity().showScreen(addInfo, this, 7);
                            }
                            else {
                                addInfo.showJourney(connectionSet, src, null, section, false, false, false);
                                talnolorContext.getActivity().showScreen(addInfo, this, 7);
                            }
                        }
                    } else {
                        loadMode = 3;

                        if (loader == null) {
                            loader = new QuestionDialog(talnolorContext, MessageStrings.getMessage("FOOTP_LOAD"), this, this, 0);
                            talnolorContext.getActivity().showDialog((QuestionDialog) loader);
                        }
                        else {
                            run();
                        }
                    }
                }
            }
            else if (connection.getRoutePointCount(section) > 0) {
                JourneyMapScreen map = new JourneyMapScreen(talnolorContext, connectionSet,
                        connection, section, dep, this
                );

                if (!item.getActionId().equals("top") && !detailRequested) {
                    if (item.getActionId().equals("info")) {
                        if (de.talnolor.framework.Screen.tablet) {
                            if (talnolorContext.getActivity().getCurrentPage() != this) {
                                loader = talnolorContext.getActivity()
                                        .getMapFragment()
                                        .startUpdate(MessageStrings.getMessage("FOOTP_LOAD"), this);
                            }
                        }

                        talnolorContext.getActivity().showScreen(map, this, 7);
                    }
                }
                else {
                    MapScreen addInfo = MapScreen.create(talnolorContext, this);
                    addInfo.showLocation(dep);
                    addInfo.showJourney(connectionSet, connection, null, section, false, false, false);
                    talnolorContext.getActivity().showScreen(addInfo, this, 7);
                }
            }
            else {
                // Without route points, a MapScreen centred on the location is shown.
                MapScreen addInfo = MapScreen.create(talnolorContext, this);
                addInfo.showLocation(dep);
                addInfo.showJourney(connectionSet, connection, null, section, false, false, false);
                talnolorContext.getActivity().showScreen(addInfo, this, 7);
            }
        }
    }

    /**
     * Minute tick: rebuilds the list and replaces the timer with a new one aimed at the next full
     * minute; cancelling the old one first keeps a single pending refresh.
     */
    @Override
    public void trigger(int tick)
    {
        buildItemList();

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        DelayedTask delayedTask = new DelayedTask(talnolorContext, this);
        refreshTimer = new Timer();
        refreshTimer.schedule(
                delayedTask,
                60000 - ((new Date()).getTime() % 60000)
        );
    }

    @Override
    public void onLocationResult(Location dest, int destID)
    {

    }

    /**
     * Runs the load chosen by loadMode with the loader's request context.
     */
    @Override
    public void run()
    {
        // Mode 1: after a successful sync, channel data for the connection's start day is loaded
        // when available, and a failure shows an error dialog and stops. routeLoaded then lets
        // loadEarlier skip the sync. A failed sync ends the chain.
        if (loadMode == 1) {
            if (ConnectionSync.performSync(
                    talnolorContext, loader.getRequestContext(), this, connectionSet.getRequest(), new StringBuffer()
            )) {
                TimeOfDay day = TimeOfDay.ofDateTime(connection.getDate(),
                        connection.getDepartureTime(0)
                );

                if (DataLoader.hasChannelData(talnolorContext, connectionSet.getRequest(), day)) {
                    ChannelData channelData;

                    try {
                        channelData = new ChannelData(talnolorContext, connectionSet.getRequest());
                    }
                    catch (Throwable ex) {
                        talnolorContext.getActivity().showDialog(
                                new ConnectionTask(
                                        talnolorContext, MessageStrings.getMessage("CAP_ERROR"),
                                        ex.getMessage(), this, 1
                                )
                        );
                        return;
                    }

                    connectionSet.setChannelData(channelData);
                }

                routeLoaded = true;
                loadEarlier();
            }
        } else if (loadMode == 5) {
            // Mode 5: builds the station map URL from server, map id, "/d/" and the departure id,
            // adds the arrival platform of the previous section and then the arrival id, then the
            // departure platform of the next section; realtime platforms are preferred, and "---"
            // means none.
            int section = (Integer) getSelectedItem().getData();
            String url = MapSettings.getInstance(talnolorContext)
                    .getServerUrl();
            String area = MapSettings.getInstance(
                    talnolorContext
            )
                    .getMapId(
                            connection.getDepartureId(section)
                    );
            String url2 = url + "/" + area + "/d/" + connection.getDepartureId(
                    section
            );

            if (section - 1 >= 0) {
                String plattformDep = connection.getRealtimePlatform(
                        section - 1, false
                );

                if (plattformDep.equals("---")) {
                    plattformDep = connection.getArrivalPlatform(section - 1);
                }

                if (!plattformDep.equals("---")) {
                    url2 = url2 + "_Gleis";

                    // Only ASCII letters and digits of the platform are kept. Example: "12 B"
                    // becomes "12B".
                    for (int i = 0; i < plattformDep.length(); i++) {
                        char c = plattformDep.charAt(i);
                        if (((c >= 'a') && (c <= 'z')) || (
                                (c >= 'A') &&
                                        (c <= 'Z')) || ((c >= '0') && (c <= '9'))) {
                            url2 += c;
                        }
                    }
                }
            }

            url2 = url2 + "_" + connection.getArrivalId(section);

            if ((section + 1) < connection.getSectionCount()) {
                String plattformArr = connection.getRealtimePlatform(
                        section + 1, true
                );

                if (plattformArr.equals("---")) {
                    plattformArr = connection.getDeparturePlatform(section + 1);
                }

                if (!plattformArr.equals("---")) {
                    url2 = url2 + "_Gleis";

                    for (int i = 0; i < plattformArr.length(); i++) {
                        char c = plattformArr.charAt(i);
                        if (((c >= 'a') && (c <= 'z')) || (
                                (c >= 'A') &&
                                        (c <= 'Z')) || ((c >= '0') && (c <= '9'))) {
                            url2 += c;
                        }
                    }
                }
            }

            byte[] data;
            String msg;

            try {
                data = loader.getRequestContext().fetch(
                        url2, null
                );
                // "nojson" is the overlay text if decoding fails below; a fetch error shows a
                // dialog unless the load was cancelled, and ends the method.
                msg = "nojson";
            }
            catch (TalnolorError e) {
                if (!loader.isCancelled()) {
                    talnolorContext.getActivity().showDialog(e.createErrorDialog(talnolorContext, this, 0));
                }

                return;
            }

            try {
                msg = BoardFormat.decode(data);
            }
            catch (Exception e) {

            }

            TileSource tileSpec = new TileSource(0, 5, 256, area, url);
            TileMapView view = new TileMapView(talnolorContext, this, tileSpec);

            view.setOverlayData(msg);

            talnolorContext.getActivity().showScreen(view, this, 7);
        } else if (loadMode == 3) {
            // Mode 3: the route is stored when loaded, and footpathSkipped is set either way so
            // the next loadEarlier shows the map instead of loading again.
            int section = (Integer) getSelectedItem().getData();
            RouteDataLoader routeLoader = new RouteDataLoader();

            if (routeLoader.load(talnolorContext, connectionSet, connection, section, loader.getRequestContext())) {
                connection.setRoute(routeLoader, section);
                footpathSkipped = true;
                loadEarlier();
            }
            else {
                footpathSkipped = true;
                loadEarlier();
            }
        } else if (loadMode == 2) {
            // Mode 2: a true result means a section's stops could not be prepared and all flags
            // were cleared; the screen is then shown without a rebuild.
            if (loadAllStops(this, loader.getRequestContext(), stopoverSelected)) {
                talnolorContext.getActivity().showScreen(this, this, 9);
            }
            else {
                buildItemList();
                talnolorContext.getActivity().showScreen(this, this, 9);
            }
        } else if (loadMode == 7) {
            // Mode 7: loads routes for the first and last sections when they are not type 2 and
            // have no route points, then fetches missing stops for online, not preloaded
            // connections, and rebuilds.
            int lastLeg = connection.getSectionCount() - 1;

            if ((connection.getSectionType(0) != 2) &&
                    (connection.getRoutePointCount(0) == 0)) {
                RouteDataLoader routeLoader = new RouteDataLoader();

                if (routeLoader.load(talnolorContext, connectionSet, connection, 0, loader.getRequestContext())) {
                    connection.setRoute(routeLoader, 0);
                }
            }

            if ((connection.getSectionType(lastLeg) != 2) &&
                    (connection.getRoutePointCount(lastLeg) == 0)) {
                RouteDataLoader routeLoader = new RouteDataLoader();

                if (routeLoader.load(talnolorContext, connectionSet, connection, lastLeg, loader.getRequestContext())) {
                    connection.setRoute(routeLoader, lastLeg);
                }
            }

            if (!connection.hasAllStops() && !connectionSet.isOffline() &&
                    !(connection instanceof PreloadedConnection)) {
                loadAllStops(this, loader.getRequestContext(), stopoverSelected);
            }

            buildItemList();
            talnolorContext.getActivity().showScreen(this, this, 9);
        } else if ((loadMode == 4) || (loadMode == 6)) {
            // Modes 4 and 6: loads routes for a first or last section of type 1 with zero route
            // length when GIS is available, checking cancellation before each step, then shows the
            // journey map with section -1; mode 6 passes true as the last argument.
            if ((connection.getSectionType(0) == 1) &&
                    (connection.getRouteLength(0) == 0) &&
                    (talnolorContext.getConfig().gisAvailable()) &&
                    !loader.getRequestContext().isCancelled()) {
                RouteDataLoader routeLoader = new RouteDataLoader();

                if (routeLoader.load(talnolorContext, connectionSet, connection, 0, loader.getRequestContext())) {
                    connection.setRoute(routeLoader, 0);
                }
            }

            int lastLeg = connection.getSectionCount() - 1;

            if ((connection.getSectionType(lastLeg) == 1) &&
                    (connection.getRouteLength(lastLeg) == 0) &&
                    (talnolorContext.getConfig().gisAvailable()) &&
                    !loader.getRequestContext().isCancelled()) {
                RouteDataLoader routeLoader = new RouteDataLoader();

                if (routeLoader.load(talnolorContext, connectionSet, connection, lastLeg, loader.getRequestContext())) {
                    connection.setRoute(routeLoader, lastLeg);
                }
            }

            if (!loader.getRequestContext().isCancelled()) {
                String depName = connection.getDepartureName(0);
                int[] geo = connection.getDepartureCoordinates(0);
                new Location(depName, geo[0],
                        geo[1]
                );

                MapScreen creator = MapScreen.create(talnolorContext, this);
                creator.showJourney(
                        connectionSet, connection, loader.getRequestContext(), -1, false, true,
                        (loadMode == 6)
                );
                talnolorContext.getActivity().showScreen(creator, null, 7);
            }
        }
    }

    /**
     * Prepares stops for each type-2 section still without them, only when the connection lacks
     * stop data. The first failure clears every flag and returns true; otherwise the given array
     * replaces stopoverSelected and false is returned.
     */
    public boolean loadAllStops(
            TalnolorFragment parent,
            RequestContext request,
            boolean[] stopoverSelected)
    {
        boolean succeeded = false;

        if (!connection.hasStopData()) {
            TrainInfoPage dreq = new TrainInfoPage(talnolorContext, connection, connectionSet, this);
            dreq.setSuppressErrors(true);

            for (int i = 0; i < connection.getSectionCount(); i++) {
                if ((connection.getSectionType(i) == 2) &&
                        !connection.hasStops(i) &&
                        !dreq.prepareStops(parent, request, i)) {
                    for (int j = 0; j < connection.getSectionCount(); j++) {
                        this.stopoverSelected[j] = false;
                    }

                    return true;
                }
            }
        }

        this.stopoverSelected = stopoverSelected;

        return succeeded;
    }

    public String getSubtitle()
    {
        return "";
    }

    @Override
    public void onCalendarResult(int warningNo)
    {
        ConnectionTask view = null;

        // Warning 2 shows the timezone notice and 0 an error; any other value shows nothing.
        if (warningNo == 2) {
            view = new ConnectionTask(
                    talnolorContext, MessageStrings.getMessage("CAP_INFO"),
                    MessageStrings.getMessage("CAL_TIMEZONE"), this, 0
            );
        }
        else if (warningNo == 0) {
            view = new ConnectionTask(
                    talnolorContext, MessageStrings.getMessage("CAP_ERROR"),
                    MessageStrings.getMessage("CAL_PIM_FEHLER"), this, 0
            );
        }

        if (view != null) {
            talnolorContext.getActivity().showDialog(view);
        }
    }

    @Override
    public void onAction(int i)
    {
        // Dialog actions: 0 returns to this screen, 1 to the parent, 2 shows the pending dialog,
        // and 3 opens the push subscription form built as for "pushabo".
        switch (i) {
            case 0:
                talnolorContext.getActivity().showScreen(this, this, 9);
                break;
            case 1:
                talnolorContext.getActivity().showScreen(parentScreen, this, 9);
                break;
            case 2:
                talnolorContext.getActivity().showDialog(pendingTask);
                break;
            case 3:
            {
                SearchRequest info = new SearchRequest(
                        connectionSet.getRequest().serialize()
                );
                info.setNotify(true);
                info.setTime(
                        TimeOfDay.ofDateTime(
                                connection.getDate(),
                                connection.getDepartureTime(0)
                        )
                );
                info.setStorageKey(connection.getRequestKey(1));
                PushRequestPage pushView = new PushRequestPage(
                        talnolorContext,
                        PushRequestPage.buildPushOptions(talnolorContext, connection),
                        connection.getRequestKey(1), connection.getServiceDays(), info, this
                );
                talnolorContext.getActivity().showScreen(pushView, this, 7);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onToggle(boolean cmd, int n)
    {
        // A true toggle turns SOT off on the shared request object, sets its time to the
        // connection's first departure and starts a new search on the "connection" stack; false
        // just returns to this screen.
        if (cmd) {
            SearchRequest search = connectionSet.getRequest();
            search.setSot(false);
            search.setTime(
                    TimeOfDay.ofDateTime(
                            connection.getDate(),
                            connection.getDepartureTime(0)
                    )
            );
            ConnectionRequestScreen conScreen = new ConnectionRequestScreen(talnolorContext);
            conScreen.setRequest(search);
            talnolorContext.getActivity().showScreen(conScreen, null, "connection", 12);
            ConnectionRequest.showConnectionFrom(
                    talnolorContext, search, conScreen, null, "connection"
            );
        }
        else {
            talnolorContext.getActivity().showScreen(this, this, 9);
        }
    }

    /**
     * Builds the service-message rows once and appends the cached rows to every list. Messages are
     * grouped by section: for each section the whole message chain is walked from nextMessage(0,
     * false) until it returns 0.
     */
    public void addHimItems(Vector items)
    {
        if (himMessages == null) {
            himMessages = new Vector();

            for (int i = 0; i < connection.getSectionCount(); i++) {
                for (int j = connection.nextMessage(
                        0, false
                ); j != 0; j = connection.nextMessage(
                        j, false
                )) {
                    if (connection.getMessageSection(j) == i) {
                        ImageButtonDef icon = new ImageButtonDef(talnolorContext, "haf_rt",
                                connection.getMessageIcon(j)
                        );

                        if (icon.isEmpty()) {
                            icon = new ImageButtonDef(talnolorContext, "haf_rt",
                                    "him"
                            );
                        }

                        String caption = connection.getTrainName(i) + " - " + connection.getMessageHeader(j);
                        String text = connection.getMessageText(j);

                        // Blank messages and the "---" placeholder are skipped and stay unmarked;
                        // shown ones are marked through markMessageShown.
                        if (!(text.equals("---")) &&
                                (text.trim().length() > 0)) {
                            addSeparator(himMessages);
                            JourneyStop item = new JourneyStop(talnolorContext, icon, caption);
                            item.setIndented(true);
                            item.setActionId("no select");
                            item.setStyle("TA_HIM");
                            connection.markMessageShown(j);
                            himMessages.addElement(item);

                            Vector himAddon = null;
                            StringBuffer htmlSrc = new StringBuffer();
                            htmlSrc.append(text.trim());
                            String[][] linkArray = connection
                                    .getMessageLinks(j);

                            // Each link becomes an anchor with its URL as label when the label is
                            // null or empty.
                            if (linkArray != null) {
                                htmlSrc.append("<br><br>");

                                for (int k = 0; k < linkArray.length; k++) {
                                    String label = linkArray[k][0];
                                    String url = linkArray[k][1];

                                    htmlSrc.append("<a href=\"").append(url).append("\">");

                                    if ((label == null) || (label.length() == 0)) {
                                        label = url;
                                    }

                                    htmlSrc.append(label).append("</a><br>");
                                }
                            }

                            himAddon = ConnectionTask.parseHtml(talnolorContext, htmlSrc.toString());

                            for (int k = 0; k < himAddon.size(); k++) {
                                JourneyStop addonItem = (JourneyStop) himAddon.elementAt(k);
                                addonItem.setStyle("TA_HIM");
                                himMessages.addElement(addonItem);
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < himMessages.size(); i++) {
            items.addElement(himMessages.elementAt(i));
        }
    }


    @Override
    public void onMessage(TalnolorFragment subPage)
    {
        // Ignores its own broadcast; other pages trigger a favorite icon refresh before the base
        // handling.
        if (subPage != this) {
            if (favButton != null) {
                if (FavoritesListScreen.isConnectionFavorite(talnolorContext, connectionSet.getRequest())) {
                    favButton.setIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
                }
                else {
                    favButton.setIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
                }
            }

            super.onMessage(subPage);
        }
    }


    /**
     * Opens the neighbouring connection. The current one is found by checksum (the last match
     * wins); an index still inside the set opens a new details screen, and one past either end
     * registers a callback and asks the overview to load more. Example: index 2 of 3 forward gives
     * 3, which loads later ones.
     */
    @Override
    protected void navigateConnection(JourneyStop item, int pos, boolean forward)
    {
        if (item == null) {
            return;
        }

        if (!(parentScreen instanceof ConnectionOverview)) {
            return;
        }

        if ((item.getActionId()) == null ||
                ((item.getActionId()).equals("connarea"))) {
            if (talnolorContext.getConfig().isScrollable(connectionSet.getRequestType())) {
                int getIndex = -1;

                for (int i = 0; i < connectionSet.size(); i++) {
                    String umlaut = connectionSet.getConnection(i).getChecksum();

                    if (umlaut.equals(connection.getChecksum())) {
                        getIndex = i;
                    }
                }

                if (getIndex != -1) {
                    if (forward) {
                        getIndex++;
                    } else {
                        getIndex--;
                    }

                    if (getIndex >= 0 &&
                            getIndex < connectionSet.size()) {
                        Connection newConn = connectionSet.getConnection(getIndex);

                        ConnectionDetails details = new ConnectionDetails(talnolorContext, newConn,
                                connectionSet, parentScreen
                        );
                        talnolorContext.getActivity().showScreen(details, this, 9);
                    }
                    else {
                        // Load further connections and continue navigation in the callback
                        ConnectionOverview parent = (ConnectionOverview) parentScreen;
                        NavigationCallback callback = new NavigationCallback(this, forward, parent);
                        parent.addListener(callback);

                        if (forward) {
                            parent.loadLaterFrom(
                                    this, connectionSet.getRequestType()
                            );
                        }
                        else {
                            parent.loadEarlierFrom(
                                    this, connectionSet.getRequestType()
                            );
                        }
                    }

                    // Reached only when the current connection was found in the set, after either
                    // kind of navigation.
                    super.navigateConnection(item, pos, forward);
                }
            }
        }
    }

    /**
     * Appends an empty, non-selectable separator row.
     */
    void addSeparator(Vector items)
    {
        JourneyStop item = new JourneyStop(talnolorContext, "");
        item.setActionId("no select");
        item.setStyle("TA_SEPARATOR");
        items.addElement(item);
    }
}
