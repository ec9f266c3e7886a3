/*
 * Collects a start, a target, a date/time and search options from the user, turns them into a
 * SearchRequest and hands it to ConnectionRequest to show connections. The constructor builds the
 * item list and restores the last stations, time and train data from the "ConnectionRequest"
 * PrefStore, which onPauseContent, onLocationResult, setTrain and restoreTrain also write. User
 * actions arrive in onCommand, and locations picked on other pages arrive in onLocationResult;
 * almost every change ends in refreshState, which works out the search mode and rebuilds the menu.
 * createRequest reads the fields plus any selected train or arrival-station context, so the train
 * fields set by setTrain, restoreTrain and clearTrain change what is searched. A java.util.Timer
 * fires at each full minute to keep a locked time current, and it is cancelled on pause and
 * rebuilt on resume.
 */
package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.framework.Screen;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.AlertDialogTask;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.TalnolorScreen;
import de.talnolor.framework.LocationSelectPage;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.RequestState;
import de.talnolor.framework.Setup;
import de.talnolor.framework.TabPage;
import de.talnolor.framework.PlanManager;
import de.talnolor.framework.GpsManager;
import de.talnolor.framework.LocationField;
import de.talnolor.framework.DateTimeField;

import java.util.Date;
import java.util.Timer;
import java.util.Vector;

/**
 * 
 * Screen for input of start/end location and date/time to search for
 * connections.
 * 
 */
public class ConnectionRequestScreen extends TalnolorScreen implements MenuHandler,
		BoardListener, ActionListener, BoardActions, ToggleListener
{
	/** mode indicating that connection request can be sent to server */
	private static int MODE_SEARCH = 1;

	/** mode indicating that only offline plan can be shown */
	private static int MODE_FALLBACK = 2;

	/** mode indicating that information is not complete enough for a search */
	private static int MODE_INCOMPLETE = 3;

	/** layout descriptions */
	private int[] activeLayout;

	/**
	 * Column styles for directionLabel while the date field is set to arrival (wrap, fill, fill);
	 * activeLayout (fill, fill, wrap) is used for departure. Both are filled in the constructor
	 * and picked in refreshState.
	 */
	private int[] inactiveLayout;

	/** currently selected search mode */
	private int searchMode;

	/** timer for standard time updates */
	private Timer timer;

	/** name for trains or null if station is selected */
	private String trainName;

	/** location of station where user gets into the train */
	private Location trainLocation;

	/** if a train is selected the start time for this train */
	private TimeOfDay trainStart;
	
	/**
	 * Request time used by createRequest when arrivalStations is set and no train number is;
	 * restoreTrain fills it from the "trainprearrival" preference.
	 */
	private TimeOfDay prearrivalTime;

	/** time of day to be stored temporarily when departure is deactivated */
	private TimeOfDay savedTime = null;

	/** menu entry for canceling this screen */
	private MenuEntry cmdReturn = new MenuEntry(MessageStrings.get("CMD_CR_BACKCON"), MenuEntry.TYPE_SCREEN, 5);

	/** menu entry for updating the current data */
	private MenuEntry cmdUpdate = new MenuEntry(MessageStrings.get("CMD_CR_UPDATE"), MenuEntry.TYPE_SCREEN, 6);

	/** menu entry for searching all trains of the last selected train */
	private MenuEntry cmdLastTrain = new MenuEntry(MessageStrings.get("LAST_TRAIN"), MenuEntry.TYPE_SCREEN, 12);

	/** menu entry for products */
	private MenuEntry cmdProduct = new MenuEntry(MessageStrings.get("CR_PROD"), MenuEntry.TYPE_SCREEN, 8);

	/** menu entry for reseting all products */
	private MenuEntry cmdResetProducts = new MenuEntry(MessageStrings.get("AN_AB_RESET_PRODUCTS"), MenuEntry.TYPE_SCREEN, 9);

	/** menu entry for clearing the selected train start */
	private MenuEntry cmdClearStart = new MenuEntry("", MenuEntry.TYPE_SCREEN, 11);

	/** menu entry for selecting home location */
	private MenuEntry cmdHome = new MenuEntry(MessageStrings.get("REQ_HOME"), MenuEntry.TYPE_SCREEN, 3);

	/** menu entry for selecting current location */
	private MenuEntry cmdCurrentLocation = new MenuEntry(MessageStrings.get("REQ_HOME"), MenuEntry.TYPE_SCREEN, 3);

	/** menu entry for an offline search */
	private MenuEntry cmdOffline = new MenuEntry(MessageStrings.get("CR_SEARCH_OFFLINE"), MenuEntry.TYPE_SCREEN, 3);

	/** menu entry for reseting all stations */
	private MenuEntry cmdReset = new MenuEntry(MessageStrings.get("CMD_RESET"), MenuEntry.TYPE_SCREEN, 6);

	/** menu entry for showing the arrival stations selection */
	private MenuEntry cmdStations = new MenuEntry(MessageStrings.get("CMD_START_STATIONS"), MenuEntry.TYPE_SCREEN, 40);

	/** menu entry to show the more options */
	private MenuEntry cmdOptions = new MenuEntry(MessageStrings.get("CMD_START_STATIONS"), MenuEntry.TYPE_SCREEN, 40);

	/** menu entry to select now as date */
	private MenuEntry cmdNow = new MenuEntry(MessageStrings.get("CMD_START_STATIONS"), MenuEntry.TYPE_SCREEN, 40);
	
	
	/** number of selected train or -1 */
	int trainNumber = -1;

	/** cycle of selected train or -1 */
	int trainCycle = -1;

	/**
	 * Station id saved with the selected train, -1 when no train is selected; clearTrain resets it
	 * and setTrain persists it under "trainuic".
	 */
	int trainUic = -1;

	/** possible arrival stations */
	private Location arrivalStations[] = null;

	/**
	 * selection id used for the next automatically received location, 1 sets
	 * the start, 2 sets the target
	 */
	private int directionState = 1;

	/** true when the start has been set externally and the target is next */
	private boolean pendingRestore = false;

	/** button to start the search */
	private JourneyStop searchButton;

	/** entry to indicate that current time shall be used */
	private JourneyStop nowButton;

	/**
	 * Selecting this item opens the app's main stack in onCommand.
	 */
	private JourneyStop othersButton;

	/**
	 * Selecting this item shows a FavoritesListScreen under the "favorites" name.
	 */
	private JourneyStop favoritesButton;

	/**
	 * Selecting this item behaves like cmdHome and calls selectHome.
	 */
	private JourneyStop homeButton;

	/**
	 * Selecting this item swaps start and target, the same branch as cmdReturn.
	 */
	private JourneyStop returnButton;

	/**
	 * Selecting this item flips the date field between departure and arrival; refreshState sets
	 * its column styles to match.
	 */
	private JourneyStop directionLabel;
	
	/**
	 * Selecting this item opens the "location" stack.
	 */
	private JourneyStop localButton;

	/**
	 * Check box whose value is read as a String array with element 1 equal to "1" when checked.
	 * While checked, the date field is locked and kept near the current time; setTrain and
	 * restoreTrain check it and clearTrain unchecks it.
	 */
	private CheckBoxArea sotToggle;
	
	/**
	 * Same value layout as sotToggle; when checked, createRequest sets the unsharp flag on the
	 * request.
	 */
	private CheckBoxArea unsharpToggle;

	/**
	 * Selecting this item opens the "departure" stack.
	 */
	private JourneyStop anabButton;

	/**
	 * Selecting this item shows a NewsFeedScreen.
	 */
	private JourneyStop newsButton;

	/** tracker for GPS positioning */
	private GpsManager gpsTracker;

	/**
	 * Start input; its value string is resolved through LocationResolver wherever a Location is
	 * needed. Its right icon issues cmdCurrentLocation.
	 */
	private LocationField startField;

	/**
	 * Read-only row that shows the selected train's name; refreshState makes it editable while
	 * trainName is set, and its delete icon issues cmdClearStart.
	 */
	private JourneyStop trainStartField;

	/**
	 * Destination input; its right icon issues cmdReturn, which swaps start and target.
	 */
	private LocationField targetField;

	/** end (arrival) time of selected train */
	private TimeOfDay trainEnd;

	/** store the last selected train for later selection */
	private String lastTrainName;

	/**
	 * Holds the request time as a TimeOfDay plus the departure/arrival flag read by createRequest.
	 */
	private DateTimeField dateField;

	/**
	 * Created only when the main context reports a separate options view; refreshState touches it
	 * only under the same check and shows the current option summary in it.
	 */
	private JourneyStop optionsButton;
	
	/**
	 * Owns the option items; the constructor lets it add them to the item list, createRequest
	 * reads them, setRequest applies them, and commands and location results this class does not
	 * handle are forwarded to it.
	 */
	private ConnectionOptionsScreen connectionOptions;

	/**
	 * Page header holding the screen title.
	 */
	private JourneyStop titleView;

	/**
	 * Creates the screen
	 */
	public ConnectionRequestScreen(TalnolorContext context)
	{
		super(context);
		// Departure layout lets the first two columns fill and the last wrap; the arrival layout
		// below reverses which end wraps.
		activeLayout = new int[3];
		activeLayout[0] = Setup.FILL;
		activeLayout[1] = Setup.FILL;
		activeLayout[2] = Setup.WRAP;

		inactiveLayout = new int[3];
		inactiveLayout[0] = Setup.WRAP;
		inactiveLayout[1] = Setup.FILL;
		inactiveLayout[2] = Setup.FILL;

		// Icons are attached before the entries are added so the menu shows them from the start.
		AppConfig.setIcon(cmdHome, new ImageButtonDef(talnolorContext, "haf_options", "HOME"));
		AppConfig.setIcon(cmdReturn, new ImageButtonDef(talnolorContext, "haf_options", "RETURN"));
		AppConfig.setIcon(cmdUpdate, new ImageButtonDef(talnolorContext, "haf_options", "REFRESH"));
		AppConfig.setIcon(cmdOffline, new ImageButtonDef(talnolorContext, "haf_options", "OFFLINE"));
		AppConfig.setIcon(cmdReset, new ImageButtonDef(talnolorContext, "haf_options", "DELETE"));

		// Initial menu; refreshState later adds or removes cmdReturn, cmdLastTrain, cmdOffline and
		// cmdUpdate depending on input.
		addMenuItem(selectCommand);
		addMenuItem(settingsCommand);
		if (talnolorContext.getMainContext().bringMeHomeAvailable())
		{
			addMenuItem(cmdHome);

		}
		addMenuItem(cmdReturn);
		addMenuItem(cmdReset);

		// Menu selections from this screen are routed to onCommand.
		setMenuHandler((MenuHandler) this);

		// Favorites and recent tabs appear only when the config value is exactly "1"; the content
		// layout is switched to the tabbed variant in the same branch.
		if ("1".equals(talnolorContext.getMainContext().getValue("REQUEST_WITH_FAVORITES")))
		{
			FavoritesListScreen favorites = new FavoritesListScreen(talnolorContext, 3, 0, this);

			FavoritesListScreen recent = new FavoritesListScreen(talnolorContext, 1, 0, this);

			setSubFragment(new TabPage(talnolorContext, new TalnolorFragment[] { favorites, recent }, new String[] {
					MessageStrings.get("LOC_TITLE"), MessageStrings.get("OV_SHORT") }));

			setContentLayoutId(de.talnolor.android.tim.R.layout.haf_mainview_scrollview_content_tab_content);
		}

		searchButton = new JourneyStop(talnolorContext, MessageStrings.get("CR_SEARCH"));

		nowButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "JETZT"),
				MessageStrings.get("TIM_NOW"));

		othersButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "OTHERS"),
				MessageStrings.get("REQ_TITLE"));
		favoritesButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_menu", "FAV"),
				MessageStrings.get("FAVORITEN"));

		homeButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "OTHERS"),
				MessageStrings.get("REQ_HOME"));
		returnButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "OTHERS"),
				MessageStrings.get("CMD_CR_BACKCON"));

		// Three columns: departure text, a separator and arrival text, each with its own style.
		directionLabel = new JourneyStop(talnolorContext, new ImageButtonDef[] { new ImageButtonDef(talnolorContext,
				"haf_buttons", "UNKNOWN") }, new String[] { MessageStrings.get("DEPARTURE"), " | ",
				MessageStrings.get("ARRIVAL") }, new String[] { "BR", "  ", "BL" });

		localButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_menu", "REQ_LOCAL"),
				MessageStrings.get("REQ_LOCAL"));

		// Both check boxes start with value "0", i.e. unchecked, and are only added to the screen
		// when their config key exists (see below), though createRequest reads them in every case.
		sotToggle = new CheckBoxArea(talnolorContext, MessageStrings.get("SOTREQUEST"), "sot", "0");
		unsharpToggle = new CheckBoxArea(talnolorContext, MessageStrings.get("UNSHARP_SEARCH"), "unsharp", "0");

		anabButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_menu", "ANAB"),
				MessageStrings.get("ANAB_TITLE"));

		newsButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_menu", "NEWS"),
				MessageStrings.get("NEWS_FEED_HM"));

		// Shared GPS tracker, started whenever a location of type 98 is set and stopped on pause.
		gpsTracker = GpsManager.getInstance(talnolorContext);

		// Preference store shared by every method of this class that persists stations or train
		// data.
		PrefStore prefs = PrefStore.open(talnolorContext, "ConnectionRequest");

		// The location fields take a break count of 3 instead of 6 when Screen.tablet is set.
		int breakCount = 6;
		// Example: on a tablet both location fields get a break count of 3, otherwise 6.
		if (Screen.tablet) breakCount = 3;

		startField = new LocationField(talnolorContext, null, "abItem", "", breakCount, 0, this);
		startField.setLabel(MessageStrings.get("CR_START"));
		startField.setRightIcon(new ImageButtonDef(talnolorContext, "haf_currpos"));
		startField.setCommand(cmdCurrentLocation);
		startField.setInputType("3");
		startField.setStyle("TA_DEP");

		// With offline stations only, both location fields are limited to location type 1.
		if (talnolorContext.getMainContext().useOfflineStationsOnly()) startField.setLocationTypes(new int[] { 1 });
		startField.setEditable(true);
		startField.setInputMode(1);

		trainStartField = new JourneyStop(talnolorContext, null, new String[] { MessageStrings.get("CR_START") }, null);
		trainStartField.setStyle("TA_DEP");
		trainStartField.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "DELETE"));
		trainStartField.setEditable(false);
		trainStartField.setCommand(cmdClearStart);

		targetField = new LocationField(talnolorContext, null, "anItem", "", breakCount, 0, this);
		targetField.setLabel(MessageStrings.get("CR_ZIEL"));
		targetField.setRightIcon(new ImageButtonDef(talnolorContext, "haf_oppdir"));
		targetField.setCommand(cmdReturn);
		targetField.setInputType("4");
		targetField.setStyle("TA_ARR");

		if (talnolorContext.getMainContext().useOfflineStationsOnly()) targetField.setLocationTypes(new int[] { 1 });

		targetField.setInputMode(2);

		// initialize start and end fields with saved or new values + direction
		// symbol
		String newStart = prefs.get("beginn");
		// Restores the last start only if it still resolves; a restored type 98 location also
		// starts GPS tracking. Example: a saved "beginn" that no longer resolves is skipped and
		// the field stays empty.
		if (newStart != null && LocationResolver.resolve(talnolorContext, newStart) != null)
		{
			if (LocationResolver.resolve(talnolorContext, newStart).getLocType() == 98)
			{
				gpsTracker.start(90000L, 60 * 1000l);
			}
			startField.setLocation(LocationResolver.resolve(talnolorContext, newStart));
		}
		String newEnd = prefs.get("ende");
		if (newEnd != null && LocationResolver.resolve(talnolorContext, newEnd) != null)
		{
			if (LocationResolver.resolve(talnolorContext, newEnd).getLocType() == 98)
			{
				gpsTracker.start(90000L, 60 * 1000l);
			}
			targetField.setLocation(LocationResolver.resolve(talnolorContext, newEnd));
		}
		// If the field holds a value that does not resolve, the saved entry is dropped and the
		// text cleared so the stale value is not restored again.
		if (((String) startField.getValue()) != null && LocationResolver.resolve(talnolorContext, (String) startField.getValue()) == null)
		{
			prefs.remove("beginn");
			startField.setDisplayText("");
		}
		if (((String) targetField.getValue()) != null && LocationResolver.resolve(talnolorContext, (String) targetField.getValue()) == null)
		{
			prefs.remove("ende");
			targetField.setDisplayText("");
		}
		// Both location fields get the same prefix built from the longer of the two labels, so
		// their columns line up.
		String direction = BoardFormat.longestText(new String[] { MessageStrings.get("CR_START"), MessageStrings.get("CR_ZIEL") });
		startField.setStyles(new String[] { "BL" + direction + "  ", "  " });
		trainStartField.setStyles(new String[] { "  " });
		targetField.setStyles(new String[] { "BL" + direction + "  ", "  " });

		// The order of additions to this vector is the order of items on the screen.
		Vector elements = new Vector();
		elements.addElement(startField);
		elements.addElement(trainStartField);
		elements.addElement(targetField);

		// Defaults to now; a saved "time" preference holds the long written by onPauseContent and
		// is parsed back with Long.parseLong, which throws on malformed text.
		TimeOfDay formInitialDate = new TimeOfDay();
		String initialTime = prefs.get("time");
		if (initialTime != null)
		{
			long timeGroup = Long.parseLong(initialTime);
			formInitialDate = new TimeOfDay();
			formInitialDate.setValue(timeGroup);
		}

		// train end needed for "last train" operation
		String savedTrainEnd = prefs.get("trainend");
		if (savedTrainEnd != null)
		{
			long timeGroup = Long.parseLong(savedTrainEnd);
			trainEnd = new TimeOfDay();
			trainEnd.setValue(timeGroup);
		}
		else
		{
			trainEnd = new TimeOfDay();
			trainEnd.setValue(0L);
		}

		// A null name means refreshState never offers the last-train entry.
		lastTrainName = prefs.get("trainname");

		dateField = new DateTimeField(talnolorContext, MessageStrings.get("CAL_TIMEDATE") + "   ", "inputDate", "", true,
				"", "", this);

		dateField.setValue(formInitialDate);
		dateField.setStyles(new String[] { "BL", "  " });
		dateField.setStyle("TA_DATE_TIME");

		// inline buttons beside the date
		JourneyStop inlineAction = new JourneyStop(talnolorContext, MessageStrings.get("TIM_NOW"));
		inlineAction.setStyle("TA_NOW");
		
		if(talnolorContext.getMainContext().separateOptionsView()){
			JourneyStop optionsAction = new JourneyStop(talnolorContext, MessageStrings.get("CMD_OPTION"));
			optionsAction.setStyle("TA_OPTION");
			dateField.setButtons(new JourneyStop[] { inlineAction, optionsAction }, new MenuEntry[] { cmdNow, cmdOptions },
					false, this);
		}
		else
		{
			dateField.setButtons(new JourneyStop[] { inlineAction }, new MenuEntry[] { cmdNow }, false, this);
		}

		elements.addElement(dateField);
		
		// The options summary row exists only in the separate-options mode; its delete icon resets
		// products.
		if(talnolorContext.getMainContext().separateOptionsView()){
			optionsButton = new JourneyStop(talnolorContext, "");
			optionsButton.setStyle("TA_OPTION");
			optionsButton.setStyles(new String[] { "  " });
			optionsButton.setTextSize(7);
			optionsButton.setEditable(false);
			optionsButton.setCommand(cmdResetProducts);
			elements.addElement(optionsButton);
		}

		directionLabel.setStyle("TA_DATE_TIME_ANAB");

		// Depending on the mode the options object adds its own items or its command items to the
		// list being built.
		connectionOptions = new ConnectionOptionsScreen(talnolorContext, this);

		if (talnolorContext.getMainContext().separateOptionsView())
		{
			connectionOptions.initOptions(elements, (TalnolorFragment) this);
		}
		else
		{
			connectionOptions.initCommandOptions(elements, this);
		}

		// Each toggle is shown only when the main context has its URL key.
		if (talnolorContext.getMainContext().hasKey("URL_TALNOLOR_KEY_SOT"))
		{
			sotToggle.setStyle("TA_BUTTON_TYPE2");
			elements.addElement(sotToggle);
		}
		if (talnolorContext.getMainContext().hasKey("URL_TALNOLOR_KEY_UNSHARP"))
		{
			unsharpToggle.setStyle("TA_LIST_INFO");
			elements.addElement(unsharpToggle);
		}

		// Separator rows are tagged "no select".
		JourneyStop space = new JourneyStop(talnolorContext, "");
		space.setTag("no select");
		space.setStyle("TA_SEPARATOR");
		elements.addElement(space);

		searchButton.setStyle("TA_SHOW");
		searchButton.setTextSize(15);
		elements.addElement(searchButton);

		JourneyStop bottomSpace = new JourneyStop(talnolorContext, "");
		bottomSpace.setTag("no select");
		bottomSpace.setStyle("TA_SEPARATOR");
		elements.addElement(bottomSpace);

		// Vector contents are copied into the array that setItems takes.
		JourneyStop fields[] = new JourneyStop[elements.size()];
		elements.copyInto(fields);

		setItems(fields);

		// The start field gets focus first.
		setFocusedItem(startField);
		searchButton.setStyle("TA_SHOW");

		titleView = new JourneyStop(talnolorContext, TalnolorApp.currentInstance, MessageStrings.get("CR_TITEL"));
		setHeader(titleView);
	}

	// //////////////////////////////////////////////////////////////////////
	// Screen event handling
	// //////////////////////////////////////////////////////////////////////

	/**
	 * pause
	 */
	@Override
	public void onPauseContent()
	{
		// Pausing stops the per-minute timer, persists stations and time, and stops GPS.
		super.onPauseContent();

		// stop timer
		if (timer != null) timer.cancel();

		// store all
		PrefStore prefs = PrefStore.open(talnolorContext, "ConnectionRequest");

		// Only resolvable stations are saved, so free text typed into a field does not replace the
		// last good value.
		if (LocationResolver.resolve(talnolorContext, (String) startField.getValue()) != null)
		{
			prefs.put("beginn", (String) startField.getValue());
		}
		if (LocationResolver.resolve(talnolorContext, (String) targetField.getValue()) != null)
		{
			prefs.put("ende", (String) targetField.getValue());
		}

		// While the toggle is checked the date field is locked to the current time, so savedTime
		// (the time held before locking) is stored instead. Example: user picked 18:00, checked
		// the toggle, field shows now; 18:00 is saved.
		if (((String[]) (String[]) sotToggle.getValue())[1].equals("1"))
			prefs.put("time", String.valueOf(savedTime.getValue()));
		else
			prefs.put("time", String.valueOf(((TimeOfDay) dateField.getValue()).getValue()));

		// no gps needed anymore, except alert dialog operates
		if (AppConfig.shownDialog == null || !AppConfig.shownDialog.isShowing()) gpsTracker.stop();
	}

	/**
	 * updates menu entries, search mode and fields to the current input
	 */
	public void refreshState()
	{
		// The request is built first because the mode checks below need its SOT data and offline
		// coverage.
		SearchRequest req = createRequest();

		// Inline buttons on the search button are cleared and only restored in MODE_SEARCH.
		searchButton.setButtons(null, null, false, this);

		// last train
		removeMenuItem(cmdLastTrain);
		// With a train selected the start comes from the train, so the start field, the swap entry
		// and the toggle are locked and the train row shows the name.
		if (trainName != null)
		{
			// selection of last train present => get destination
			startField.setEditable(false);
			trainStartField.setEditable(true);
			trainStartField.setValues(new String[] { trainName });
			removeMenuItem(cmdReturn);
			sotToggle.setEditable(false);
		}
		else
		{
			startField.setEditable(true);
			trainStartField.setEditable(false);

			addMenuItem(cmdReturn);

			// Offered while now is less than 120 minutes past the train end. Example: trainEnd
			// total 870 minutes; at 960 the entry appears (960 < 990), at 991 it does not.
			if ((new TimeOfDay().getTotalMinutes() < trainEnd.getTotalMinutes() + 120) && lastTrainName != null)
			{
				// last course not over more than 2 hours => offer last
				// course with arrival time
				cmdLastTrain = new MenuEntry(MessageStrings.get("LAST_TRAIN") + " " + lastTrainName, MenuEntry.TYPE_SCREEN, 12);
				AppConfig.setIcon(cmdLastTrain, new ImageButtonDef(talnolorContext, "haf_options", "LASTTRAIN"));
				addMenuItem(cmdLastTrain);
			}
			sotToggle.setEditable(true);
		}

		// update states
		if ((((String) targetField.getValue()) != null && ((String) targetField.getValue()).length() != 0
				&& ((String) startField.getValue()) != null && ((String) startField.getValue()).length() != 0)
				|| (trainName != null && ((String) targetField.getValue()) != null
						&& ((String) targetField.getValue()).length() != 0))
		{
			// A real search needs online mode allowed, a request, either no departure-toggle
			// restriction or SOT data, and either loadable data or an offline plan;
			// otherwise only the fallback mode is possible.
			if (!"1".equals(talnolorContext.getMainContext().getValue("OFFLINE_ONLY"))
					&& req != null && (req.isSot() == false || req.getSotData() != null)
					&& (DataLoader.hasChannelData(talnolorContext, req, null) || PlanManager.canUseOfflinePlan(talnolorContext, req)))
			{
				// In search mode the search button gets a right-hand part whose command is
				// cmdOffline.
				searchMode = MODE_SEARCH;
				JourneyStop rightSide = new JourneyStop(talnolorContext, "");
				rightSide.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "CARD"));
				rightSide.setStyle("TA_SHOW_RIGHT");
				searchButton.setButtons(new JourneyStop[] { rightSide }, new MenuEntry[] { cmdOffline }, false, this);
				searchButton.setStyle("TA_SHOW_LEFT");

				// The offline entry is added to the menu only when the platform supports offline
				// searches.
				if (Capabilities.supportsOffline(talnolorContext))
				{
					addMenuItem(cmdOffline);
				}

				// The update entry is offered only when no offline plan covers the request and the
				// app is not in offline mode.
				if (!PlanManager.canUseOfflinePlan(talnolorContext, req) && !Capabilities.isOfflineMode(talnolorContext))
				{
					addMenuItem(cmdUpdate);
				} else
					removeMenuItem(cmdUpdate);
			}
			else
			{
				// no request possible, disable button
				searchMode = MODE_FALLBACK;
				searchButton.setStyle("TA_SHOW");
				removeMenuItem(cmdOffline);
				removeMenuItem(cmdUpdate);
			}
		}
		else
		{
			// start or end empty and no restricted train present, update not
			// possible
			searchMode = MODE_INCOMPLETE;
			removeMenuItem(cmdOffline);
			removeMenuItem(cmdUpdate);
		}

		// items needed by connection options are called here
		if (((String[]) (String[]) sotToggle.getValue())[1].equals("1"))
		{
			dateField.setEditable(false);

			TimeOfDay savedTime = (TimeOfDay) dateField.getValue();
			TimeOfDay currentTime = new TimeOfDay();
			if ((savedTime.getTotalMinutes() < currentTime.getTotalMinutes()) || (savedTime.getTotalMinutes() > (currentTime.getTotalMinutes() + 720)))
			{
				dateField.setValue(currentTime);
			}
		}
		else
		{
			dateField.setEditable(true);
		}
		// Column styles follow the direction so the label reflects departure or arrival.
		if (dateField.isDeparture())
		{
			directionLabel.setColumnStyles(activeLayout);
			directionLabel.setColumnStyles(activeLayout);
		}
		else
		{
			directionLabel.setColumnStyles(inactiveLayout);
			directionLabel.setColumnStyles(inactiveLayout);
		}

		// Lets the options object refresh its own rows.
		connectionOptions.updateVerbFields();
		
		// An empty description means no option is set, so the row becomes non-editable and loses
		// its reset icon and command.
		if(talnolorContext.getMainContext().separateOptionsView()){
			String options = req.getDescription(talnolorContext);
			
			boolean active = options.length() > 0;
			optionsButton.setInfoText(options);
			optionsButton.setEditable(active);
			optionsButton.setRightIcon(active ? new ImageButtonDef(talnolorContext, "haf_buttons", "DELETE") : null);
			optionsButton.setCommand(active ? cmdResetProducts : null);
		}

		// display the current screen as the screen has been refreshed
		invalidateContentView();
	}

	/**
	 * handle command selections
	 */
	@Override
	public void onCommand(MenuEntry selection, TalnolorFragment source)
	{
		// The selected item is read once up front because many branches below depend on it.
		JourneyStop selectedItem = getSelectedItem();
		// On a tablet a location field may still be in edit mode; its text is committed before
		// handling a command aimed at another item so the value read below matches what was typed.
		if (Screen.tablet)
		{
			if (startField.isEditing() && selectedItem != startField)
			{
				startField.commitInput();
			}
			else if (targetField.isEditing() && selectedItem != targetField)
			{
				targetField.commitInput();
			}
		}

		if (selection == settingsCommand)
		{
			// settings
			talnolorContext.getTalnolorApp().openStack("settings");
		}
		else if (selection == refreshCommand || selection == okCommand || selection == DateTimeField.EMPTY_ENTRY)
		{
			refreshState();
		}
		else if (selection == exitCommand)
		{
			// exit
			AlertDialogTask task = new AlertDialogTask(talnolorContext, this, MessageStrings.get("ASK_QUIT"),
					1, MessageStrings.get("CMD_YES"), MessageStrings.get("CMD_NO"));
			talnolorContext.getTalnolorApp().showDialog(task);
		}
		else if (selection == nowCommand)
		{
			// The current time is set unless the date field itself is selected.
			if (selection == nowCommand && selectedItem != dateField)
			{
				setCurrentTime();
			}
			refreshState();
		}
		else if (selection == cmdReturn || (selection == selectCommand && selectedItem == returnButton))
		{// exchange to and from
			String newTarget = (String) startField.getValue();

			if (LocationResolver.resolve(talnolorContext, (String) targetField.getValue()) != null)
			{
				startField.setLocation(LocationResolver.resolve(talnolorContext, (String) targetField.getValue()));
			}
			else if(((String)targetField.getValue()).equals(MessageStrings.get("LOC_CURRENT")))
			{
				Location gpsloc = new Location();
				gpsloc.setLocType(98);
				startField.setLocation(gpsloc);
			}else
			{
				startField.setLocation(null);
				startField.setDisplayText((String) targetField.getValue());
			}

			if (LocationResolver.resolve(talnolorContext, newTarget) != null)
			{
				targetField.setLocation(LocationResolver.resolve(talnolorContext, newTarget));
			}
			else if(newTarget.equals(MessageStrings.get("LOC_CURRENT")))
			{
				Location gpsloc = new Location();
				gpsloc.setLocType(98);
				targetField.setLocation(gpsloc);
			}else
			{
				targetField.setLocation(null);
				targetField.setDisplayText(newTarget);
			}

			refreshState();
			
			// On a tablet the screen is shown again if another page is visible.
			if (Screen.tablet)
			{

				Object board = talnolorContext.getTalnolorApp().getVisiblePage(true);
				if (board != this)
				{
					talnolorContext.getTalnolorApp().showScreen(this, this, 9);
				}
			}

		}
		else if (selection == selectCommand && selectedItem == sotToggle)
		{
			// When the toggle reads checked, the current date value is kept in savedTime and the
			// field locked to now; when unchecked, savedTime is put back, the field unlocked and
			// any train cleared.
			if (((String[]) (String[]) sotToggle.getValue())[1].equals("1"))
			{
				savedTime = (TimeOfDay) dateField.getValue();
				dateField.setValue(new TimeOfDay());
				dateField.setEditable(false);
			}
			else
			{
				dateField.setValue(savedTime);
				dateField.setEditable(true);
				clearTrain();
			}
			refreshState();
		}
		else if (selection == cmdClearStart)
		{
			clearTrain();
			refreshState();
		}
		else if (selection == cmdLastTrain)
		{
			restoreTrain();
			refreshState();
		}
		else if (selection == selectCommand && selectedItem == searchButton)
		{
			// Incomplete input opens an info dialog instead of a search; otherwise state 1 is
			// recorded, plus 3 for a SOT request, before sending.
			if (searchMode == MODE_INCOMPLETE)
			{
				// can't send request due to incomplete input
				ConnectionTask ct = new ConnectionTask(talnolorContext, MessageStrings.get("CR_TITEL"), MessageStrings.get("CR_UNVOLLST"), this, 0);
				talnolorContext.getTalnolorApp().showDialog(ct);
			}
			else
			{
				// send request to server and retrieve data
				RequestState.record(talnolorContext, 1);

				SearchRequest sr = createRequest();

				if(sr.isSot())
				{
					RequestState.record(talnolorContext, 3);
				}
				sendRequest(sr);
			}
		}
		else if (selection == cmdOffline) // button offline
		{
			// Same request as the search button with the offline flag set; no request state is
			// recorded on this path.
			SearchRequest sr = createRequest();
			sr.setOffline(true);
			sendRequest(sr);
		}
		else if (selection == cmdHome || (selection == selectCommand && selectedItem == homeButton))
		{
			selectHome();
		}
		else if (selection == cmdCurrentLocation)
		{
			// set current time and get current position
			setCurrentTime();

			Location gpsloc = new Location();
			gpsloc.setLocType(98);

			if (!talnolorContext.getMainContext().useOfflineStationsOnly())
			{
				onLocationResult(gpsloc, 1);
			}
			else
			{

				Location gpstarget = AppConfig.resolveLocation(talnolorContext, gpsloc, this, this, 0);
				if (gpstarget != null)
				{
					onLocationResult(gpstarget, 0);
				}
			}
		}
		else if (selection == cmdResetProducts)
		{
			// Only options are reset: an empty request, optionally carrying the VERB_DEF_RESET
			// products, is applied to the options object while stations stay as they are.
			SearchRequest emptyRequest = new SearchRequest(new Location(), new Location(), new TimeOfDay());
			if(talnolorContext.getMainContext().hasKey("VERB_DEF_RESET")){
				emptyRequest.setProducts(talnolorContext.getMainContext().getValue("VERB_DEF_RESET"));
			}
			connectionOptions.applyOptions(emptyRequest);
			refreshState();	
		}
		else if (selection == cmdReset)
		{
			// reset stations
			SearchRequest emptyRequest = new SearchRequest(new Location(), new Location(), new TimeOfDay());
			// setRequest copies the whole empty request into the screen, so besides clearing both
			// stations the toggles, direction, options and time are also taken from it.
			emptyRequest.setStart((Location) null);
			emptyRequest.setDestination((Location) null);
			setRequest(emptyRequest);

			if (Screen.tablet)
			{
				showLocationsOnMap(false);
				talnolorContext.getTalnolorApp().showScreen(this, this, 9);
			}
		}
		else if ((selection == selectCommand && selectedItem == optionsButton) || selection == cmdOptions)
		{
			// Phones open the options as a screen; tablets post it as a titled page.
			if (!Screen.tablet)
				talnolorContext.getTalnolorApp().showScreen(connectionOptions, this, 7);
			else
			{
				connectionOptions.setTitle(MessageStrings.get("CMD_OPTION"));
				talnolorContext.getTalnolorApp().postPage(connectionOptions);
			}
		}
		else if (selection == selectCommand && selectedItem == newsButton)
		{
			talnolorContext.getTalnolorApp().showScreen(new NewsFeedScreen(talnolorContext, this), this, 7);

		}
		else if ((selection == selectCommand && selectedItem == nowButton) || selection == cmdNow)
		{
			// savedTime is reset too, so unchecking the toggle later restores now rather than an
			// older time.
			savedTime = new TimeOfDay(); // reset temporary stored time
			dateField.setValue(new TimeOfDay());
		}
		else if (selection == selectCommand && selectedItem == othersButton)
		{
			talnolorContext.getTalnolorApp().openStack(talnolorContext.getTalnolorApp().getMainStackName());
		}
		else if (selection == selectCommand && selectedItem == favoritesButton)
		{
			FavoritesListScreen fls = new FavoritesListScreen(talnolorContext, 1, 2, null);
			talnolorContext.getTalnolorApp().showScreen(fls, null, "favorites", 12);

		}
		else if (selection == selectCommand && selectedItem == localButton)
		{
			Location loc = new Location();
			loc.setLocType(98);
			talnolorContext.getTalnolorApp().openStack("location");

		}
		else if (selection == cmdUpdate)
		{
			// Buffered data for the current stations is dropped first, then the request is sent
			// with state 1, so the sync fetches it anew and the search uses that buffered data.
			Location startStation = LocationResolver.resolve(talnolorContext, (String) startField.getValue());
			Location endStation = LocationResolver.resolve(talnolorContext, (String) targetField.getValue());
			DataLoader.removeEntries(talnolorContext, startStation, endStation, new TimeOfDay());

			// get buffered data
			SearchRequest req = createRequest();
			// Reached directly or from onToggle when dialog 0 is answered yes.
			req.setSyncState(1);

			RequestState.record(talnolorContext, 1);

			sendRequest(req);
		}
		else if (selection == selectCommand && selectedItem == directionLabel)
		{
			// Flips the direction flag and refreshes so the label styles follow.
			boolean newValue = dateField.isDeparture() ? false : true;
			dateField.setDeparture(newValue);
			refreshState();
		}
		else if (selection == selectCommand && selectedItem == anabButton)
		{
			talnolorContext.getTalnolorApp().openStack("departure");
		}
		else if (selection == cmdStations)
		{
			// Lists the arrival stations from restoreTrain, one per line, with a NavigateAction
			// attached.
			ConnectionTask ct = new ConnectionTask(talnolorContext, MessageStrings.get("CR_START"),
					getArrivalStationsText(), new NavigateAction(talnolorContext, this, this, 9), 0);
			talnolorContext.getTalnolorApp().showDialog(ct);

		}
		else
		{
			// Any selection not matched above belongs to the option items.
			connectionOptions.onCommand(selection, source);
		}
	}

	/**
	 * returns the search request as entered by the user for further use
	 * 
	 * @return the search request as entered by the user
	 */
	public SearchRequest createRequest()
	{

		// retrieve start and target
		Location start = LocationResolver.resolve(talnolorContext, (String) startField.getValue());
		Location target = LocationResolver.resolve(talnolorContext, (String) targetField.getValue());
		// A selected train takes precedence over arrival stations, and both over the start field.
		if (trainNumber != -1)
			start = trainLocation;
		else if (arrivalStations != null)
			start = arrivalStations[0];

		// handle special gps request
		if (start == null)
		{
			// An unresolved start becomes a type 98 location when the text is the LOC_CURRENT
			// label, otherwise a free-text location marked selected and restricted to the field's
			// location types. Example: "Market Square" not known to the resolver becomes new
			// Location("Market Square").
			if (((String) startField.getValue()).equals(MessageStrings.get("LOC_CURRENT")))
			{
				start = new Location();
				start.setLocType(98);
			}
			else
			{
				start = new Location((String) startField.getValue());
				start.setSelected(true);
				startField.applyLocationTypes(start);
			}
		}
		// The target is handled exactly as the start above.
		if (target == null)
		{
			if (((String) targetField.getValue()).equals(MessageStrings.get("LOC_CURRENT")))
			{
				target = new Location();
				target.setLocType(98);
			}
			else
			{
				target = new Location((String) targetField.getValue());
				target.setSelected(true);
				targetField.applyLocationTypes(target);
			}
		}

		// The time follows the same precedence: train start, then prearrivalTime, then the date
		// field.
		TimeOfDay date = (TimeOfDay) dateField.getValue();
		if (trainNumber != -1)
		{
			date = trainStart;
		}
		else if (arrivalStations != null)
		{
			date = prearrivalTime;
		}

		// combine all
		SearchRequest sr = new SearchRequest(start, target, date);
		sr.setDeparture(dateField.isDeparture());
		// Both toggles are read from element 1 of their value arrays.
		if (((String[]) (String[]) sotToggle.getValue())[1].equals("1")) sr.setSot(true);
		if (((String[]) unsharpToggle.getValue())[1].equals("1")) sr.setUnsharp(true);

		// The train context or the arrival-station list is attached so the request carries what
		// refreshState and the search branch check via isSot and getSotData.
		if (trainNumber != -1)
			sr.setSotContext(trainNumber, trainCycle, trainUic, trainName, trainLocation, trainStart);
		else if (arrivalStations != null)
			sr.setSotStations(trainName, arrivalStations);

		// also read out the options
		connectionOptions.readOptions(sr);

		// Options are read last so they land on the request that is returned.
		return sr;
	}

	/**
	 * Receives a picked location and acts on the id: 0 shows a result list, 10 reuses
	 * directionState, 1 and 3 set the start, 2 and 4 the target, 6 stores a home location, others
	 * go to the options. Afterwards resolvable stations are persisted and the state refreshed.
	 */
	@Override
	public void onLocationResult(Location station, int id)
	{
		// Every type 98 location starts GPS tracking.
		if (station != null && station.getLocType() == 98)
		{
			gpsTracker.start(90000L, 60 * 1000l);
		}

		if (id == 0)
		{
			talnolorContext.getTalnolorApp().showScreen(
					new SearchResultList(talnolorContext, station, this, 3, this, 2, ""), this, 7);
		}
		else if (id == 10)
		{
			// pass on with the currently expected selection
			onLocationResult(station, directionState);

		}
		else if (id == 3)
		{
			// select start station
			directionState = 2;
			// pendingRestore tells the next onResumeContent to keep directionState at 2, so the
			// following automatic location fills the target.
			pendingRestore = true;
			if (station != null)
			{
				// set current time internally an in request screen
				setCurrentTime();

				startField.setLocation(station);
				showLocationsOnMap(false);
			}
			// Focus moves to the target and this screen is shown again under "connection".
			setFocusedItem(targetField);
			talnolorContext.getTalnolorApp().showScreen(this, null, "connection", 12);
		}
		else if (id == 1)
		{
			// set start station
			directionState = 2;
			startField.setLocation(station);
			setFocusedItem(targetField);
		}
		else if (id == 4)
		{
			// select destination station
			directionState = 1;
			// After a destination is picked the search button gets focus; on a tablet the map
			// zooms to both points.
			setFocusedItem(searchButton);
			if (station != null)
			{
				// set current time internally an in request screen
				setCurrentTime();

				targetField.setLocation(station);
				showLocationsOnMap(true);
			}
			talnolorContext.getTalnolorApp().showScreen(this, null, "connection", 12);
		}
		else if (id == 2)
		{
			// select destination
			directionState = 1;
			targetField.setLocation(station);
			setFocusedItem(searchButton);
		}
		else if (id == 6)
		{
			setCurrentTime();
			// select destination
			targetField.setLocation(station);
			// The station is stored as home first, so selectHome reads the home again after that.
			HomeLocationManager cap = new HomeLocationManager(talnolorContext, null);
			cap.setLocation(station, 1);

			selectHome();
		}
		else
		{
			// Other ids come from option items such as via stations.
			connectionOptions.onLocationResult(station, id);
		}

		// save current locations
		PrefStore prefs = PrefStore.open(talnolorContext, "ConnectionRequest");
		// Only resolvable values are saved, as in onPauseContent.
		if (LocationResolver.resolve(talnolorContext, (String) startField.getValue()) != null)
		{
			prefs.put("beginn", (String) startField.getValue());
		}
		if (LocationResolver.resolve(talnolorContext, (String) targetField.getValue()) != null)
		{
			prefs.put("ende", (String) targetField.getValue());
		}

		refreshState();
	}

	/**
	 * marks start and target on the map
	 * 
	 * @param zoomToBoth
	 *            whether the map shall show both locations
	 */
	private void showLocationsOnMap(boolean zoomToBoth)
	{
		// Tablet only: clears the map and marks start and target from a fresh request. A location
		// with both coordinates 0 counts as having no position and gets no marker; zooming needs
		// both markers and zoomToBoth.
		if (Screen.tablet)  {
			SearchRequest req = createRequest();
			talnolorContext.getTalnolorApp().getMapFragment().clearMarkers();
			if (req.getStart() != null && (req.getStart().getCoordX() != 0 || req.getStart().getCoordY() != 0))
			{
				talnolorContext.getTalnolorApp().getMapFragment().addMarker(req.getStart(),
						new ImageButtonDef(talnolorContext, "haf_location_start"), true);
			}
			if (req.getDestination() != null && (req.getDestination().getCoordX() != 0 || req.getDestination().getCoordY() != 0))
			{
				talnolorContext.getTalnolorApp().getMapFragment().addMarker(req.getDestination(),
						new ImageButtonDef(talnolorContext, "haf_location_target"), true);
			}
			if (req.getStart() != null && (req.getStart().getCoordX() != 0 || req.getStart().getCoordY() != 0) && req.getDestination() != null
					&& (req.getDestination().getCoordX() != 0 || req.getDestination().getCoordY() != 0))
			{
				if (zoomToBoth) talnolorContext.getTalnolorApp().getMapFragment().zoomTo(new Location[] { req.getStart(), req.getDestination() });
			}
		}
	}

	/**
	 * resume the screen. starts the GpsManager if a field holds the GPS
	 * position and restarts the time update timer
	 */
	@Override
	public void onResumeContent()
	{
		// directionState is reset to 1 on each resume unless pendingRestore was set by
		// onLocationResult id 3, which is consumed here and leaves it at 2.
		directionState = 1;
		if (pendingRestore)
		{
			pendingRestore = false;
			directionState = 2;
		}
		super.onResumeContent();

		// A field whose text contains the GPS_POS label restarts GPS tracking.
		if (targetField != null)
		{
			if (targetField.getText() != null)
			{
				String targetInput = (String) targetField.getText();
				if (targetInput != null && targetInput.indexOf(MessageStrings.get("GPS_POS")) != -1)
				{
					gpsTracker.start(90000L, 60 * 1000l);
				}
			}
		}

		if (startField != null)
		{
			if (startField.getText() != null)
			{
				String startInput = (String) startField.getText();
				if (startInput != null && startInput.indexOf(MessageStrings.get("GPS_POS")) != -1)
				{
					gpsTracker.start(90000L, 60 * 1000l);
				}
			}
		}

		// On a tablet the map is updated unless a ConnectionOverview is the top page of
		// "connection".
		if (Screen.tablet && !(talnolorContext.getTalnolorApp().getTopPageOf("connection") instanceof ConnectionOverview))
		{
			showLocationsOnMap(false);
		}
		refreshState();

		// start timer at the next full minute
		DelayedTask dt = new DelayedTask(talnolorContext, this);
		this.timer = new Timer();

		// Delay to the next full minute in milliseconds. Example: 45000 ms into the minute gives
		// 15000; exactly on the minute gives 60000.
		long delay = (60000L - ((new Date().getTime()) % 60000L));
		timer.schedule(dt, delay);
	}

	/** message reply from dialog */
	@Override
	public void onToggle(boolean result, int dialogId)
	{
		// Answer to dialog 0 (the incomplete-input info) or dialog 1 (the exit question). Yes on 0
		// runs cmdUpdate, yes on 1 ends the process via System.exit, and no on either shows this
		// screen again.
		if (result)
		{
			// answer was yes
			switch (dialogId)
			{
			case 0:
				// update buffer
				onCommand(cmdUpdate, this);
				break;
			case 1:
				// exit
				System.exit(0);
				break;
			default:
				break;
			}
		}
		else
		{
			// answer was no
			switch (dialogId)
			{
			case 0:
				// return to request screen
				talnolorContext.getTalnolorApp().showScreen(this, this, 9);
				break;
			case 1:
				talnolorContext.getTalnolorApp().showScreen(this, this, 9);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Without a saved home a LocationSelectPage with result id 6 is opened, whose pick returns
	 * through onLocationResult. With a home, a request from a type 98 location to home at now is
	 * filled in and the connection search is started directly.
	 */
	public void selectHome()
	{
		// get home station
		Location home = HomeLocationManager.getHome(talnolorContext);

		if (home == null)
		{
			// offer selection
			LocationSelectPage lss = new LocationSelectPage(talnolorContext, MessageStrings.get("TMH_HOME_SELECT"), this, this,
					6, null, null, false);
			if (Screen.tablet)
			{
				lss.setTitle(MessageStrings.get("TMH_HOME_SELECT"));
				talnolorContext.getTalnolorApp().postPage((TalnolorFragment) lss);
			}
			else
				talnolorContext.getTalnolorApp().showScreen(lss, null, 7);
		}
		else
		{
			Location current = new Location();
			current.setLocType(98);
			SearchRequest sr = new SearchRequest(current, home, new TimeOfDay());
			setRequest(sr);
			talnolorContext.getTalnolorApp().requestPage(this, null, "connection", 12);
			ConnectionRequest.showConnectionFrom(talnolorContext, sr, this, null, "connection");
		}
	}

	/**
	 * Copies a request into the fields and toggles. A train is cleared only when the request's
	 * context id is -1; with the SOT flag savedTime becomes now and the date is locked. A null
	 * time leaves the date field as it is.
	 */
	public void setRequest(SearchRequest r)
	{
		startField.setLocation(r.getStart());
		targetField.setLocation(r.getDestination());

		connectionOptions.applyOptions(r);

		if (r.getCtxId() == -1)
		{
			clearTrain();
		}

		if (r.isSot())
		{
			savedTime = new TimeOfDay();
			sotToggle.setSelected(true);
			dateField.setEditable(false);
		}
		else
		{
			sotToggle.setSelected(false);
			dateField.setEditable(true);
		}
		
		if (r.isUnsharp())
		{
			unsharpToggle.setSelected(true);
		}
		else
		{
			unsharpToggle.setSelected(false);
		}

		dateField.setDeparture(r.isDeparture());
		TimeOfDay initialDate = r.getTime();

		if (initialDate != null)
		{
			dateField.setValue(initialDate);
		}

		setFocusedItem(searchButton);
		refreshState();
	}

	/** receive configuration changes */
	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		// Fields are laid out again only on first call or when orientation or keyboard visibility
		// differ from the configuration stored before super is called.
		if (this.configuration == null
				|| (this.configuration.orientation != configuration.orientation || this.configuration.hardKeyboardHidden != configuration.hardKeyboardHidden))
		{
			targetField.updateLayout(configuration.orientation, configuration.hardKeyboardHidden);
			startField.updateLayout(configuration.orientation, configuration.hardKeyboardHidden);
		}
		
		connectionOptions.onConfigurationChanged(configuration);
		
		super.onConfigurationChanged(configuration);
	}

	/**
	 * Any action event brings this screen back.
	 */
	@Override
	public void onAction(int eventId)
	{
		talnolorContext.getTalnolorApp().showScreen(this, this, 9);
	}

	/**
	 * a time update is necessary. update all components and request state here
	 * internally
	 */
	@Override
	public void trigger(int id)
	{
		// Called by the per-minute DelayedTask. With the toggle checked the date is moved to now
		// if a train is selected or the value lies outside now to now plus 720 minutes.
		super.trigger(id);

		if (((String[]) (String[]) sotToggle.getValue())[1].equals("1"))
		{
			TimeOfDay savedTime = (TimeOfDay) dateField.getValue();
			TimeOfDay currentTime = new TimeOfDay();
			// set current time if stored time is out of range or train operation
			if (trainName != null || ((savedTime.getTotalMinutes() < currentTime.getTotalMinutes()) || (savedTime.getTotalMinutes() > (currentTime.getTotalMinutes() + 720))))
			{
				dateField.setValue(currentTime);
			}
		}

		// stop timer
		if (timer != null) timer.cancel();

		DelayedTask dt = new DelayedTask(talnolorContext, this);
		this.timer = new Timer();

		long delay = (60000L - ((new Date().getTime()) % 60000L));
		timer.schedule(dt, delay);
	}

	/**
	 * store information about a train that has been selected
	 * 
	 * @param number
	 *            train number
	 * @param cycle
	 *            train cycle
	 * @param trainUic
	 *            uic station where the train has been selected
	 * @param trainName
	 *            full name of train to display it to the user
	 * @param loc
	 *            location where to board the train
	 * @param stimeOfDay
	 *            the planned start time
	 * @param etimeOfDay
	 *            the planned end time
	 */
	public void setTrain(int number, int cycle, int trainUic, String trainName, Location loc, TimeOfDay stimeOfDay,
			TimeOfDay etimeOfDay)
	{
		// Selects a train and persists it for restoreTrain. loc, stimeOfDay and etimeOfDay are
		// dereferenced, so none may be null. The multi-station keys are removed so restoreTrain
		// takes the single-train branch.
		trainNumber = number;
		trainCycle = cycle;
		this.trainUic = trainUic;
		this.trainName = trainName;
		lastTrainName = trainName;
		trainLocation = loc;
		trainStart = stimeOfDay;
		trainEnd = etimeOfDay;

		// store train name, end time, uic, name and loc
		PrefStore prefs = PrefStore.open(talnolorContext, "ConnectionRequest");
		prefs.put("trainname", trainName);
		prefs.put("trainend", String.valueOf(etimeOfDay.getValue()));
		prefs.put("traintrn", String.valueOf(number));
		prefs.put("traincyc", String.valueOf(cycle));
		prefs.put("trainuic", String.valueOf(trainUic));
		prefs.put("trainlocationname", loc.getName());
		prefs.put("trainlocation", loc.serialize());
		prefs.put("trainstart", String.valueOf(stimeOfDay.getValue()));
		prefs.remove("trainprearrival");
		prefs.remove("amountarrstationskey");

		// The current time is saved before locking so unchecking the toggle can restore it.
		savedTime = (TimeOfDay) dateField.getValue();
		sotToggle.setSelected(true);
		dateField.setEditable(false);
		dateField.setFixed(true);
	}

	public void clearTrain()
	{
		// Drops both the train and the arrival stations from memory; preferences and lastTrainName
		// stay, so the last-train entry can still restore them.
		trainNumber = -1;
		trainCycle = -1;
		trainUic = -1;
		trainName = null;

		trainLocation = null;
		trainStart = null;

		arrivalStations = null;

		sotToggle.setSelected(false);
		dateField.setEditable(true);
		dateField.setFixed(false);
		removeMenuItem(cmdClearStart);
	}

	/**
	 * restore the last train from the saved preferences
	 */
	public void restoreTrain()
	{
		// Reloads the last train from preferences. With "amountarrstationskey" present, arrival
		// stations and the prearrival time are loaded and the train number fields reset; otherwise
		// the single train is loaded. Integer.parseInt and Long.parseLong throw if a needed key is
		// missing or malformed.
		PrefStore prefs = PrefStore.open(talnolorContext, "ConnectionRequest");
		trainName = prefs.get("trainname");

		// train end needed for "last train" operation
		String savedTrainEnd = prefs.get("trainend");
		if (savedTrainEnd != null)
		{
			long timeGroup = Long.parseLong(savedTrainEnd);
			trainEnd = new TimeOfDay();
			trainEnd.setValue(timeGroup);
		}

		// restore multi arrival stations management
		if (prefs.contains("amountarrstationskey"))
		{
			long timeGroup = Long.parseLong(prefs.get("trainprearrival"));
			prearrivalTime = new TimeOfDay();
			prearrivalTime.setValue(timeGroup);
			int amountArrivalStations = Integer.parseInt(prefs.get("amountarrstationskey"));
			arrivalStations = new Location[amountArrivalStations];
			for (int i = 0; i < arrivalStations.length; i++)
			{
				// Each station i comes from "arrstationname.i" and "arrstation.i", with its
				// priority from "arrstationlead.i".
				arrivalStations[i] = Location.parse(prefs.get("arrstationname." + i), prefs.get("arrstation." + i));
				arrivalStations[i].setPriority(Integer.parseInt(prefs.get("arrstationlead." + i)));
			}

			trainNumber = -1;
			trainCycle = -1;
			trainUic = -1;

			trainLocation = null;
			trainStart = null;

			addMenuItem(cmdStations);
		}
		else
		{
			trainNumber = Integer.parseInt(prefs.get("traintrn"));
			trainCycle = Integer.parseInt(prefs.get("traincyc"));
			trainUic = Integer.parseInt(prefs.get("trainuic"));
			trainLocation = Location.parse(prefs.get("trainlocationname"), prefs.get("trainlocation"));
			String savedTrainStart = prefs.get("trainstart");
			if (savedTrainStart != null)
			{
				long timeGroup = Long.parseLong(savedTrainStart);
				trainStart = new TimeOfDay();
				trainStart.setValue(timeGroup);
			}

			arrivalStations = null;

			removeMenuItem(cmdStations);
		}

		// Like setTrain, the time is saved before the date is locked and fixed.
		savedTime = (TimeOfDay) dateField.getValue();
		sotToggle.setSelected(true);
		dateField.setEditable(false);
		dateField.setFixed(true);
	}

	/**
	 * @return the arrival stations as text, one station per line
	 */
	private String getArrivalStationsText()
	{
		// Example: two stations give "Central (2)\nHarbour (1)\n"; null stations give an empty
		// string.
		StringBuffer sb = new StringBuffer();
		if (arrivalStations != null)
		{
			for (int i = 0; i < arrivalStations.length; i++)
			{
				Location loc = arrivalStations[i];
				sb.append(loc.getName() + " (" + loc.getPriority() + ")\n");
			}
		}

		return sb.toString();
	}

	/**
	 * set current time internally an in request screen
	 */
	private void setCurrentTime()
	{
		// Both the field and savedTime get the same time, so unchecking the toggle later restores
		// this value.
		TimeOfDay nowTime = new TimeOfDay();
		dateField.setValue(nowTime);
		savedTime = nowTime;
	}

	private void sendRequest(SearchRequest sr)
	{
		// Via items are compacted and the configured DEFREQTYPE set before the connection search
		// is shown.
		connectionOptions.compactViaItems();
		sr.setRequestType(talnolorContext.getMainContext().getValue("DEFREQTYPE"));
		ConnectionRequest.showConnection(talnolorContext, sr, this);
	}

	@Override
	public void onMessage(TalnolorFragment con)
	{
		// Messages from other fragments schedule a RefreshRunnable on the UI thread and are passed
		// to the superclass; messages from this screen itself are ignored.
		if (con != this)
		{
			talnolorContext.getTalnolorApp().runOnUiThread(new RefreshRunnable(this));
			super.onMessage(con);
		}

	}
}
