/*
 * Shows a departure or arrival board for one station request held in a ConnectionList and lets the
 * user page, refresh, filter and regroup it. buildContent turns the list into rows: header,
 * navigation and hint rows, and one ConnectionRow per entry tagged "con". saveModeAndRefresh then
 * stores the display and grouping mode, and updateRows rewrites the time columns and applies the
 * product-class filter. When grouped departures are enabled, a companion instance using the other
 * grouping mode is created. The two boards point at each other, share the root board's filter list
 * and product-name map, and share the static display mode. Refreshing goes through a
 * QuestionDialog that runs this object: run calls loadBoard, which reports progress and
 * cancellation through the ResultListener methods and rebuilds the rows.
 */
package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.FilterChoiceRow;
import de.talnolor.framework.ShortcutScreen;
import de.talnolor.framework.LocationSelectPage;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.Setup;
import de.talnolor.framework.ChoiceRowView;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.DialogPage;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.PlanManager;
import de.talnolor.framework.ConnectionRow;
import de.talnolor.framework.DateTimeField;
import de.talnolor.framework.OfflineButton;
import de.talnolor.framework.QuestionDialog;
import de.talnolor.framework.ConnectionErrorDialog;
import de.talnolor.framework.LiveConnection;

import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TreeMap;
import java.util.Vector;

public class ArrivalDepartureScreen extends StartScreen implements MenuHandler, BoardListener, ActionListener, BoardActions, ResultListener, Runnable
{
  private static String[] rowLayoutCodes = {
    "BL",
    " L"
  };
  /**
   * Static, so every instance, including the companion board, sees the same value. 2 selects
   * relative texts for entries within 90 minutes, and 3 selects clock times. It is persisted as
   * the first digit of the "stboardmodus" preference.
   */
  private static int displayMode = 3;

  /**
   * Dialog of the current load. setStatusText, isCancelled and getRequestContext forward to it, so
   * those calls need it set. loadBoard sets it to null once a load has finished and was not
   * cancelled.
   */
  private BaseListener baseListener;
  /**
   * Title handed to openPage after a load and on action 0; it is set in loadBoard from its
   * errorTitle argument.
   */
  private String requestTitle;

  /**
   * Companion board that uses the other grouping mode; both instances point at each other. On the
   * non-root board this is the root, which owns the filter list and the product names.
   */
  private ArrivalDepartureScreen parentBoard;

  /**
   * onResumeContent compares the minute of this stamp with the current minute to decide whether
   * the rows need updating.
   */
  TimeOfDay lastTime; // time of the last content build

  /**
   * Each element is an Object[] of {Connection, product class Integer, group key Integer,
   * description String}, ordered by class, then name, then direction. It is rebuilt only while
   * groupMode is not 5, so it stays null on a board that has never grouped.
   */
  private Vector sortedEntries;
  /**
   * Product classes picked in the filter menu; an empty vector shows every row. Read it only
   * through getFilterClasses, which hands out the root board's vector.
   */
  private Vector filterClasses;
  /**
   * Product class to display name, kept in ascending class order by the TreeMap; it is refilled on
   * each build and drives the product row of the filter menu.
   */
  private SortedMap<Integer, String> productNames;

  /**
   * Next-day legend row, created once in updateGroupedRows. Keeping one object lets the contains
   * check there avoid adding it twice.
   */
  private JourneyStop dayChangedRow;
  /**
   * Screen that loadBoard was given as nextScreen; onAction case 2 shows it.
   */
  private TalnolorFragment listener = null; 

  // Commands
  private MenuEntry cmdRuns = new MenuEntry(MessageStrings.get("CMD_RUNS"), MenuEntry.ITEM, 9);
  private MenuEntry cmdRefresh = new MenuEntry(MessageStrings.get("CMD_ECHTINF"), MenuEntry.ACTION_BAR, 7);
  private MenuEntry cmdTimetable = new MenuEntry(MessageStrings.get("CMD_FAHRPLAN"), MenuEntry.TYPE_SCREEN, 8);
  private MenuEntry cmdCapInfo = new MenuEntry(MessageStrings.get("CAP_INFO"), MenuEntry.TYPE_SCREEN, 11);

  private MenuEntry cmdTrainInfo = new MenuEntry(MessageStrings.get("TRAIN_EIN"), MenuEntry.ITEM, 5);
  private MenuEntry cmdShortcut = new MenuEntry(MessageStrings.get("CMD_SHORTCUT"), MenuEntry.TYPE_SCREEN, 10);
  public MenuEntry cmdSelectStation = new MenuEntry(MessageStrings.get("SELECT_STATION"), MenuEntry.HIDDEN, 12);
  /**
   * The hidden, untitled entries are told apart in onCommand by identity, not by id.
   * cmdArrDepToggle belongs to the arrival tab button, and the three entries with id 13 belong to
   * the filter menu's choice rows.
   */
  private MenuEntry cmdArrDepToggle = new MenuEntry("", MenuEntry.HIDDEN, 1);
  private MenuEntry cmdGrouping = new MenuEntry(MessageStrings.get("CMD_GROUPING"), MenuEntry.ACTION_BAR, 1);
  private MenuEntry cmdTimeGroup = new MenuEntry("", MenuEntry.HIDDEN, 13);
  private MenuEntry cmdGroupOn = new MenuEntry("", MenuEntry.HIDDEN, 13);
  private MenuEntry cmdGroupOff = new MenuEntry("", MenuEntry.HIDDEN, 13);

  // the timer for refreshing the screen every minute
  private Timer refreshTimer = null;

  // screen header
  private String[] headerTexts = {
    MessageStrings.get("OV_SHORT"), ""
  };

  // column headers
  private String[] legendTexts = {
    "BL00:00", "B ZUGNAMEN", " R"
  };
  /**
   * Filled in the constructor with the departure or arrival variant of the time and direction
   * captions, plus the platform caption.
   */
  private String[] columnHeads = null;

  /**
   * Time the next request starts from. The refresh path sets it to the request time or the current
   * time; earlier and later paging set it from the first or last board entry.
   */
  private TimeOfDay selectedTime = null;

  /**
   * Stays -1 until the constructor restores it. 4 builds the grouped board from sortedEntries, and
   * 5 lists the entries plainly. It is stored as the second digit of "stboardmodus".
   */
  private int groupMode = -1;

  /**
   * Created on the first build that needs it and reused on later builds; selecting the row tagged
   * "offline" starts it.
   */
  private OfflineButton offlineRow = null;

  private MenuEntry cmdFavorite = new MenuEntry(MessageStrings.get("CMD_FAVORITE"), MenuEntry.TYPE_SCREEN, 10);
  /**
   * Star row of the header, recreated on every build that has an unselected station; its icon is
   * re-synced whenever the favorite state may have changed.
   */
  private JourneyStop favoriteRow = null;

  private boolean reachableFilter = false; // Filter für Erreichbarkeiten aktiv
  private boolean isRootBoard = true; // Wird bei erzeugen des ParentBoards auf false gesetzt.
  /**
   * False on the companion, so getProductNames and resetProductNames work on the root board's map
   * instead of a map of its own.
   */
  private boolean ownsProductNames = true;
  de.talnolor.framework.TalnolorFragment parentScreen;
  /**
   * Replaced by loadBoard with freshly loaded data; the next buildContent passes the new object on
   * to the companion.
   */
  private ConnectionList boardData;

  /**
   * Sets up commands, header rows, the optional tabs and the optional date field, and restores the
   * modes. Content is built here only for an empty board; otherwise a later call such as loadBoard
   * or scrollToTime builds it. parentScreen is where back navigation returns.
   */
  public ArrivalDepartureScreen(TalnolorContext talnolorContext, ConnectionList boardData, TalnolorFragment parentScreen)
  {
    super(talnolorContext);
    AppConfig.setIcon(cmdRefresh, new ImageButtonDef(talnolorContext, "haf_action_refresh"));
    AppConfig.setIcon(cmdCapInfo, new ImageButtonDef(talnolorContext, "haf_options", "PLANINFO"));
    AppConfig.setIcon(cmdShortcut, new ImageButtonDef(talnolorContext, "haf_options", "SHORTTIMETABLE"));
    AppConfig.setIcon(cmdGrouping, new ImageButtonDef(talnolorContext, "haf_action_filter"));

    this.parentScreen = parentScreen; // backscreen

    boolean miniBoard = false; // empty board that is only used as a formatting shell
    // Without data, the board gets a request created for a null location and no connections, so
    // the screen can still render its empty state.
    if (boardData == null) {
      // ein leeres Board erzeugen
      boardData = new ConnectionList(de.talnolor.android.request.RequestFactory.getInstance(talnolorContext).createRequest((Location) null), null, null, null);
      miniBoard = true;
    }
    this.boardData = boardData;

    columnHeads = new String[] { this.boardData.getRequest().isDeparture() ? MessageStrings.get("OV_HEAD_AB") : MessageStrings.get("OV_HEAD_AN"), this.boardData.getRequest().isDeparture() ? MessageStrings.get("OV_HEAD_DIR") : MessageStrings.get("OV_HEAD_ANDIR"), MessageStrings.get("PLATF") };

    addMenuItem(selectCommand);
    addMenuItem(backCommand);
    // Menu entries depend on context flags. Setting property DISABLE_SHORTCUTS to "1" hides the
    // shortcut command, train info needs stopover support or an offline board, and refresh is left
    // out on offline boards.
    if (!"1".equals(talnolorContext.getMainContext().getProperty("DISABLE_SHORTCUTS"))) this.addMenuItem(cmdShortcut);
    if (talnolorContext.getMainContext().isOnlineEnabled()) addMenuItem(cmdRuns);
    if (talnolorContext.getMainContext().isStopoverEnabled() || this.boardData.isOffline()) addMenuItem(cmdTrainInfo);
    if (!this.boardData.isOffline()) addMenuItem(cmdRefresh);
    if (talnolorContext.getMainContext().groupedDepartures()) addMenuItem(cmdGrouping);
    setMenuHandler(this);

    menuVisible = false; backVisible = false;

    headerTexts[0] = this.boardData.getRequest().isDeparture() ? MessageStrings.get("AN_AB_ABFAHRTEN") : MessageStrings.get("AN_AB_ANKUNFT");
    // A single header row carries the departures or arrivals caption; setHeader receives it as a
    // one-element array.
    JourneyStop dummy = new JourneyStop(talnolorContext, TalnolorApp.currentInstance, headerTexts[0]);
    tabRows = new JourneyStop[1];
    tabRows[0] = dummy;
    setHeader(tabRows);
    setEmptyItem(new JourneyStop(talnolorContext, MessageStrings.get("OV_NOFOUND")));

    // Tabs are used only when ANAB_SHOW_DEP_ARR_TABS is "1". The arrival tab is attached as a
    // button of the departure tab row and fires cmdArrDepToggle. Selecting the departure tab
    // itself reaches onCommand as selectCommand with nvRow == departureTab.
    if ("1".equals(talnolorContext.getMainContext().getProperty("ANAB_SHOW_DEP_ARR_TABS"))) {
      enableTabs();
      departureTab = new JourneyStop(talnolorContext, MessageStrings.get("DEPARTURE"));
      departureTab.setLayout(new String[] { "BC" });
      arrivalTab = new JourneyStop(talnolorContext, MessageStrings.get("ARRIVAL"));
      arrivalTab.setLayout(new String[] { "BC" });
      updateDateTabs();
      departureTab.setButtons(new JourneyStop[] { arrivalTab }, new MenuEntry[] { cmdArrDepToggle }, true, this);
    }

    // In combined request/response mode the board embeds its own date/time field, pre-filled with
    // the request time and laid out to the width of the longer of the station and direction
    // labels. onCommand and onLocationResult read its value back.
    if (talnolorContext.getMainContext().isAnabRequestResponseCombined()) {
      String grouping = BoardFormat.longestText(new String[] { MessageStrings.get("LOC_STATION"), MessageStrings.get("AN_AB_DIRECTION") });
      dateField = new DateTimeField(talnolorContext, MessageStrings.get("CAL_TIMEDATE"), "inputDate", "", true, "", "", this);
      dateField.setValue(this.boardData.getRequest().getTime());
      dateField.setLayout(new String[] { "BL" + grouping + " ", "  " });
      dateField.setStyle("TA_DATE_TIME");
    }

    // The stored value holds displayMode in its first character and groupMode in its second, e.g.
    // "24" gives relative times with grouping. A new instance always has groupMode -1, so this
    // runs on every construction while grouping is enabled. If parsing fails, groupMode is still
    // -1 and the defaults below apply.
    if ((displayMode == -1 || groupMode == -1) && talnolorContext.getMainContext().groupedDepartures()) { // read the stored display and grouping mode
      String stored = PrefStore.open(talnolorContext, "stboardmodus").get("stboardmodus");
      if (stored != null && stored.length() >= 2) {
        try {
          displayMode = Integer.parseInt(stored.substring(0, 1));
          groupMode = Integer.parseInt(stored.substring(1, 2));
        } catch (Exception ex) {
        }
      }
    }

    // Defaults are clock times (3) and no grouping (5). When grouped departures are disabled in
    // the context, this is the only place that sets groupMode.
    if (displayMode == -1 || groupMode == -1) {
      // reinitialize on false values
      displayMode = 3;
      groupMode = 5;
    }
    // Only the empty board is built right away.
    if (miniBoard) {
      buildContent();
    }
  }

  /**
   * Reachability needs online data, a reference journey, and a configured journey-id key. All three
   * must hold before the reachable filter rows are shown.
   */
  private boolean isReachabilityAvailable()
  {
    return !boardData.isOffline() && boardData.getRequest().getReferenceTrain() != null && talnolorContext.getMainContext().getProperty("URL_EZ_KEY_JOURNEY_ID") != null;
  }

  /**
   * Rebuilds the rows, then passes the board index returned by boardData.indexOf directly to
   * setSelectedIndex.
   */
  public void scrollToTime(TimeOfDay time)
  {
    buildContent();
    setSelectedIndex(boardData.indexOf(time));
  }

  // builds the whole board content
  private synchronized void buildContent()
  {
    int scrollPosition = getSelectedIndex(); // we have to store the current position, as we clear the main area and then fill new contents

    String arrowString;
    Vector IDs = new Vector();

    // Product names are collected afresh from the rows below; on the companion this call clears
    // the root board's map.
    resetProductNames();
    // Stamps the build time for the minute check in onResumeContent.
    lastTime = new TimeOfDay();

    headerTexts[1] = "";

    // navigation zur Abfahrtstabelle
    if (departureTab != null) IDs.addElement(departureTab);

    // Grouping has to run first, because the grouped loop below walks sortedEntries.
    buildSortedEntries();

    // Number of loop steps: the board size, or in grouped mode the size of sortedEntries, which
    // leaves out class-100 entries.
    int boardEntryCount = boardData.size();
    boolean groupingTimeMode = groupMode == 4;
    
    if (groupingTimeMode)
    {
      boardEntryCount = sortedEntries.size();
    }

    // The companion's parentBoard is set to this before its buildContent runs, so that nested
    // build takes neither branch and the two boards do not keep creating each other. Its
    // constructor re-reads the stored modes; its groupMode is then forced to the opposite of this
    // board's, 4 against 5.
    if (boardEntryCount > 0 && talnolorContext.getMainContext().groupedDepartures() && parentBoard == null) {
      // companion board using the other grouping mode
      parentBoard = new ArrivalDepartureScreen(talnolorContext, boardData, parentScreen);
      parentBoard.groupMode = groupMode == 4 ? 5 : 4;
      parentBoard.parentBoard = this;
      parentBoard.isRootBoard = false;
      parentBoard.ownsProductNames = false;
      parentBoard.buildContent();
    } else if (parentBoard != null && parentBoard.boardData != boardData) {
      // companion board takes over the newly loaded board data
      parentBoard.boardData = boardData;
      parentBoard.buildContent();
    }

    SearchRequest request = boardData.getRequest();
    boolean isDepTable = request.isDeparture();
    JourneyStop headerRow;
    // The station header appears only for a request whose station exists and reports isSelected()
    // as false; otherwise headerRow stays null.
    if (request.getStation() != null && !request.getStation().isSelected()) {
      favoriteRow = new JourneyStop(talnolorContext, "");
      // The star shows whether this request is stored as a favorite; the same check runs again at
      // the end of the build.
      if (FavoritesListScreen.isConnectionFavorite(talnolorContext, request)) {
        favoriteRow.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
      } else {
        favoriteRow.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
      }
      // Combined mode puts a station row tagged "station" (selecting it opens station selection)
      // and the date field at the top. headerRow stays null, so the grouped date info below is
      // skipped.
      if (talnolorContext.getMainContext().isAnabRequestResponseCombined()) {
        String locName = request.getStation() != null && request.getStation().getName() != null ? request.getStation().getName() : "";
        JourneyStop header = new JourneyStop(talnolorContext, MessageStrings.get("LOC_STATION"), locName);
        header.setStyle("TA_INFOBOX");
        header.setTag("station"); // backlink for command
        IDs.addElement(header);
        IDs.addElement(dateField);
        headerRow = null;
      } else {
        // Otherwise a text summary of the request sits above a station row with a map icon. The
        // favorite star is offered only when the request has no storage key.
        String headerText = request.buildHeaderText(talnolorContext, "1".equals(talnolorContext.getMainContext().getProperty("ANAB_SHOW_DEP_ARR_TABS")));
        JourneyStop[] tabRowsHeaderText = new JourneyStop[0];
        if (headerText.length() > 0) {
          JourneyStop tabRowsHeader = new JourneyStop(talnolorContext, headerText);
          tabRowsHeader.setLayout(new String[] { "  " });
          tabRowsHeader.setMaxLines(7);
          tabRowsHeaderText = new JourneyStop[] { tabRowsHeader };
        }
        headerRow = new JourneyStop(talnolorContext, (ImageButtonDef[]) null, new String[] { request.getStation().getName() }, new String[] { " B" });
        headerRow.setIcon(new ImageButtonDef(talnolorContext, "haf_map", "STATION"));
        ChoiceRowView gridSimple;
        if (boardData.getRequest().getStorageKey() == null) {
          gridSimple = new ChoiceRowView(talnolorContext, new JourneyStop[] { headerRow, favoriteRow }, tabRowsHeaderText, cmdFavorite, this);
        } else {
          gridSimple = new ChoiceRowView(talnolorContext, new JourneyStop[] { headerRow }, tabRowsHeaderText, null, this);
        }
        gridSimple.setStyle("TA_INFOBOX");
        gridSimple.setTag("no select");
        IDs.addElement(gridSimple);
      }
    } else {
      headerRow = null;
    }

    JourneyStop empty;
    // Separator row. Offline boards label it, and it is added only for offline boards or the
    // grouped layout.
    if (boardData.isOffline()) {
      empty = new JourneyStop(talnolorContext, "- " + MessageStrings.get("OFFLINE") + " -");
    } else {
      empty = new JourneyStop(talnolorContext, "");
    }
    empty.setCompact(true);
    empty.setLayout(new String[] { " L" });
    empty.setTag("no select");
    empty.setStyle("TA_SEPARATOR");
    if (boardData.isOffline() || groupingTimeMode) {
      IDs.addElement(empty);
    }

    // offline download row if we do not have an offline plan or a paged board
    if (boardData.getOfflineData() == null && !boardData.isOnline() && !boardData.isOffline()) {
      // The button survives rebuilds; setScreen attaches it to this board again each time.
      if (offlineRow == null) {
        offlineRow = new OfflineButton(talnolorContext, null, null, "");
      }
      offlineRow.setScreen(this);
      offlineRow.setTag("no select");
      IDs.addElement(offlineRow);
      // show offline button
      if (!boardData.isOffline() && (DataLoader.hasChannelData(talnolorContext, request, null) || PlanManager.canUseOfflinePlan(talnolorContext, request))) {
        // Offline row tagged "offline", offered only when channel data or an offline plan is
        // usable for the request; onCommand starts offlineRow with a CancelCallback when it is
        // selected.
        JourneyStop offlineStatus = new JourneyStop(talnolorContext, MessageStrings.get("OFFLINE"));
        offlineStatus.setIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "CARD"));
        offlineStatus.setTag("offline");
        offlineStatus.setEditable(false);
        offlineStatus.setEditable(false);
        offlineStatus.setStyle("TA_BUTTON_TYPE2");
        offlineStatus.setFullWidth(true);
        IDs.addElement(offlineStatus);
      }
    }

    // Legend items are derived from the first connection of the board only.
    if (boardEntryCount > 0) {
      ConnectionOverview.addLegendItems(talnolorContext, boardData.getConnection(0), IDs); // Status & Verspätungsinfo
    }

    // Row for earlier entries, added only for boards that are neither online nor offline;
    // onCommand handles its tag "before".
    if (!boardData.isOnline() && boardEntryCount > 0 && !boardData.isOffline()) {
      ImageButtonDef earlierIcon = new ImageButtonDef(talnolorContext, "haf_buttons", "EALIER");
      JourneyStop navigation;
      navigation = new JourneyStop(talnolorContext, earlierIcon, MessageStrings.get("ANAB_BEFORE"));

      navigation.setTag("before");
      navigation.setStyle("TA_UP_DOWN");
      IDs.addElement(navigation);
    }

    int previousGroupKey = 0;
    if (boardData.size() > 0) {
      previousGroupKey = boardData.getConnection(0).getDate();
    }

    // Grouped boards show the first entry's date in the header row. Every other case resets the
    // key to 0, so the plain loop emits a date row before its first entry as long as that date is
    // non-zero.
    if (groupingTimeMode && headerRow != null && previousGroupKey != 0) {
      headerRow.setInfoText(MessageStrings.formatDate(talnolorContext, TimeOfDay.of(previousGroupKey)));
    } else {
      previousGroupKey = 0;
    }

    // currentRow walks the entries, and gridRow counts the rows of the current block for
    // TOP/MEMBER/LAST/ALONE styles and odd/even striping. previousTimeGroupRow holds the product
    // class of the previous grouped entry.
    int currentRow = 0;
    int gridRow = 0;
    int previousTimeGroupRow = -1;
    while (currentRow < boardEntryCount)
    {
      Connection entry;
      Object[] sortedEntry = null;
      // Grouped builds read from sortedEntries, where slot 0 is the connection.
      if (groupingTimeMode && sortedEntries != null)
      {
        sortedEntry = (Object[]) sortedEntries.elementAt(currentRow);
        entry = (Connection) sortedEntry[0];
      } else
      {
        entry = boardData.getConnection(currentRow);
      }

      if (!groupingTimeMode)
      {
        // date separator row when the date changes
        if (previousGroupKey != entry.getDate())
        {
          // A change of date closes the current block and starts a new one under a date row.
          previousGroupKey = entry.getDate();
          JourneyStop timeRow = new JourneyStop(talnolorContext, MessageStrings.formatDate(talnolorContext, TimeOfDay.of(previousGroupKey)));
          timeRow.setTag("no select");
          timeRow.setStyle("TA_ANAB_INFO");
          timeRow.setColors(new int[]
          {
          	Setup.COLOR_INFO
          });
          // Restyles the last row of the closing block: ALONE if it was the only one (gridRow 1),
          // else LAST. currentRow > 0 keeps header rows from being restyled. The pre-decrement
          // gives the parity of that last row; for a one-row block gridRow goes 1 → 0, which is
          // even.
          if (IDs.size() > 0 && currentRow > 0)
          {
            if (gridRow == 1)
            {
              ((JourneyStop) IDs.elementAt(IDs.size() - 1)).setGroupStyle(isDepTable ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", --gridRow % 2 == 0);
            } else
            {
              ((JourneyStop) IDs.elementAt(IDs.size() - 1)).setGroupStyle(isDepTable ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", --gridRow % 2 == 0);
            }
          }
          gridRow = 0;
          IDs.addElement(timeRow);
        }
      }

      int timeGroupRow;
      if (groupingTimeMode && sortedEntries != null)
      {
        // Slot 1 is the product class, and a change of it starts a new caption block.
        int newTimeGroupRow = ((Integer) sortedEntry[1]).intValue();
        timeGroupRow = newTimeGroupRow;
        if (previousTimeGroupRow != newTimeGroupRow)
        {
          try
          {
            // Same block closing as for date rows, except that gridRow is not decremented; only
            // (gridRow - 1) is used for the parity.
            if (IDs.size() > 0 && currentRow > 0)
            {
              if (gridRow == 1)
              {
                ((JourneyStop) IDs.elementAt(IDs.size() - 1)).setGroupStyle(isDepTable ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", (gridRow - 1) % 2 == 0);
              }
              else
              {
                ((JourneyStop) IDs.elementAt(IDs.size() - 1)).setGroupStyle(isDepTable ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", (gridRow - 1) % 2 == 0);
              }
            }
            gridRow = 0;

            // The caption normally comes from the entry itself. When the departure name is
            // non-empty and the line name has a space after its first character, a blank Departure
            // carrying only the line name is used, and BoardFormat derives the caption icon and
            // name from that.
            String locationName = entry.getDepartureName(0);
            String entryTime;
            if (BoardFormat.hideLineName(talnolorContext, entry, 0)) {
              entryTime = "";
            } else {
              entryTime = entry.getLineName(0);
            }
            Connection groupEntry;
            if ((locationName == null || locationName.length() <= 0) || (entryTime == null || entryTime.indexOf(' ') <= 0)) {
              groupEntry = entry;
            }
            else
            {
              groupEntry = new Departure("", "", entryTime, "", 0, 0, 0, "", 0, "", "", null, "", "", "", 0, 0, "", "", "", false);
            }

            // Caption row tagged "grptit"; updateGroupedRows hides it when its class is filtered
            // out. Any exception while building it is swallowed and the caption is left out.
            JourneyStop timeRow = new JourneyStop(talnolorContext, BoardFormat.getProductIcon(talnolorContext, groupEntry, 0), BoardFormat.getProductName(talnolorContext, groupEntry, 0));
            timeRow.setData(groupEntry);
            timeRow.setTag("grptit");
            timeRow.setEditable(false);
            timeRow.setStyle("TA_ANAB_GROUP_CAPTION");
            IDs.addElement(timeRow);
            gridRow = 0;
          } catch (Exception e)
          {
          }
        } else
        {
          timeGroupRow = previousTimeGroupRow;
        }
      } else
      {
        timeGroupRow = previousTimeGroupRow;
      }

      // row
      ImageButtonDef[] info = null;
      // Product icon of the row; it is null when the icon is empty or cannot be built.
      try
      {
        info = new ImageButtonDef[1];
        info[0] = BoardFormat.getProductIcon(talnolorContext, entry, 0);
        if (info[0].isEmpty()) {
          info = null;
        }
      } catch (Exception ex)
      {
      }
      // name is the direction text, and dest is the formatted scheduled time that goes into the
      // time column.
      String name = entry.getDirection(0);
      String entryTime;
      if (BoardFormat.hideLineName(talnolorContext, entry, 0)) {
        entryTime = "";
      } else {
        entryTime = entry.getLineName(0);
      }
      String dest = MessageStrings.formatTime(entry.getTime(0));
      // Collects the accessibility text: caption, time, signed delay, train name, then platform,
      // remark and operator, each ending in <br>.
      StringBuffer accl = new StringBuffer();

      // Six columns per row: 0 time, 1 delay, 4 platform, while 2, 3 and 5 stay empty here. The
      // headers are layout codes in the same style as the other layout strings of this class;
      // column 0 switches to "SR00:00" for cancelled entries.
      int[] listItemColors = new int[6];
      int[] messageSeparator = new int[6];
      String[] listItemHeaders = new String[6];
      String[] listItemTexts = new String[6];

      boolean bCanceled = false;

      listItemColors[0] = Setup.COLOR_TEXT;
      messageSeparator[0] = Setup.COLOR_SECONDARY;
      listItemColors[1] = Setup.COLOR_TEXT;
      messageSeparator[1] = Setup.COLOR_SECONDARY;
      listItemColors[2] = Setup.COLOR_TEXT;
      messageSeparator[2] = Setup.COLOR_SECONDARY;
      listItemColors[3] = Setup.COLOR_TEXT;
      messageSeparator[3] = Setup.COLOR_SECONDARY;
      listItemColors[4] = Setup.COLOR_TEXT;
      messageSeparator[4] = Setup.COLOR_SECONDARY;
      listItemColors[5] = Setup.COLOR_TEXT;
      messageSeparator[5] = Setup.COLOR_SECONDARY;
      listItemHeaders[0] = "BR00:00";
      listItemHeaders[1] = " R" + BoardFormat.formatDelayTime(-1, -1, true, true);
      listItemHeaders[2] = "B ";
      listItemHeaders[3] = "  ";
      listItemHeaders[4] = "  ";
      listItemHeaders[5] = "  ";

      listItemTexts[0] = dest;
      listItemTexts[1] = null;
      listItemTexts[2] = null;
      listItemTexts[3] = null;
      listItemTexts[4] = null;
      listItemTexts[5] = null;

      listItemColors[1] = Setup.COLOR_TIME;
      messageSeparator[1] = Setup.COLOR_TIME;

      accl.append(boardData.getRequest().isDeparture() ? MessageStrings.get("OV_HEAD_AB") : MessageStrings.get("OV_HEAD_AN")).append(" ").append(dest);

      // Abfahrts- bzw. Ankunftszeit (+ Verspaetung)
      if (entry.hasRealtime())
      {
        // A realtime value below 0 means no delay data. Otherwise it is turned into minutes
        // relative to the scheduled time, which picks the delay column colour; e.g. -2 adds " -2
        // " to the accessible text and 5 adds " +5  ".
        int delay = entry.getRealtime(0, boardData.getRequest().isDeparture());
        if (delay >= 0) // mit Verspaetung
        {
          delay = BoardFormat.toMinutes(BoardFormat.delayOf(delay, entry.getTime(0)));
          if (BoardFormat.delayColor(delay) == Setup.COLOR_DELAY)
          {
            listItemColors[1] = Setup.COLOR_DELAY;
            messageSeparator[1] = Setup.COLOR_DELAY;
          } else if (BoardFormat.delayColor(delay) == Setup.COLOR_PUNCTUAL)
          {
            listItemColors[1] = Setup.COLOR_PUNCTUAL;
            messageSeparator[1] = Setup.COLOR_PUNCTUAL;
          }

          int time = entry.getTime(0);
          if (delay < 0)
          {
            accl.append(" ").append(delay).append("  ");
          } else
          {
            accl.append(" +").append(delay).append("  ");
          }

          listItemTexts[1] = BoardFormat.formatDelayTime(time, delay, false, false);
        }
        
        // Status -2 marks a cancellation, checked only when the entry has realtime data.
        if (entry.getStatus() == -2)
        {
          listItemColors[0] = Setup.COLOR_CANCELLED;
          messageSeparator[0] = Setup.COLOR_CANCELLED;
          listItemHeaders[0] = "SR00:00";
          bCanceled = true;
        }
      }
      accl.append(" ").append(entry.getTrainName(0)).append("<br>");

      String lineInfo = entryTime;

      Vector v = new Vector();

      // insert extra row, if train is cancelled
      if (bCanceled) {
        // Sub rows tagged "alignundermainarea" are attached to the main row further down, in the
        // order cancel, reachability, message.
        JourneyStop cancelRow = new JourneyStop(talnolorContext, MessageStrings.get("RT_CANCEL"));
        cancelRow.setColors(new int[] { Setup.COLOR_DELAY });
        cancelRow.setCompact(true);
        cancelRow.setLayout(new String[] { " L" });
        cancelRow.setTag("alignundermainarea");
        cancelRow.setIcon(new ImageButtonDef(talnolorContext, "haf_rt", "cancel"));
        v.addElement(cancelRow);
      }

      // insert extra row, if reachability filter is active
      if (reachableFilter && entry.getReachability() != null)
      {
        // The entry's reachability value names the icon. The rows appear only after loadBoard has
        // switched reachableFilter on.
        JourneyStop reachableInfoRow = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_reachable", entry.getReachability(), 3, false), "");
        reachableInfoRow.setCompact(true);
        reachableInfoRow.setLayout(new String[] { " L" });
        reachableInfoRow.setTag("alignundermainarea");
        v.addElement(reachableInfoRow);
      }

      // insert extra row, if there are messages
      if (entry.hasRealtime() && !bCanceled)
      {
        ImageButtonDef iconMessage = null;
        String text;
        JourneyStop message = null;
        // Message numbers are chained through nextMessage, and 0 ends the chain. One row shows the
        // first text. If any later message has a different text, that row is replaced by the
        // generic multiple-messages row: texts "A","A" keep one "A" row, while "A","B" give the
        // generic one. Cancelled entries get no message row.
        int mnum = entry.nextMessage(0, false);
        if (mnum != 0)
        {
          iconMessage = new ImageButtonDef(talnolorContext, "haf_rt", entry.getMessageIcon(mnum));
          if (iconMessage.isEmpty())
          {
            iconMessage = new ImageButtonDef(talnolorContext, "haf_rt", "him");
          }
          text = entry.getMessageText(mnum).trim();
          message = new JourneyStop(talnolorContext, iconMessage, text); // create initial row, will be replaced for further messages
          message.setLayout(new String[] { " L" });
          message.setCompact(true);
          message.setTag("alignundermainarea");
          while (true)
          {
            mnum = entry.nextMessage(mnum, false);
            if (mnum == 0) {
              break; // no more messages
            }
            String m2 = entry.getMessageText(mnum).trim();
            if (!m2.equals(text))  // more than one message
            {
              iconMessage = new ImageButtonDef(talnolorContext, "haf_rt", "him");
              message = new JourneyStop(talnolorContext, iconMessage, MessageStrings.get("HIM_OV_MULTIPLE_MESSAGES"));
              message.setLayout(new String[] { " L" });
              message.setCompact(true);
              message.setTag("alignundermainarea");
              break;
            }
          }
          // add message row
          v.addElement(message);
        }
      }
      // platform
      if (entry.hasRealtime() && !entry.getRealtimePlatform(0, true).equals("---")) {
        // The realtime platform takes precedence unless it is "---", which marks a missing
        // platform in both sources; a changed platform is coloured like a delay.
        listItemTexts[4] = entry.getRealtimePlatform(0, true).trim();
        if (entry.isPlatformChanged(0, false)) {
          listItemColors[4] = Setup.COLOR_DELAY;
          messageSeparator[4] = Setup.COLOR_DELAY;
        }

        accl.append(MessageStrings.get("CAL_HEUTE") + " " + MessageStrings.get("PLATF") + " " + entry.getRealtimePlatform(0, true).trim() + "<br>");
      } else if (!entry.getDeparturePlatform(0).equals("---")) {
        listItemTexts[4] = entry.getDeparturePlatform(0);
        accl.append(MessageStrings.get("PLATF") + " " + entry.getDeparturePlatform(0) + "<br>");
      }

      // A remark of "---" counts as missing.
      if (entry.getRemark() != null && !entry.getRemark().equals("---")) {
        accl.append(entry.getRemark()).append("<br>");
      }
      
      // appends the operator name to the accl-Stringbuffer
      String op = "";
      // The operator is shown only if the context enables it. Runs of spaces are collapsed one
      // character at a time, so "A   B " becomes "A B" after trimming; the result becomes the
      // row's info text.
      String showOperator = entry.getOperator(0);
      if (showOperator != null)
      {
        if (talnolorContext.getMainContext().showOperator())
        {
          StringBuffer strBuf = new StringBuffer(showOperator);
          int n;
          while ((n = strBuf.toString().indexOf("  ")) != -1)
          {
            strBuf.deleteCharAt(n);
          }
          op = strBuf.toString().trim();
          accl.append("<br>" + strBuf.toString().trim() + "<br>");
        }
      }
      // set pfeil nach rechts/links
      if (boardData.getRequest().isDeparture())
      {
        arrowString = String.valueOf('\u2192');
      } else {
        arrowString = String.valueOf('\u2190');
      }

      // Main text is the line name, an arrow and the direction, e.g. "S1 → Airport"; only the
      // arrow part remains when the line name is hidden. The arrow points right for departures and
      // left for arrivals.
      if (lineInfo.length() != 0) {
        lineInfo += " ";
      }
      if (!name.equals("---")) {
        lineInfo += arrowString + " " + name;
      } else if (!entry.getDirection(0).equals("---")) {
        lineInfo += arrowString + " " + entry.getDirection(0);
      }

      // The first name seen for each product class is kept; the map feeds the filter menu.
      int productId = Integer.valueOf(BoardFormat.getProductClass(talnolorContext, entry, 0));
      if (!getProductNames().keySet().contains(productId)) {
        getProductNames().put(productId, BoardFormat.getProductName(talnolorContext, entry, 0));
      }

      // The icon goes into column 0 of the row icons in the grouped layout and into column 2
      // otherwise.
      ConnectionRow timeLineRow = new ConnectionRow(talnolorContext, lineInfo);
      if (info != null) {
        ImageButtonDef[] buttons = timeLineRow.getColumnIcons();
        int buttonIndex = groupingTimeMode ? 0 : 2;
        buttons[buttonIndex] = info[0];
        timeLineRow.setColumnIcons(buttons);
      }
      if (op.length() > 0) {
        timeLineRow.setInfoText(op);
      }
      timeLineRow.setAccessibilityText(accl.toString());
      // The first row of a block is TOP, or ALONE when it is also the last entry. The last entry
      // is LAST and the others are MEMBER. Grouped rows may be restyled below once the end of
      // their group is known.
      if (gridRow == 0 && currentRow == boardEntryCount - 1) {
        timeLineRow.setGroupStyle(isDepTable ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", (gridRow % 2) == 0);
      } else if (gridRow == 0) {
        timeLineRow.setGroupStyle(isDepTable ? "TA_ANAB_DEP_TOP" : "TA_ANAB_ARR_TOP", (gridRow % 2) == 0);
      } else if (currentRow == boardEntryCount - 1) {
        timeLineRow.setGroupStyle(isDepTable ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", (gridRow % 2) == 0);
      } else {
        timeLineRow.setGroupStyle(isDepTable ? "TA_ANAB_DEP_MEMBER" : "TA_ANAB_ARR_MEMBER", (gridRow % 2) == 0);
      }
      timeLineRow.setLayoutType(1);
      timeLineRow.setTag("con");
      timeLineRow.setAccessibilityText(accl.toString());
      timeLineRow.setData(entry);
      if (v.size() != 0) {
        // copy extra rows to the row
        JourneyStop[] subRows = new JourneyStop[v.size()];
        v.copyInto(subRows);
        timeLineRow.setSubRows(subRows);
      }
      timeLineRow.setColumnColors(listItemColors);
      timeLineRow.setSecondaryColors(messageSeparator);
      timeLineRow.setColumns(listItemTexts, listItemHeaders);

      if (groupingTimeMode && sortedEntries != null) {
        listItemTexts[0] = null;
        listItemTexts[1] = null;
      }
      IDs.addElement(timeLineRow);
      // Following sortedEntries with the same group key are folded into this row, and currentRow
      // jumps to the last of them; updateGroupedRows later lists their times in a sub row.
      // Example: keys [K1, K1, K2] give one row for indices 0–1, then currentRow 2 starts K2. The
      // row is restyled ALONE/LAST when the next entry has another class or the board ends.
      if (groupingTimeMode && sortedEntries != null)
      {
        Integer groupKey = (Integer) sortedEntry[2];
        Integer timeGroup = (Integer) sortedEntry[1];
        for (int j = currentRow + 1; j < boardEntryCount; j++)
        {
          if (!timeGroup.equals((Integer) (((Object[]) sortedEntries.elementAt(j))[1])))
          { // next row belongs to another time group
            if (gridRow == 0) {
              timeLineRow.setGroupStyle(isDepTable ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", (gridRow % 2) == 0);
            } else {
              timeLineRow.setGroupStyle(isDepTable ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", (gridRow % 2) == 0);
            }
          }
          if (!groupKey.equals((Integer) (((Object[]) sortedEntries.elementAt(j))[2])))
          { // next entry starts a new group
            break;
          }
          if (j == boardEntryCount - 1) // end of board reached
          {
            if (gridRow == 0) {
              timeLineRow.setGroupStyle(isDepTable ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", (gridRow % 2) == 0);
            } else {
              timeLineRow.setGroupStyle(isDepTable ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", (gridRow % 2) == 0);
            }
          }
          currentRow = j; // entries of the same group share this row
        }
      }
      // previousTimeGroupRow carries the product class over to the next step.
      currentRow++;
      gridRow++;
      previousTimeGroupRow = timeGroupRow;
    } // end of routine for each connection of the Board
    // Row for later entries, tag "after"; it is added only when there are entries, which the
    // "after" branch of onCommand relies on.
    if (boardEntryCount != 0) {
      ImageButtonDef laterIcon = new ImageButtonDef(talnolorContext, "haf_buttons", "LATER");
      JourneyStop navigation;
      navigation = new JourneyStop(talnolorContext, laterIcon, boardData.getRequest().isDeparture() ? MessageStrings.get("AB_AFTER") : MessageStrings.get("AN_AFTER"));
      navigation.setTag("after");
      navigation.setStyle("TA_UP_DOWN");
      IDs.addElement(navigation);
    }
    // Rows tagged "p2w" appear only with a P2W server and online use enabled. A P2W-capable
    // request on an online board without channel data or a usable plan gets the STATION_SYNC
    // button. A P2W-capable request on an offline-plan board gets the STATION_CARD button. An
    // online board without channel data otherwise gets an info line.
    if (talnolorContext.getMainContext().hasP2wServer() && talnolorContext.getMainContext().isOnlineEnabled()) {
      if (request.isP2wCapable() && !DataLoader.hasChannelData(talnolorContext, request, null) && boardData.isOnline() && !PlanManager.canUseOfflinePlan(talnolorContext, request)) {
        empty = new JourneyStop(talnolorContext, "");
        empty.setTag("no select");
        empty.setStyle("TA_SEPARATOR");
        IDs.addElement(empty);
        // create row pointing to station view
        JourneyStop downloadButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "STATION_SYNC"), MessageStrings.get("CALL_P2W"));
        downloadButton.setTag("p2w");
        downloadButton.setStyle("TA_BUTTON_TYPE2");
        IDs.addElement(downloadButton);
      } else if (request.isP2wCapable() && !boardData.isOnline() && boardData.getOfflineData() != null) {
        empty = new JourneyStop(talnolorContext, "");
        empty.setTag("no select");
        empty.setStyle("TA_SEPARATOR");
        IDs.addElement(empty);
        // create row pointing to card view
        JourneyStop downloadButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "STATION_CARD"), MessageStrings.get("CALL_P2W_UPDATE"));
        downloadButton.setTag("p2w");
        downloadButton.setStyle("TA_BUTTON_TYPE2");
        IDs.addElement(downloadButton);
      } else if (talnolorContext.getMainContext().isOnlineEnabled() && !DataLoader.hasChannelData(talnolorContext, request, null) && boardData.isOnline()) {
        empty = new JourneyStop(talnolorContext, "");
        empty.setTag("no select");
        empty.setStyle("TA_SEPARATOR");
        IDs.addElement(empty);
        JourneyStop info = new JourneyStop(talnolorContext, MessageStrings.get("P2W_NOT_POSSIBLE"));
        info.setTag("no select");
        info.setLayout(new String[] { " L" });
        info.setStyle("TA_LIST_INFO");
        IDs.addElement(info);
      }
    }

    // The no-result row is added only when the board holds loaded data (offline plan, online or
    // offline) but no entries.
    if ((boardData.getOfflineData() != null || boardData.isOnline() || boardData.isOffline()) && boardData.size() == 0) {
      // keine Daten gefunden
      empty = new JourneyStop(talnolorContext, MessageStrings.get("OV_NOFOUND"));
      empty.setStyle("TA_EMPTY");
      IDs.addElement(empty);
    }

    // Legend for the reachability icons, shown while the filter is on.
    if (reachableFilter) {
      empty = new JourneyStop(talnolorContext, "");
      empty.setTag("no select");
      empty.setStyle("TA_SEPARATOR");

      IDs.addElement(empty);

      JourneyStop green = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_reachable", "reachable", 3, false), MessageStrings.get("LEGEND_GREEN"));
      green.setStyle("FAV_LEGEND"); 
      green.setTag("no select");
      green.setLayout(new String[] { " L" });

      IDs.addElement(green);

      JourneyStop red = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_reachable", "not_reachable", 3, false), MessageStrings.get("LEGEND_RED"));
      red.setStyle("FAV_LEGEND");
      red.setTag("no select");
      red.setLayout(new String[] { " L" });

      IDs.addElement(red);
    }

    // In combined mode a missing station name adds a prompt row.
    if (talnolorContext.getMainContext().isAnabRequestResponseCombined() && !hasStationName()) {
      empty = new JourneyStop(talnolorContext, MessageStrings.get("NO_STATION_SELECTED"));
      empty.setStyle("TA_EMPTY");
      IDs.addElement(empty);
    }

    // Hint rows appear only for boards with entries; the offline creation date is added only for
    // offline-plan data shown while not online.
    if (boardData.size() != 0) {
      JourneyStop hint = new JourneyStop(talnolorContext, MessageStrings.get("CAP_HINT"));
      hint.setLayout(new String[] { "BL" });
      hint.setTag("no select");
      hint.setStyle("TA_LIST_INFO");
      IDs.addElement(hint);

      if (boardData.getOfflineData() != null && !boardData.isOnline()) {
        // add date & time to display when table was downloaded
        TimeOfDay tod = TimeOfDay.of(boardData.getOfflineData().getCreationDate());
        hint = new JourneyStop(talnolorContext, MessageStrings.format("OFFLINECREATIONDATE", new String[] { MessageStrings.formatDate(talnolorContext, tod) }));
        hint.setLayout(new String[] { " L" });
        hint.setTag("no select");
        hint.setStyle("TA_LIST_INFO");
        IDs.addElement(hint);
      }

      if (talnolorContext.getMainContext().displayNoRtHint() && !boardData.isOffline()) {
        empty = new JourneyStop(talnolorContext, MessageStrings.get("NO_RT_HINT"));
        empty.setLayout(new String[] { " L" });
        empty.setTag("no select");
        empty.setStyle("TA_LIST_INFO");
        IDs.addElement(empty);
      }
      empty = new JourneyStop(talnolorContext, MessageStrings.get("NO_GUARANTIE"));
      empty.setLayout(new String[] { " L" });
      empty.setTag("no select");
      empty.setStyle("TA_LIST_INFO");
      IDs.addElement(empty);
    }

    // The rows replace the list at the saved position. saveModeAndRefresh then persists the modes
    // and calls updateRows(true), which fills the time columns per displayMode and applies the
    // filter.
    JourneyStop[] content = new JourneyStop[IDs.size()];
    IDs.copyInto(content);
    setItems(content, scrollPosition);
    refreshState();
    saveModeAndRefresh(true);

    if (favoriteRow != null) {
      if (FavoritesListScreen.isConnectionFavorite(talnolorContext, boardData.getRequest())) {
        favoriteRow.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
      } else {
        favoriteRow.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
      }
    }
  }

  /**
   * Accessibility text kept in slot 3 of sortedEntries. It follows the text built in buildContent,
   * except that the delay is read only from Departure and DepartureExtra entries without checking
   * hasRealtime, and the operator depends on property SHOW_OPERATOR being "1".
   */
  private String buildDescription(Connection entry)
  {
    StringBuffer accl = new StringBuffer();
    String dest = MessageStrings.formatTime(entry.getTime(0));

    accl.append(boardData.getRequest().isDeparture() ? MessageStrings.get("OV_HEAD_AB") : MessageStrings.get("OV_HEAD_AN")).append(" ").append(dest);

    // Abfahrts- bzw. Ankunftszeit (+ Verspaetung)
    int delay;
    if (entry instanceof Departure) {
      delay = ((Departure) entry).getRealtime(0, true);
    } else if (entry instanceof DepartureExtra) {
      delay = ((DepartureExtra) entry).getRealtime(0, true);
    } else {
      delay = -1;
    }

    if (delay >= 0) // mit Verspaetung
    {
      delay = BoardFormat.toMinutes(BoardFormat.delayOf(delay, entry.getTime(0)));
      entry.getTime(0);
      if (delay < 0)
      {
        accl.append(" ").append(delay).append("  ");
      } else
      {
        accl.append(" +").append(delay).append("  ");
      }
    }

    accl.append(" ").append(entry.getTrainName(0)).append("<br>");

    if (entry.hasRealtime() && !entry.getRealtimePlatform(0, true).equals("---")) {
      accl.append(MessageStrings.get("CAL_HEUTE") + " " + MessageStrings.get("PLATF") + " " + entry.getRealtimePlatform(0, true).trim() + "<br>");
    } else if (!entry.getDeparturePlatform(0).equals("---")) {
      accl.append(MessageStrings.get("PLATF") + " " + entry.getDeparturePlatform(0) + "<br>");
    }
    if (entry.getRemark() != null && !entry.getRemark().equals("---")) {
      accl.append(entry.getRemark()).append("<br>");
    }

    // Betreiber anzeigen
    String value = entry.getOperator(0);
    if (value != null) {
      if ("1".equals(talnolorContext.getMainContext().getProperty("SHOW_OPERATOR"))) {
        StringBuffer strBuf = new StringBuffer(value);
        int n;
        while ((n = strBuf.toString().indexOf("  ")) != -1) {
          strBuf.deleteCharAt(n);
        }
        strBuf.toString().trim();
        accl.append("<br>" + strBuf.toString().trim() + "<br>");
      }
    }

    return accl.toString();
  }

  /**
   * Empty hook that runs before the row updates.
   */
  public void refreshState()
  {
  }

  @Override
  public void onResumeContent()
  {
    super.onResumeContent();
    // Rows are updated only if the minute has changed since the last build.
    if (lastTime == null || lastTime.getMinutes() != new TimeOfDay().getMinutes())
    { // it's a new minute
      refreshState();
      updateRows(false);
      invalidateContentView();
    }
    // start a timer for refreshing the screen every minute
    DelayedTask delayedTask = new DelayedTask(talnolorContext, this);
    // The timer fires at the next full minute. The delay is 60000 minus the milliseconds already
    // past in the current minute, e.g. 45300 ms past gives 14700 ms. trigger schedules each
    // following run the same way.
    refreshTimer = new Timer();
    refreshTimer.schedule(delayedTask, 60 * 1000 - (new Date().getTime() % (60 * 1000)));
    // Reopens the filter view that was open when the screen paused.
    if (wasShowing) {
      showFilterMenu(true);
    }
  }

  @Override
  public void onPauseContent()
  {
    // The state is read before super.onPauseContent and stored after it, so a closeFilterView
    // during the superclass pause, which clears wasShowing, cannot lose it.
    boolean isShowing = isFilterViewOpen();
    super.onPauseContent();
    wasShowing = isShowing;
    if (refreshTimer != null)
    {
      refreshTimer.cancel();
    }
  }

  /**
   * Caches compareNames results for buildSortedEntries, keyed by the hashCode of both strings
   * joined with "\0". The key depends on argument order, and entries live as long as the screen.
   */
  private Hashtable<Integer, Integer> groupKeyCache = new Hashtable<Integer, Integer>();

  /**
   * Tracks whether the filter view is open. showFilterView and closeFilterView keep it current;
   * onPauseContent saves it and onResumeContent reads it.
   */
  private boolean wasShowing = false;
  
  /**
   * Stores or removes the request as a favorite, updates the star icon and refreshes the options
   * menu.
   */
  private void setFavorite(boolean makeFav) {
    FavoritesListScreen.setConnectionFavorite(talnolorContext, boardData.getRequest(), makeFav);
    favoriteRow.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", makeFav ? "FAV" : "FAV_OFF"));
    talnolorContext.getTalnolorApp().supportInvalidateOptionsMenu();
  }
  
  @Override
  public void onCommand(MenuEntry e, TalnolorFragment softKey)
  {
    // Commands apply to the selected row; c is its connection, or null for rows of any other kind.
    JourneyStop nvRow = getSelectedItem();
    Connection c;

    if (nvRow != null && nvRow.getData() != null && nvRow.getData() instanceof Connection)
    {
      c = (Connection) nvRow.getData();
    } else {
      c = null; // selected row does not contain a connection
    }

    // Back first closes an open filter view; only a second back returns to parentScreen.
    if (e == backCommand)
    {
      if (isFilterViewOpen())
      {
        closeFilterView();
      } else
      {
        talnolorContext.getTalnolorApp().showScreen(parentScreen, this, 9);
      }
    } else if (e == cmdShortcut)
    {
      // The shortcut title is the station name, followed by " - " and the direction when one is
      // set.
      SearchRequest reqKey = boardData.getRequest();
      String title = reqKey.getStation().getName() + (reqKey.getDirection() == null ? "" : " - " + reqKey.getDirection());
      ShortcutScreen scScreen = new ShortcutScreen(talnolorContext, 1, reqKey, title, this);
      talnolorContext.getTalnolorApp().showScreen(scScreen, this, 7);
    } else if (e == cmdRuns && c != null)
    {
      // Service days can be shown only for a connection row.
      talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_RUNS"), c.getServiceDays(), this, 0));
    } else if (e == cmdFavorite)
    {
      String message;
      if (FavoritesListScreen.isConnectionFavorite(talnolorContext, boardData.getRequest())) {
        setFavorite(false);
        message = MessageStrings.get("FAV_OFF");
      } else {
        setFavorite(true);
        message = MessageStrings.get("FAV_ON");
      }
      talnolorContext.getTalnolorApp().showToast(message, false);

      if (AppConfig.ANDROID)
      {
        talnolorContext.getTalnolorApp().supportInvalidateOptionsMenu();
      }
    } else if (e == cmdRefresh || e == selectCommand && nvRow != null && nvRow.getTag() != null && nvRow.getTag().equals("haf_rt"))
    {
      // Reached by cmdRefresh, or by select on a row tagged "haf_rt", because && binds tighter
      // than ||. The QuestionDialog gets this object as its Runnable, and run then loads using the
      // selectedTime and baseListener set here.
      selectedTime = boardData.getRequest().getTime();
      if (selectedTime == null)
      {
        selectedTime = new TimeOfDay();
      }
      baseListener = new QuestionDialog(talnolorContext, MessageStrings.get("CMD_ECHTINF"), this, this, 0);
      talnolorContext.getTalnolorApp().showDialog((DialogPage) baseListener);
    } else if (e == cmdTimetable)
    {
      // The timetable command only rebuilds the rows from the current board.
      buildContent();
    } else if (e == cmdTrainInfo && c != null)
    {
      // Only connections with journey details open the train info page, which is expanded through
      // its own expand command.
      if (c.hasJourneyDetails())
      {
        TrainInfoPage tiScreen = new TrainInfoPage(talnolorContext, c, boardData, this);
        tiScreen.setSelectedIndex(getSelectedIndex());
        tiScreen.onCommand(tiScreen.expandCommand, tiScreen);
      }
    } else if (e == cmdCapInfo && boardData.getRequest().getDirection() != null)
    {
      talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("AN_AB_ABFAHRTEN"), boardData.getRequest().getDirection(), this, 0));
    } else if (e == selectCommand)
    {
      if (nvRow != null && nvRow.getTag() != null && nvRow.getTag().equals("before"))
      {
        // Online boards send a new backward request from the first entry's date and time. Other
        // boards load earlier data themselves, and the list restarts at the top.
        if (boardData.isOnline())
        {
          c = boardData.getConnection(0);
          selectedTime = TimeOfDay.of(c.getDate(), c.getTime(0));
          SearchRequest req = boardData.getRequest();
          req.setTime(selectedTime);
          req.setBackward(true);
          ConnectionRequest.showConnection(talnolorContext, req, parentScreen);
        } else
        {
          // no server request, shift the local data
          boardData.loadEarlier();
          c = boardData.getConnection(0);
          selectedTime = TimeOfDay.of(c.getDate(), c.getTime(0));
          boardData.setEarliestTime(selectedTime);
          setSelectedIndex(0);
          buildContent();
        }
      } else if (nvRow != null && nvRow.getTag() != null && nvRow.getTag().equals("after"))
      {
        // Takes the last entry's date and time. Online or offline boards send a forward request
        // from it, while other boards move their earliest time there and rebuild.
        c = boardData.getConnection(boardData.size() - 1);
        selectedTime = TimeOfDay.of(c.getDate(), c.getTime(0));
        if (boardData.isOnline() || boardData.isOffline()) {
          SearchRequest req = boardData.getRequest();
          req.setTime(selectedTime);
          req.setBackward(false); // after
          ConnectionRequest.showConnection(talnolorContext, req, parentScreen);
        } else
        {
          boardData.setEarliestTime(selectedTime);
          setSelectedIndex(0);
          buildContent();
        }
      } else if (offlineRow != null && nvRow != null && "offline".equals(nvRow.getTag()))
      {
        SearchRequest req = boardData.getRequest();
        // Starts the offline download for this request with a cancel callback.
        offlineRow.start(new CancelCallback(this, req));
      } else if (nvRow != null && nvRow.getTag() != null && nvRow.getTag().equals("p2w"))
      {
        // select the favorite and send a new request for tables
        setFavorite(true);
        SearchRequest request = boardData.getRequest();
        // The P2W row first stores the request as a favorite, then requests table type 1 with this
        // board as the parent screen.
        request.setTableType(1);
        ConnectionRequest.showConnection(talnolorContext, request, this);
      } else if (c != null) // Trainfahrt
      {
        // For offline data that is not a LiveConnection, when offline use is unavailable and the
        // connection has no stop data, the page is shown directly; otherwise it is expanded.
        if (c.hasJourneyDetails())
        {
          TrainInfoPage tiScreen = new TrainInfoPage(talnolorContext, c, boardData, this);
          tiScreen.setSelectedIndex(getSelectedIndex());

          if (boardData.isOffline() && !(c instanceof LiveConnection) && !talnolorContext.getMainContext().isOfflineAvailable() && !c.hasStopData())
          {
            talnolorContext.getTalnolorApp().showScreen(tiScreen, this, 7);
          } else
          {
            tiScreen.onCommand(tiScreen.expandCommand, tiScreen);
          }
        }
      } else if (nvRow == departureTab) // Abfahrts-/Ankunftstausch
      {
        // Switches the request to departures and takes the date field's time in combined mode. A
        // new request is sent only when a station name exists; otherwise just the tab styles
        // change.
        boardData.getRequest().setDeparture(true); // Wechsel zur Abfahrt
        if (talnolorContext.getMainContext().isAnabRequestResponseCombined()) {
          boardData.getRequest().setTime((TimeOfDay) dateField.getData());
        }
        if (hasStationName()) {
          ConnectionRequest.showConnection(talnolorContext, boardData.getRequest(), parentScreen);
        } else {
          updateDateTabs();
        }
      } else if (nvRow != null && nvRow.getTag() != null && nvRow.getTag().equals("station")) {
        this.onCommand(cmdSelectStation, this);
      }
    } else if (e == cmdArrDepToggle)
    {
      // Same as the departure tab, but switches the request to arrivals.
      boardData.getRequest().setDeparture(false); // Wechsel zu Ankunft
      if (talnolorContext.getMainContext().isAnabRequestResponseCombined()) {
        boardData.getRequest().setTime((TimeOfDay) dateField.getData());
      }
      if (hasStationName()) {
        ConnectionRequest.showConnection(talnolorContext, boardData.getRequest(), parentScreen);
      } else {
        updateDateTabs();
      }
    } else if (e == DateTimeField.EMPTY_ENTRY)
    {
      // EMPTY_ENTRY comes from the date field. Its time and departure flag go into the request,
      // and nothing is requested without a station name.
      boardData.getRequest().setTime((TimeOfDay) dateField.getData());
      boardData.getRequest().setDeparture(dateField.isDeparture());
      if (hasStationName()) {
        ConnectionRequest.showConnection(talnolorContext, boardData.getRequest(), parentScreen);
      }
    } else if (e == this.cmdSelectStation) {
      // Station selection passes code 1, which onLocationResult expects.
      LocationSelectPage screen = new LocationSelectPage(talnolorContext, MessageStrings.get("SL_CHOOSESTATION"), this, this, 1, null, new int[] { 1 }, false);
      talnolorContext.getTalnolorApp().showScreen(screen, null, 7);
    } else if (e == cmdGrouping)
    {
      // Both boards toggle their filter menu, so the view stays in step when the user switches
      // boards.
      showFilterMenu(false);
      if (parentBoard != null) {
        parentBoard.showFilterMenu(false);
      }
    } else if (e == cmdTimeGroup) {
      // Toggles the shared display mode between 2 and 3 and refreshes both boards, so the
      // companion has to exist here.
      displayMode = (displayMode == 2) ? 3 : 2;
      parentBoard.refreshState();
      parentBoard.saveModeAndRefresh(false);
      refreshState();
      saveModeAndRefresh(false);
    } else if (e == cmdGroupOn)
    {
      // Stores the current display digit followed by grouping digit 4 or 5, e.g. "34", and shows
      // the companion board, which uses that grouping.
      PrefStore.open(talnolorContext, "stboardmodus").put("stboardmodus", displayMode + "4");
      talnolorContext.getTalnolorApp().showScreen(parentBoard, this, 9);
    } else if (e == cmdGroupOff)
    {
      PrefStore.open(talnolorContext, "stboardmodus").put("stboardmodus", displayMode + "5");
      talnolorContext.getTalnolorApp().showScreen(parentBoard, this, 9);
    } else if (e.getText().equals("FILTER_CLASS")) {
      Vector classFilter = getFilterClasses();
      int productKey = e.getType();
      if (classFilter.contains(productKey)) {
        classFilter.remove(Integer.valueOf(productKey));
      } else {
        classFilter.add(Integer.valueOf(productKey));
      }
      updateRows(true);
    }
  }

  @Override
  public void showFilterView(JourneyStop list[])
  {
    this.wasShowing = true;
    super.showFilterView(list);
  }

  @Override
  public void closeFilterView()
  {
    this.wasShowing = false;
    super.closeFilterView();
  }

  /**
   * Toggles the filter view. With animate false an open view is only closed; with true it is
   * closed and rebuilt, which is how onResumeContent reopens it. The three rows hold time display
   * (index 1 for mode 2), grouping (index 1 for mode 4) and the products of getProductNames in
   * ascending class order.
   */
  private void showFilterMenu(boolean animate) {
    if (isFilterViewOpen()) {
      closeFilterView(); // close expanded filter menu view
      if (!animate) {
        return;
      }
    }
    // The header layout is sized to the longest of the three captions plus padding.
    final String FILTER_HEADER = "BL" + BoardFormat.longestText(new String[]{MessageStrings.get("AN_AB_GROUP_TIMES"), MessageStrings.get("AN_AB_GROUP_GROUPING"), MessageStrings.get("AN_AB_GROUP_PRODS")}) + "   ";
    Vector content = new Vector();
    FilterChoiceRow groupingEntry;
    // Both time choices send cmdTimeGroup, which toggles the mode rather than setting it.
    groupingEntry = new FilterChoiceRow(talnolorContext, MessageStrings.get("AN_AB_GROUP_TIMES"), FILTER_HEADER, new String[]{MessageStrings.get("AN_AB_GROUP_TIMES_AT"), MessageStrings.get("AN_AB_GROUP_TIMES_CA")}, new MenuEntry[]{cmdTimeGroup, cmdTimeGroup}, new ImageButtonDef[]{new ImageButtonDef(talnolorContext, "haf_ic_time_at"), new ImageButtonDef(talnolorContext, "haf_ic_time_ca")}, new ImageButtonDef[]{new ImageButtonDef(talnolorContext, "haf_ic_time_at_active"), new ImageButtonDef(talnolorContext, "haf_ic_time_ca_active")}, new int[]{displayMode == 2 ? 1 : 0}, 0, this);
    groupingEntry.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
    content.add(groupingEntry);
    groupingEntry = new FilterChoiceRow(talnolorContext, MessageStrings.get("AN_AB_GROUP_GROUPING"), FILTER_HEADER, new String[]{MessageStrings.get("AN_AB_GROUP_GROUPING_OFF"), MessageStrings.get("AN_AB_GROUP_GROUPING_ON")}, new MenuEntry[]{cmdGroupOff, cmdGroupOn}, new ImageButtonDef[]{new ImageButtonDef(talnolorContext, "haf_ic_group_off"), new ImageButtonDef(talnolorContext, "haf_ic_group_on")}, new ImageButtonDef[]{new ImageButtonDef(talnolorContext, "haf_ic_group_off_active"), new ImageButtonDef(talnolorContext, "haf_ic_group_on_active")}, new int[]{groupMode == 4 ? 1 : 0}, 0, this);
    groupingEntry.setStyle("TA_GROUP_DETAIL_MEMBER");
    content.add(groupingEntry);
    MenuEntry[] menuEntries = new MenuEntry[getProductNames().size()];
    ImageButtonDef[] buttons = new ImageButtonDef[getProductNames().size()];
    ImageButtonDef[] choosenButtons = new ImageButtonDef[getProductNames().size()];
    int[] selected = new int[getProductNames().size()];
    int i = 0;
    for (Map.Entry<Integer, String> entry : getProductNames().entrySet()) {
      int productKey = entry.getKey().intValue();
      menuEntries[i] = new MenuEntry("FILTER_CLASS", productKey, 1);
      buttons[i] = new ImageButtonDef(talnolorContext, "haf_products_inactive", entry.getValue());
      choosenButtons[i] = new ImageButtonDef(talnolorContext, "haf_products", entry.getValue());
      selected[i] = getFilterClasses().contains(Integer.valueOf(productKey)) ? i : -1;
      i++;
    }
    groupingEntry = new FilterChoiceRow(talnolorContext, MessageStrings.get("AN_AB_GROUP_PRODS"), FILTER_HEADER, getProductNames().values().toArray(new String[0]), menuEntries, buttons, choosenButtons, selected, 1, this);
    groupingEntry.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
    content.add(groupingEntry);
    JourneyStop[] details = new JourneyStop[content.size()];
    content.copyInto(details);
    for (JourneyStop detail : details) {
      if (detail instanceof FilterChoiceRow) {
        FilterChoiceRow choiceRow = (FilterChoiceRow) detail;
        // The choice rows accept input only when the board has entries.
        choiceRow.setEditable(boardData.size() > 0);
      }
    }
    showFilterView(details);
  }

  @Override
  public void trigger(int mCode)
  {
  	// Clock times without grouping do not change from minute to minute, so rows are rewritten only
  	// in relative mode or grouped mode, where the first not-yet-departed entry moves. The next run
  	// is then scheduled at the following full minute.
  	refreshState();
    if (displayMode == 2 || groupMode == 4)
    	updateRows(false);
    // restart Timer
    if (refreshTimer != null)
    {
      refreshTimer.cancel();
    }
    DelayedTask delayedTask = new DelayedTask(talnolorContext, this);
    refreshTimer = new Timer();
    refreshTimer.schedule(delayedTask, 60 * 1000 - (new Date().getTime() % (60 * 1000)));
  }

  /**
   * Runs on the loader thread that QuestionDialog starts through run(). The time argument is not
   * used. If the progress dialog has already stopped, meaning it was cancelled, the result is
   * dropped.
   */
  public void loadBoard(BaseListener caller, TimeOfDay T, TalnolorFragment nextScreen, String errorTitle)
  {
    this.listener = nextScreen;
    this.baseListener = caller;
    this.requestTitle = errorTitle;

    // Loads with this object as ResultListener, so status and cancel checks go through
    // baseListener.
    BoardLoader req = new BoardLoader(talnolorContext, boardData.getRequest());
    ConnectionList loadedData = req.load(this);
    // Cancellation is checked once before taking the data and again after the rebuild; only then
    // is baseListener cleared and a result shown.
    if (loadedData != null && !this.baseListener.isCancelled()) {
      boardData = loadedData;
      reachableFilter = isReachabilityAvailable();
  
      setSelectedIndex(0);
      buildContent(); // refresh screen
      if (!this.baseListener.isCancelled()) {
        this.baseListener = null;
  
        // Status messages are joined with blank lines into one info dialog. Without messages the
        // board page opens, with mode 12 in combined mode and 7 otherwise.
        Hashtable st = req.getMessages();
        if (st != null) /* check status and report */ {
          String message = "";
          Enumeration enumeration = st.elements();
          while (enumeration.hasMoreElements()) {
            message = message + (String) enumeration.nextElement() + "\n\n";
          }
  
          talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("RT_GEFINFO"), message, this, 0));
        } else if (talnolorContext.getMainContext().isAnabRequestResponseCombined()) {
          talnolorContext.getTalnolorApp().openPage(this, parentScreen, requestTitle, 12, false);
        } else {
          talnolorContext.getTalnolorApp().openPage(this, parentScreen, requestTitle, 7, false);
        }
      }
    }
  }

  @Override
  public void run()
  {
    // Runnable entry handed to the QuestionDialog; it uses the baseListener, selectedTime and
    // requestTitle fields set before the dialog starts.
    loadBoard(baseListener, selectedTime, this, requestTitle);
  }

  public OfflineButton getOfflineButton() {
    return offlineRow;
  }

  @Override
  public void onAction(int action)
  {
    // Action codes match those passed with the dialogs of this class. handleMessage uses 2 for
    // error text and 1 or 0 depending on whether the board is empty. 0 opens this board, 1 returns
    // to parentScreen and 2 shows listener.
    switch (action)
    {
      case 0:
        talnolorContext.getTalnolorApp().openPage(this, null, requestTitle, 7, false);
        break;
      case 1:
        talnolorContext.getTalnolorApp().showScreen(this.parentScreen, this, 9);
        break;
      case 2:
        talnolorContext.getTalnolorApp().showScreen(listener, null, 9);
        break;
      default:
        break;
    }
  }

  @Override
  public void setStatusText(String req)
  {
    // Forwarded to the loading dialog, so baseListener must be set, which is true during a load.
    baseListener.setStatusText(req);
  }

  @Override
  public boolean isCancelled()
  {
    return baseListener.isCancelled();
  }

  @Override
  public void handleMessage(int msgNum, String msgStr)
  {
    // -1 shows the given error text, -2 a fixed info message and -3 the connection error dialog.
    // For -2 and -3 an empty board passes action 1 (back) and a filled one action 0.
    if (msgNum == -1)
    {
      talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_ERROR"), msgStr, this, 2));
    } else if (msgNum == -2)
    {
      talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_ERROR"), MessageStrings.get("LINFO_INFO_MSG"), this, boardData.size() <= 0 ? 1 : 0));
    } else if (msgNum == -3)
    {
      ConnectionErrorDialog.show(talnolorContext, this, boardData.size() <= 0 ? 1 : 0);
    }
  }

  @Override
  public void handleException(TalnolorError e)
  {
    talnolorContext.getTalnolorApp().showDialog(e.createErrorDialog(talnolorContext, this, 1));
  }

  @Override
  public void handleData(byte[] data)
  {
    // Raw data is not used by this screen.
    return;
  }

  // minutes until departure or arrival including the delay
  public static int minutesUntil(Connection entry)
  {
    // A null entry counts as 0 minutes.
    if (entry == null) {
      return 0;
    }
    // Example: scheduled 10:30, now 10:20 and a realtime value giving 3 minutes of delay returns
    // 13. Without realtime, or with a value below 0, it returns 10. A negative result means the
    // time has passed.
    int minutesToDepartureOrArrival = TimeOfDay.of(entry.getDate(), entry.getTime(0)).getMinutes() - new TimeOfDay().getMinutes();
    if (!entry.hasRealtime()) {
      return minutesToDepartureOrArrival;
    }
    int delay = entry.getRealtime(0, true);
    if (delay >= 0) {
      delay = BoardFormat.toMinutes(BoardFormat.delayOf(delay, entry.getTime(0)));
    } else {
      return minutesToDepartureOrArrival;
    }
    return minutesToDepartureOrArrival + delay;
  }

  private void saveModeAndRefresh(boolean setmode)
  {
    // The leading "" makes this string concatenation: displayMode 3 and groupMode 4 store "34",
    // not 7. It is the format the constructor parses.
    if (talnolorContext.getMainContext().groupedDepartures()) {
      PrefStore.open(talnolorContext, "stboardmodus").put("stboardmodus", "" + displayMode + groupMode);
    }

    updateRows(setmode);
  }

  /**
   * Rewrites the time columns of each "con" row and hides rows whose product class is missing from
   * a non-empty filter; grouped boards go to updateGroupedRows instead. A row without a connection
   * ends the pass early and skips the optional refresh.
   */
  private synchronized void updateRows(boolean refreshContent) {
    if (groupMode == 4 && sortedEntries != null) {
      updateGroupedRows(); // grouping by time
    } else {
      for (int i = 0; i < getItemCount(); i++) {
        JourneyStop row = getItem(i);
        if (row.getTag() != null && row.getTag().equals("con") && (row instanceof ConnectionRow)) {
          Connection entry = (Connection) row.getData();
          if (entry == null) {
            return;
          }

          int productNumber = Integer.valueOf(BoardFormat.getProductClass(talnolorContext, entry, 0));

          if (getFilterClasses().contains(productNumber) || getFilterClasses().isEmpty()) {
            ConnectionRow viewRow = (ConnectionRow) row;
            viewRow.setVisible(true);
            String[] rowContent = viewRow.getColumnTexts();

            int minuteDiff = minutesUntil(entry);

            // Relative text within 90 minutes either way, unless displayMode is 3. -5 gives ST_VOR
            // with 5; 0 with a delay value gives TIM_NOW. No delay value on a row that is not
            // cancelled gives TIM_CA, the minutes and an apostrophe, e.g. 12'; anything else gives
            // ST_IN. The delay is read only from Departure and DepartureExtra entries.
            if (displayMode != 3 && minuteDiff <= 90 && minuteDiff >= -90) {
              int delay = -1;
              if (entry instanceof Departure)
              {
                delay = ((Departure) entry).getRealtime(0, true);
              } else if (entry instanceof DepartureExtra) {
                delay = ((DepartureExtra) entry).getRealtime(0, true);
              }

              boolean isCancelled = entry.getStatus() == -2;

              if (minuteDiff < 0) {
                rowContent[0] = MessageStrings.format("ST_VOR", new String[]{"" + Math.abs(minuteDiff)});
              } else if (minuteDiff == 0 && delay != -1) {
                rowContent[0] = MessageStrings.get("TIM_NOW");
              } else if (delay == -1 && !isCancelled) {
                rowContent[0] = MessageStrings.get("TIM_CA") + " " + minuteDiff + "'";
              } else {
                rowContent[0] = MessageStrings.format("ST_IN", new String[]{"" + minuteDiff});
              }
              rowContent[1] = "";
            } else { // else display time for displayed train or the delayed time for it
              // Clock time, plus the delay column when realtime data holds a value of 0 or more;
              // the approximate flag of the time is passed on for formatting.
              rowContent[0] = MessageStrings.formatTime(entry.getTime(0));
              rowContent[1] = "";
              if (entry.hasRealtime()) {
                int delay = entry.getRealtime(0, true);
                if (delay >= 0) {
                  delay = BoardFormat.toMinutes(BoardFormat.delayOf(delay, entry.getTime(0)));
                  rowContent[1] = BoardFormat.formatDelayTime(entry.getTime(0), delay, false, entry.isTimeApproximate(0));
                }
              }
            }
            viewRow.setColumnTexts(rowContent);
          } else {
            row.setVisible(false);
          }
        }
      }

      // Reapplies the current rows at the current selection and invalidates the view.
      if (refreshContent) {
        setItems(getItems(), getSelectedIndex());
        invalidateContentView();
      }
    }
  }

  /**
   * Each visible "con" row gets a sub row with the times of its whole group, starting one entry
   * before the first not-yet-departed one, and its platform column from that entry. Class
   * filtering also hides or shows the "grptit" captions. visibleRow only moves forward, so rows
   * must appear in sortedEntries order, as buildContent creates them.
   */
  private void updateGroupedRows() {
    Connection entry = null;
    Vector accl = new Vector();
    Vector listItemHeaders = new Vector();
    Vector groupingViewRows = new Vector();
    Vector busInfo = new Vector();
    Vector busInfoIsMessage = new Vector();

    int dayChanged = 0;
    int visibleRow = 0;
    int previousGroupKey = 0;

    ConnectionRow gridItem;
    JourneyStop gridView;
    Object[] sortedEntry = null;

    // Date of the first board entry; group times on another date get a "*" marker.
    if (boardData.size() > 0) {
      previousGroupKey = boardData.getConnection(0).getDate();
    }

    if (dayChangedRow == null) {
      dayChangedRow = new JourneyStop(talnolorContext, MessageStrings.get("ST_DAY_CHANGED"));
      dayChangedRow.setLayout(new String[]{" L"});
      dayChangedRow.setTag("no select");
      dayChangedRow.setStyle("TA_LIST_INFO");
    }

    for (int currentRow = 0; currentRow < getItemCount(); currentRow++) {

      JourneyStop testRow = getItem(currentRow);
      if (testRow.getTag() != null && testRow.getTag().equals("con") && testRow instanceof ConnectionRow) {

        entry = (Connection) testRow.getData();

        if (entry == null) {
          return;
        }
        if (getFilterClasses().isEmpty() || getFilterClasses().contains(Integer.valueOf(BoardFormat.getProductClass(talnolorContext, entry, 0)))) {

          gridItem = (ConnectionRow) testRow;
          gridItem.setVisible(true);
          String[] rowContent = gridItem.getColumnTexts();
          // Columns 0, 1, 3 and 5 and the info text are cleared, because the times move into the
          // sub row.
          rowContent[0] = null;
          rowContent[1] = null;
          rowContent[3] = null;
          rowContent[5] = null;
          gridItem.setInfoText((String) null);
          gridItem.setColumnTexts(rowContent);

          // search the connection in sortedEntries
          for (; visibleRow < sortedEntries.size(); visibleRow++) {
            sortedEntry = (Object[]) sortedEntries.elementAt(visibleRow);
            if (entry == sortedEntry[0]) {
              break;
            }
          }
          // Example: group entries at indices 5, 6 and 7, with 5 and 6 departed. findGroupIndex
          // gives 7, the decrement makes it 6, so the list starts with the last departed entry. If
          // 5 has not departed, 5 becomes 4 and the max keeps 5.
          int groupIndex = findGroupIndex(entry, visibleRow);
          // -1 means the connection was not found after visibleRow; the row keeps its cleared
          // columns and gets no new sub row.
          if (groupIndex < 0) {
            continue;
          }
          groupIndex--;
          visibleRow = Math.max(visibleRow, groupIndex);

          int idx = -1;

          if (visibleRow < sortedEntries.size()) {
            accl.clear();
            listItemHeaders.clear();
            groupingViewRows.clear();
            busInfo.clear();
            busInfoIsMessage.clear();

            // Key of the row's own group. The loop below stops at the first entry with another
            // key, leaving visibleRow at the start of the next group.
            Integer lastKey = (Integer) sortedEntry[2]; // current group key
            idx = -1;

            for (; visibleRow < sortedEntries.size(); visibleRow++) {

              sortedEntry = (Object[]) sortedEntries.elementAt(visibleRow);
              Connection item = (Connection) sortedEntry[0];

              int minuteDiff = minutesUntil(item);  

              if (!sortedEntry[2].equals(lastKey)) { // not of same group any more
                break;
              }

              // idx marks the first entry with minuteDiff >= 0. Its platform, realtime first, goes
              // into column 4, and its time gets the "B" header variant.
              if (idx < 0 && minuteDiff >= 0) { // first connection of the group not yet departed
                if (item.hasRealtime() && !item.getRealtimePlatform(0, true).equals("---")) {
                  rowContent[4] = item.getRealtimePlatform(0, true).trim();
                  idx = visibleRow;
                } else if (!item.getDeparturePlatform(0).equals("---")) {
                  rowContent[4] = item.getDeparturePlatform(0);
                  idx = visibleRow;
                } else {
                  idx = visibleRow;
                }
              }

              boolean isFirstGroupItem = idx == visibleRow;

              int delayValue = -1;
              if (item instanceof Departure)
              {
                delayValue = ((Departure) item).getRealtime(0, true);
              } else if (item instanceof DepartureExtra) {
                delayValue = ((DepartureExtra) item).getRealtime(0, true);
              }

              // Entries after the first are separated by a leading space.
              String entrySeparator = accl.isEmpty() ? "" : " ";

              boolean isCancelled = item.getStatus() == -2;

              // Relative texts apply only in displayMode 2 and within 90 minutes either way; past
              // entries are coloured like delays.
              if (displayMode == 2 && minuteDiff <= 90 && minuteDiff >= -90) {
                if (minuteDiff < 0) {
                  accl.addElement(entrySeparator + MessageStrings.format("ST_VOR", new String[]{"" + Math.abs(minuteDiff)}));
                } else if (minuteDiff == 0 && delayValue != -1) {
                  accl.addElement(entrySeparator + MessageStrings.get("TIM_NOW"));
                } else if (delayValue == -1 && !isCancelled) {
                  accl.addElement(entrySeparator + MessageStrings.get("TIM_CA") + " " + minuteDiff + "'");
                } else {
                  accl.addElement(entrySeparator + MessageStrings.format("ST_IN", new String[]{"" + minuteDiff}));
                }
                if (isCancelled) {
                  listItemHeaders.addElement(isFirstGroupItem ? "BS" : " S");
                } else {
                  listItemHeaders.addElement(isFirstGroupItem ? "B " : "  ");
                }
                groupingViewRows.addElement(minuteDiff < 0 ? new Integer(Setup.COLOR_DELAY) : new Integer(Setup.COLOR_TEXT));
              } else { // display detail train time
                item.getDate();
                // An entry whose date differs from the first board entry's date gets "*" after its
                // time and latches dayChanged, which adds the legend row at the end.
                boolean hasNewDay = previousGroupKey != 0 && item.getDate() != previousGroupKey;
                dayChanged = (hasNewDay || dayChanged != 0) ? 1 : 0;
                String dayChangeSymbol = previousGroupKey != 0 && item.getDate() != previousGroupKey ? "*" : "";
                accl.addElement(entrySeparator + MessageStrings.formatTime(item.getTime(0)) + dayChangeSymbol);

                listItemHeaders.addElement(item.getStatus() == -2 ? (isFirstGroupItem ? "BS" : " S") : (isFirstGroupItem ? "B " : "  "));

                groupingViewRows.addElement(new Integer(Setup.COLOR_TEXT));

                // With delay data a second column holds the delay time, coloured by delayColor.
                if (delayValue >= 0) {
                  delayValue = BoardFormat.toMinutes(BoardFormat.delayOf(delayValue, item.getTime(0)));
                  accl.addElement(entrySeparator + BoardFormat.formatDelayTime(item.getTime(0), delayValue, false, false));
                  listItemHeaders.addElement("  ");
                  groupingViewRows.addElement(new Integer(BoardFormat.delayColor(delayValue)));
                }
              }
            }

            // Trailing filler column with header "L ".
            accl.addElement(" ");
            listItemHeaders.addElement("L ");

            String[] listItemTexts = new String[accl.size()];
            accl.copyInto(listItemTexts);
            String[] listItemHeader = new String[listItemHeaders.size()];
            listItemHeaders.copyInto(listItemHeader);

            int[] listItemColors = new int[groupingViewRows.size()];
            for (int j = 0; j < groupingViewRows.size(); j++) {
              listItemColors[j] = ((Integer) groupingViewRows.elementAt(j)).intValue();
            }

            // The new sub row replaces the previous one on every pass.
            gridView = new JourneyStop(talnolorContext, null, listItemTexts, listItemHeader);
            gridView.setColors(listItemColors);
            if (!busInfo.isEmpty()) {
              ImageButtonDef[] iba = new ImageButtonDef[busInfo.size()];
              listItemColors = new int[busInfoIsMessage.size()];
              for (int j = 0; j < busInfo.size(); j++) {
                iba[j] = (ImageButtonDef) busInfo.elementAt(j);
                listItemColors[j] = ((Integer) busInfoIsMessage.elementAt(j)).intValue();
              }
              gridView.setIcons(iba);
              gridView.setColors(listItemColors);
            }
            gridView.setTag("alignundermainarea");
            JourneyStop[] subRows = new JourneyStop[]{gridView};
            gridItem.setSubRows(subRows);
          }

          if (idx == -1) // still nothing found
          {
            rowContent[4] = "";
          }
        } else {
          testRow.setVisible(false);
        }
      } else if (testRow.getTag() != null && testRow.getTag().equals("grptit")) {
        entry = (Connection) testRow.getData();
        if (entry == null) {
          return;
        }

        if (!getFilterClasses().isEmpty() && !getFilterClasses().contains(Integer.valueOf(BoardFormat.getProductClass(talnolorContext, entry, 0)))) {
          testRow.setVisible(false);
        } else {
          testRow.setVisible(true);
        }
      }
    }

    // Appends the next-day legend once; because dayChangedRow is always the same object, the
    // contains check works across calls.
    if (dayChanged != 0) {
      Vector items = new Vector<JourneyStop>(Arrays.asList(getItems()));
      if (!items.contains(dayChangedRow)) {
        items.add(dayChangedRow);
      }
      JourneyStop[] result = new JourneyStop[items.size()];
      items.copyInto(result);
      setItems(result, getSelectedIndex());
    } else {
      setItems(getItems(), getSelectedIndex());
    }
    invalidateContentView();
  }

  @Override
  public void onLocationResult(Location location, int b)
  {
    // Code 1 comes from the station selection started by cmdSelectStation. The chosen place
    // becomes the request start, and the date field's time is applied before requesting; dateField
    // exists only in combined mode.
    if (b == 1)
    {
      boardData.getRequest().setStart(location);
      boardData.getRequest().setTime((TimeOfDay) dateField.getData());
      baseListener = null;
      ConnectionRequest.showConnection(talnolorContext, boardData.getRequest(), parentScreen);
    }
  }

  private boolean hasStationName() {
    Location loc = boardData.getRequest().getStation();
    // A missing station, or an empty or null name, counts as missing.
    return loc != null && loc.getName() != null && loc.getName().length() > 0;
  }

  /**
   * Marks the tab matching the request direction as active. The tabs exist only when the
   * constructor enabled them.
   */
  private void updateDateTabs() {
    boolean isDep = boardData.getRequest().isDeparture();
    departureTab.setStyle(isDep ? "TA_DT_AB_ACT" : "TA_DT_AB");
    arrivalTab.setStyle(isDep ? "TA_DT_AN" : "TA_DT_AN_ACT");
  }

  @Override
  public RequestContext getRequestContext()
  {
    // Forwarded to the loading dialog, so baseListener must be set.
    return baseListener.getRequestContext();
  }

  /**
   * Both tabs are set only when ANAB_SHOW_DEP_ARR_TABS is "1", and dateField only in combined
   * mode; otherwise they stay null.
   */
  private JourneyStop departureTab;
  private JourneyStop arrivalTab;
  private DateTimeField dateField;

  /**
   * Header row array passed to setHeader in the constructor.
   */
  private JourneyStop[] tabRows;

  // groups the board entries afresh on each build
  private void buildSortedEntries()
  {
    // Only grouping needs the order; with groupMode 5 the previous vector is left as it is.
    if (groupMode != 5)
    {
      sortedEntries = new Vector();
      if (boardData != null) {
        int boardSize = boardData.size();
        for (int i = 0; i < boardSize; i++) {
          Connection entry = boardData.getConnection(i);
          int groupIndex = sortedEntries.size();

          int insertIndex = -1;
          // newTime holds the product class. Entries of class 100 are left out of sortedEntries
          // altogether.
          Integer newTime = new Integer(BoardFormat.getProductClass(talnolorContext, entry, 0));
          if (newTime.intValue() != 100) {
            String location;
            // The group name is used for sorting, falling back to the line name when it is empty.
            location = entry.getGroupName();
            if (location == null || location.length() == 0) {
              location = entry.getLineName(0);
            }

            // Insertion sort walking back from the end. It stops at the first entry that sorts
            // before the new one and remembers the earliest position of entries that sort after
            // it. Order is class, then name, then direction, both compared with compareNames.
            // Equal entries never set insertIndex, so entries equal on all three keys keep their
            // board order.
            for (int j = groupIndex - 1; j >= 0; j--)
            {
              Object[] oldEntry = (Object[]) sortedEntries.elementAt(j);
              Connection prevEntry = (Connection) oldEntry[0];
              Integer oldTime = (Integer) oldEntry[1];

              if (oldTime.intValue() < newTime.intValue())
              {
                break;
              } else if (oldTime.intValue() > newTime.intValue())
              {
                insertIndex = j;
                continue;
              }

              String oldLocation = prevEntry.getGroupName();
              if (oldLocation == null || oldLocation.length() == 0) {
                oldLocation = prevEntry.getLineName(0);
              }

              // comparison results are cached by the hash of both names
              int f = (location + "\0" + oldLocation).hashCode();
              // The cached result is reused; on a miss compareNames runs and its result is stored.
              Integer key = groupKeyCache.get(f);
              int gr;
              if (key != null) {
                gr = key;
              } else {
                gr = AppConfig.compareNames(location, oldLocation);
              }
              if (key == null) {
                groupKeyCache.put(f, gr);
              }

              if (gr <= 0)
              {
                if (gr < 0) {
                  insertIndex = j;
                  continue;
                }
                if (gr != 0) {
                  continue;
                }

                // same name: compare the directions
                int directionHash = (entry.getDirection(0) + "\0" + prevEntry.getDirection(0)).hashCode();
                Integer k = groupKeyCache.get(directionHash);
                int ggr;
                if (k != null) {
                  ggr = k;
                } else {
                  ggr = AppConfig.compareNames(entry.getDirection(0), prevEntry.getDirection(0));
                }
                if (k == null) {
                  groupKeyCache.put(directionHash, ggr);
                }
                if (ggr <= 0) {
                  if (ggr < 0) {
                    insertIndex = j;
                  }
                  continue;
                }
              }
              break;
            }
            // The group key is the hashCode of class, name and direction concatenated, so entries
            // with the same three values share a key.
            Object[] sortierung = new Object[]{
              entry, newTime, new Integer((newTime.toString() + location + entry.getDirection(0)).hashCode()), buildDescription(entry)
            };
            // -1 means no earlier entry sorts after the new one, so it is appended.
            if (insertIndex >= 0) {
              sortedEntries.insertElementAt(sortierung, insertIndex);
            } else {
              sortedEntries.addElement(sortierung);
            }
          }
        }
      }
    }
  }

  // index of the first entry of the connection's group that has not yet departed, else the last entry of the group; -1 if not found
  public int findGroupIndex(Connection connection, int startIndex) {
    // A negative start is clamped to 0.
    if (startIndex < 0) {
      startIndex = 0;
    }

    int toIndex = -1;
    for (int j = startIndex; j < sortedEntries.size(); j++) {
      Object[] sortedEntry = (Object[]) sortedEntries.elementAt(j);

      if (sortedEntry[0] == connection) {
        Integer groupTime = (Integer) sortedEntry[2];
        toIndex = j;

        // Example: a group at indices 3, 4 and 5 with minutes until -4, -1 and 6 returns 5. If all
        // three were negative it would also return 5, as the last entry of the group.
        for (int i = j; i < sortedEntries.size(); i++) {
          sortedEntry = (Object[]) sortedEntries.elementAt(i);
          if (!groupTime.equals(sortedEntry[2])) {
            return toIndex;
          }

          Connection row = (Connection) sortedEntry[0];
          int newDeltaDepTime = minutesUntil(row);
          if (newDeltaDepTime >= 0) {
            return i;
          }
          toIndex = i;
        }

        return toIndex;
      }
    }

    return toIndex;
  }

  @Override
  public void onMessage(TalnolorFragment s1) {
    // Messages from other screens re-sync the favorite star and refresh the rows; messages from
    // this screen itself are ignored.
    if (s1 != this) {
      if (favoriteRow != null) {
        if (FavoritesListScreen.isConnectionFavorite(talnolorContext, boardData.getRequest())) {
          favoriteRow.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV"));
        } else {
          favoriteRow.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"));
        }
      }

      updateRows(false);
      super.onMessage(s1);
    }
  }

  public Vector getFilterClasses()
  {
    Vector vector;
    // The companion delegates to the root board, so both boards share one filter vector.
    if (!isRootBoard) {
      vector = parentBoard.getFilterClasses();
    } else {
      if (filterClasses == null) {
        filterClasses = new Vector();
      }
      vector = filterClasses;
    }
    return vector;
  }

  public SortedMap<Integer, String> getProductNames() {
    // On the companion this returns the root board's map.
    return ownsProductNames ? productNames : parentBoard.getProductNames();
  }

  public void resetProductNames()
  {
    // On the companion this resets the root board's map.
    if (ownsProductNames) {
      productNames = new TreeMap<Integer, String>();
    } else {
      parentBoard.resetProductNames();
    }
  }
}
