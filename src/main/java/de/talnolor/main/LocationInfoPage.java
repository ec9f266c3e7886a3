/*
 * Builds and drives a details page for one Location. The constructor assembles a list of
 * JourneyStop rows chosen by the location's type, its coordinates, app settings and an optional
 * journey. onCommand turns a row selection into a direct screen change or a call to
 * resolveAndDeliver. resolveAndDeliver makes sure the location has request parameters, then calls
 * back onLocationResult with an action code, which opens the matching map, departure, connection,
 * navigation or favorite handling. The location, journey and row fields are shared by these
 * methods, and onCommand matches rows by reference. run() builds a tile map and, for a journey,
 * fetches overlay data for it before showing it.
 */
package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.EventDialog;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.RequestState;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as its own MenuHandler (onCommand), BoardActions target (onLocationResult), ActionListener
 * (onAction) and Runnable (run). Other screens and dialogs created here are handed this page so
 * that their results come back through those methods.
 */
public class LocationInfoPage extends de.talnolor.framework.StartScreen implements de.talnolor.framework.MenuHandler, ActionListener, BoardActions, Runnable {

    public static de.talnolor.framework.TalnolorFragment activeView = null;
    /**
     * Compared by reference, not by value, in onLocationResult to choose setOwnPosition or
     * setFromMap. Nothing in this class assigns it.
     */
    public static Location selectedLocation = null;

    private JourneyStop headerItem = null;
    private JourneyStop connectionsItem = null;
    /**
     * Filled lazily by hasLageplan and then handed as is to LanguageChooserScreen, so it must be
     * loaded before that screen is opened.
     */
    private Hashtable lageplanCache = null;

    /**
     * Action codes that travel through resolveAndDeliver back into onLocationResult, and request
     * codes passed to showScreen. Values repeat across names (mapModeOne and poiActionOne are both
     * 1, actionFour is 4, requestCodeSeven is 7). A value's meaning therefore depends on the call
     * it is passed to, and a new code must not collide with a branch in onLocationResult.
     */
    private final int mapModeOne = 1;
    private final int mapModeTwo = 2;
    private final int poiActionOne = 1;
    private final int poiActionTwo = 2;
    private final int actionThree = 3;
    private final int actionFour = 4;
    private final int requestCodeSeven = 7;
    private final int requestCodeEight = 8;
    private final int requestCodeNine = 9;
    private final int favoriteAddCode = 13;
    private final int favoriteRemoveCode = 14;
    private final int connectionsCode = 100;
    private final int connectionsArrivalCode = 101;
    private final int navigationCode = 201;
    private boolean fromLocalRequest = false;
    /**
     * Starts as the location given to the constructor. It may be replaced by the planner copy
     * during construction and later by onLocationResult when a different location comes back.
     */
    private Location location;
    private de.talnolor.framework.QuestionDialog locationTask;
    /**
     * Started whenever the page or a delivered location has type 98, and stopped in
     * onPauseContent, so starts and stops follow the page's visibility.
     */
    private de.talnolor.framework.GpsManager refreshTimer;
    /**
     * Read in onResumeContent to decide whether the hidden stationSearchKey is sent.
     * onLocationResult clears it when it switches to a new location.
     */
    private boolean refreshPending;
    /**
     * Command attached to stationInfobox. onCommand treats it like selecting that box and opens
     * the EventDialog.
     */
    private de.talnolor.framework.MenuEntry infoboxRequestKey = new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.getString(""), de.talnolor.framework.MenuEntry.TYPE_SCREEN, actionFour);
    /**
     * Hidden entry that onResumeContent and onLocationResult send to onCommand; it never appears
     * as a visible menu choice.
     */
    private final de.talnolor.framework.MenuEntry stationSearchKey = new de.talnolor.framework.MenuEntry(de.talnolor.framework.MessageStrings.getString(""), de.talnolor.framework.MenuEntry.HIDDEN, requestCodeSeven);
    /**
     * Built only when the constructor gets no alternatives title, otherwise it stays null.
     * onCommand compares the selection against it.
     */
    private JourneyStop stationInfobox = null;
    /**
     * Journey context. The provider and index are read by the connection row, the plan loader and
     * the connection searches. A flag of -1 is the default when no journey is passed; run()
     * fetches platform data only in that case. Any other flag value is handed to TimeOfDay.create
     * as the reference time for arrival connections.
     */
    private Connection journeyProvider = null;
    private de.talnolor.framework.TalnolorFragment screenContext;
    private int journeyIndex;
    private int journeyFlag;

    /**
     * Taken from location.parseId() unless a non-zero gpsId overrides it. Used for MapSettings
     * lookups, the plan image URL and the list screens started by resolveAndDeliver.
     */
    private int locationId;

    /**
     * Rows of the page. onCommand finds the selected row by comparing references with these
     * fields, so each field must hold the very object placed in the list.
     */
    private JourneyStop arItem;
    private JourneyStop mapItem;
    private JourneyStop anabItem;
    private JourneyStop planItem;
    private JourneyStop nearbyItem;
    private JourneyStop startItem;
    private JourneyStop destinationItem;
    private JourneyStop nearbyMapItem;
    private JourneyStop photoItem;
    private JourneyStop navigationItem;
    private JourneyStop favoriteAddItem;
    private JourneyStop favoriteRemoveItem;
    private JourneyStop groupMemberItem;
    private JourneyStop groupLastItem;
    private de.talnolor.framework.RadarItem radarItem;

    /**
     * Shortest entry point. It fills in the current stack name as help topic and 7 as help code,
     * then falls through the overloads below to openJourneyLocationInTask with no title and no
     * journey.
     */
    public static void openLocation(final de.talnolor.framework.TalnolorContext talnolorContext, final Location location, final de.talnolor.framework.TalnolorFragment screen) {
        openLocationWithTitle(talnolorContext, location, screen, talnolorContext.getTalnolorApp().getCurrentStackName(), 7);
    }

    /**
     * Adds a null title and code 0, which the full constructor passes on as gpsId, so locationId
     * stays location.parseId().
     */
    public static void openLocationWithTitle(final de.talnolor.framework.TalnolorContext talnolorContext, final Location location, final de.talnolor.framework.TalnolorFragment screen, final String navHelpTopic, final int navHelpCode) {
        openLocationWithTitleAndHelp(talnolorContext, location, null, 0, screen, navHelpTopic, navHelpCode);
    }

    /**
     * Adds an empty journey: provider null, index 0 and flag -1.
     */
    public static void openLocationWithTitleAndHelp(final de.talnolor.framework.TalnolorContext talnolorContext, final Location location, final String navTitle, final int navCode, final de.talnolor.framework.TalnolorFragment screen, final String navHelpTopic, final int navHelpCode) {
        openJourneyLocationInTask(talnolorContext, location, navTitle, navCode, screen, null, 0, -1, navHelpTopic, navHelpCode);
    }

    /**
     * Journey variant. It keeps provider, index and flag, and uses the same default help topic and
     * code 7 as openLocation.
     */
    public static void openJourneyLocation(final de.talnolor.framework.TalnolorContext talnolorContext, final Location location, final String navTitle, final int navCode, final de.talnolor.framework.TalnolorFragment screen, Connection provider, int index, int flag) {
        openJourneyLocationInTask(talnolorContext, location, navTitle, navCode, screen, provider, index, flag, talnolorContext.getTalnolorApp().getCurrentStackName(), 7);
    }

    /**
     * Tablets show the plain details page, without title, journey and flag. Phones push this page
     * with them onto the screen stack.
     */
    public static void openJourneyLocationInTask(final de.talnolor.framework.TalnolorContext talnolorContext, final Location location, final String navTitle, final int navCode, final de.talnolor.framework.TalnolorFragment screen, Connection provider, int index, int flag, final String navHelpTopic, final int navHelpCode) {
        if (de.talnolor.framework.Screen.tablet) {
            talnolorContext.getTalnolorApp().showScreen(LocationInfoPage.create(talnolorContext, location, screen), screen, navHelpTopic, navHelpCode);
        } else {
            talnolorContext.getTalnolorApp().showScreen(new LocationInfoPage(talnolorContext, location, navTitle, navCode, screen, provider, index, flag), screen, navHelpTopic, navHelpCode);
        }
    }

    /**
     * Builds the plain page used on tablets, with no alternatives title, no gpsId override and no
     * journey.
     */
    public static LocationInfoPage create(final de.talnolor.framework.TalnolorContext talnolorContext, final Location location, final de.talnolor.framework.TalnolorFragment screen) {
        LocationInfoPage locationInfoPage = new LocationInfoPage(talnolorContext, location, screen);
        return locationInfoPage;
    }

    private LocationInfoPage(final de.talnolor.framework.TalnolorContext talnolorContext, final Location location, final de.talnolor.framework.TalnolorFragment screen) {
        // Passes a null title and gpsId 0, so the page gets the station infobox rather than the
        // parsed alternatives header.
        this(talnolorContext, location, null, 0, screen);
    }

    private LocationInfoPage(final de.talnolor.framework.TalnolorContext talnolorContext, final Location initialLocation, final String alternativesTitle, final int gpsId, final de.talnolor.framework.TalnolorFragment screen) {
        // Fills in an empty journey (null provider, index 0, flag -1) so that every constructor
        // ends in the full one.
        this(talnolorContext, initialLocation, alternativesTitle, gpsId, screen, null, 0, -1);
    }

    private LocationInfoPage(final de.talnolor.framework.TalnolorContext talnolorContext, final Location initialLocation, final String alternativesTitle, final int gpsId, final de.talnolor.framework.TalnolorFragment screen, Connection provider, int index, int flag) {
        super(talnolorContext);
        screenContext = screen;
        journeyProvider = provider;
        journeyIndex = index;
        journeyFlag = flag;
        // Select and back are added before the menu handler is set; all their presses land in
        // onCommand.
        addMenuItem(selectCommand);
        addMenuItem(backCommand);
        setMenuHandler(this);
        mapItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_menu", "MAP"), de.talnolor.framework.MessageStrings.getString("LINFO_MAP"), de.talnolor.framework.MessageStrings.getString("LINFO_MAP_HELP"));
        anabItem = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.getString("ANAB_TITLE"), de.talnolor.framework.MessageStrings.getString("ANAB_LOC_HELP"));
        planItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_menu", "LAG"), de.talnolor.framework.MessageStrings.getString("LINFO_PLAN"), de.talnolor.framework.MessageStrings.getString("LINFO_PLAN_HELP"));
        nearbyItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_menu", "POI"), de.talnolor.framework.MessageStrings.getString("GPS_NEAR"), de.talnolor.framework.MessageStrings.getString("GPS_NEAR_HELP"));
        startItem = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.getString("LINFO_START"), de.talnolor.framework.MessageStrings.getString("LINFO_SE_HELP"));
        destinationItem = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.getString("LINFO_END"), de.talnolor.framework.MessageStrings.getString("LINFO_SE_HELP"));
        nearbyMapItem = new JourneyStop(talnolorContext, de.talnolor.framework.MessageStrings.getString("GPS_MAP_NEAR"), de.talnolor.framework.MessageStrings.getString("GPS_MAP_NEAR_HELP"));
        arItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_ic_ar"), de.talnolor.framework.MessageStrings.getString("AR"), de.talnolor.framework.MessageStrings.getString("AR_HELP"));
        // The radar is created without a location. It only gets one below when the location
        // qualifies, and only then is it placed in the list.
        radarItem = new de.talnolor.framework.RadarItem(talnolorContext, null, de.talnolor.framework.MessageStrings.getString("GPS_RADAR"), true, 255);
        location = initialLocation;
        refreshTimer = de.talnolor.framework.GpsManager.getInstance(talnolorContext);
        // Example: a location whose parseId() gives 4711, passed with gpsId 0, keeps 4711. The
        // same location with gpsId 12 uses 12 for map lookups and list screens.
        locationId = location.parseId();
        if (gpsId != 0) {
            locationId = gpsId;
        }
        boolean result = true;
        Vector vectorStops = new Vector();
        // For type 98 the start row's help text is the fixed GPS_VONPOS string. Every other type
        // gets FROM followed by the location's name.
        if (this.location.getLocType() == 98) {
            startItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_menu", "START"), de.talnolor.framework.MessageStrings.getString("TO_CR"), de.talnolor.framework.MessageStrings.getString("GPS_VONPOS"));
        } else {
            startItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_menu", "START"), de.talnolor.framework.MessageStrings.getString("TO_CR"), de.talnolor.framework.MessageStrings.getString("FROM") + " " + this.location.getName());
        }
        destinationItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_menu", "ZIEL"), de.talnolor.framework.MessageStrings.getString("TO_CR"), de.talnolor.framework.MessageStrings.getString("TO") + " " + this.location.getName());
        // The departure row names the location only for type 1. Other types show the generic
        // ANAB_HELP text.
        anabItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_menu", "ANAB"), de.talnolor.framework.MessageStrings.getString("ANAB_TITLE1"), this.location.getLocType() == 1 ? de.talnolor.framework.MessageStrings.getString("FOR") + " " + this.location.getName() : de.talnolor.framework.MessageStrings.getString("ANAB_HELP"));
        navigationItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "EXT_NAV"), de.talnolor.framework.MessageStrings.getString("LINFO_NAVIGATION"), de.talnolor.framework.MessageStrings.format("LINFO_NAVIGATION_HELP", new String[]{this.location.getName()}));

        favoriteAddItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV_OFF"), de.talnolor.framework.MessageStrings.getString("ADD_LOC_FAVORITE"), de.talnolor.framework.MessageStrings.getString("FOR") + " " + this.location.getName());
        favoriteRemoveItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "FAV"), de.talnolor.framework.MessageStrings.getString("REMOVE_LOC_FAVORITE"), de.talnolor.framework.MessageStrings.getString("FOR") + " " + this.location.getName());
        // The planner copy replaces this.location only after the start, destination, departure,
        // navigation and favorite labels were built from the original name, so those labels keep
        // it. The radar check, the rows chosen below and all later handlers use the planner copy.
        if (talnolorContext.getMainContext().isPlannerEnabled()) {
            // Looked up by gpsId and name. When found, the copy is marked as planned and stored
            // through LocationResolver so that later lookups see it.
            Location plannerLocation = de.talnolor.framework.PlanManager.loadLocation(gpsId, this.location.getName());
            if (plannerLocation != null) {
                this.location = plannerLocation;
                this.location.setPlanned(true);
                LocationResolver.rememberLocation(talnolorContext, this.location);
            }
        }
        // the radar is only shown for real locations with coordinates
        if ((this.location.getLocType() != 98) && (this.location.getCoordX() != 0 || this.location.getCoordY() != 0)) {
            result = true;
        } else {
            result = false;
        }
        // Example: a type 1 location at X 0, Y 5 qualifies because one coordinate is non-zero. At
        // 0,0, or with type 98, the radar keeps no location and is left out of the list.
        if (result) {
            radarItem.setLocation(this.location);
            radarItem.setShowDistance(true);
            radarItem.setTag("no select");
            radarItem.setShowTitle(false);
            radarItem.setTemplate("TA_RADAR");
        }
        // Group and photo rows start hidden. setVisible(false) also keeps them out of the template
        // loop at the end of the constructor.
        groupMemberItem = new JourneyStop(talnolorContext, null);
        groupMemberItem.setTemplate("TA_GROUP_MEMBER");
        groupMemberItem.setTag("no select");
        groupMemberItem.setVisible(false);
        groupLastItem = new JourneyStop(talnolorContext, null, new String[]{""}, new String[]{"R"});
        groupLastItem.setTemplate("TA_GROUP_LAST");
        groupLastItem.setTag("no select");
        groupLastItem.setVisible(false);
        photoItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "PHOTO"), de.talnolor.framework.MessageStrings.getString("PHOTO_ITEM"));
        photoItem.setVisible(false);

        JourneyStop[] subTitles;
        JourneyStop[] options;
        // A non-null alternatives title selects the local request layout. The title text is parsed
        // as HTML into rows that sit under a header naming the location.
        if (alternativesTitle != null) {
            fromLocalRequest = true;
            subTitles = new JourneyStop[]{new JourneyStop(talnolorContext, TalnolorApp.currentInstance, de.talnolor.framework.MessageStrings.getString("REQ_LOCAL"))};
            subTitles[0].setEmphasized(true);
            subTitles[0].setStyles(new String[]{"B"});

            // parseHtml returns a Vector whose elements are cast to JourneyStop. Each one gets the
            // secondary infobox template.
            Vector infoboxConnections = de.talnolor.framework.ConnectionTask.parseHtml(talnolorContext, alternativesTitle);
            JourneyStop[] infoboxConnectionsArray = new JourneyStop[infoboxConnections.size()];
            for (int b = 0; b < infoboxConnections.size(); b++) {
                infoboxConnectionsArray[b] = (JourneyStop) infoboxConnections.elementAt(b);
                infoboxConnectionsArray[b].setTemplate("TA_INFOBOX_SECOND");
            }
            JourneyStop[] titles = {new JourneyStop(talnolorContext, null, new String[]{this.location.getName()}, new String[]{"BL"})};
            // The header is wired to backCommand. Its "info" tag makes onCommand treat selecting
            // it like pressing back.
            de.talnolor.framework.ChoiceRowView infoboxHeader = new de.talnolor.framework.ChoiceRowView(talnolorContext, titles, infoboxConnectionsArray, backCommand, this);
            infoboxHeader.setTemplate("TA_INFOBOX");
            infoboxHeader.setTag("info");
            vectorStops.addElement(infoboxHeader);
            // Separators are tagged "no select" so that they take no part in selection.
            JourneyStop separator = new JourneyStop(talnolorContext, "");
            separator.setTag("no select");
            separator.setTemplate("TA_SEPARATOR");
            vectorStops.addElement(separator);

            if (result) {
                vectorStops.addElement(radarItem);
            }

            // A connection row is only considered for type 1 locations reached from a journey. The
            // departure name and direction are read at the given index.
            if (provider != null && this.location.getLocType() == 1) {
                String startName = provider.getDepartureName(index);
                String destinationName = provider.getDirection(index);
                // CON_LINKS is chosen when a real flag was passed, the section at journeyIndex has
                // type 2 and the URL_TID_SERVER property exists. Otherwise DIRECT_CONNECTIONS is
                // chosen only when this location is the journey's departure point at that index.
                if (journeyFlag != (-1) && provider.getSectionType(journeyIndex) == 2 && talnolorContext.getMainContext().hasProperty("URL_TID_SERVER")) {
                    connectionsItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_menu", "ANAB"), de.talnolor.framework.MessageStrings.getString("CON_LINKS"), de.talnolor.framework.MessageStrings.getString("FOR") + " " + provider.getTrainName(index));
                } else if (this.location.getName().equals(startName)) {
                    connectionsItem = new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_menu", "DIRECT_CON"), de.talnolor.framework.MessageStrings.getString("DIRECT_CONNECTIONS"), de.talnolor.framework.MessageStrings.getString("TO") + " " + destinationName);
                }
                // The row is listed only when the LOCATIONINFO_SHOW_CONNECTING_JOURNEYS property
                // is exactly "1". The field keeps its value either way.
                if (connectionsItem != null && "1".equals(talnolorContext.getMainContext().getProperty("LOCATIONINFO_SHOW_CONNECTING_JOURNEYS"))) {
                    vectorStops.addElement(connectionsItem);
                }
            }
        } else {
            subTitles = new JourneyStop[]{new JourneyStop(talnolorContext, TalnolorApp.currentInstance, de.talnolor.framework.MessageStrings.getString("REQ_LOCAL"))};
            subTitles[0].setEmphasized(true);
            subTitles[0].setStyles(new String[]{"B"});

            JourneyStop[] mainLines = {new JourneyStop(talnolorContext, null, new String[]{de.talnolor.framework.MessageStrings.getString("SL_CHOOSESTATION")}, new String[]{"BL"}), new JourneyStop(talnolorContext, new de.talnolor.framework.ImageButtonDef(talnolorContext, "haf_buttons", "LISTE"), "")};
            // The box shows initialLocation's name, not a planner copy, and carries
            // infoboxRequestKey as its command.
            stationInfobox = new de.talnolor.framework.ChoiceRowView(talnolorContext, mainLines, new JourneyStop[]{new JourneyStop(talnolorContext, null, new String[]{initialLocation.getName()}, new String[]{" L"})}, infoboxRequestKey, this);
            stationInfobox.setTemplate("TA_INFOBOX");
            vectorStops.addElement(stationInfobox);

            // Without a radar, a separator takes its place below the infobox.
            if (result) {
                vectorStops.addElement(radarItem);
            } else {
                JourneyStop separator = new JourneyStop(talnolorContext, "");
                separator.setTag("no select");
                separator.setTemplate("TA_SEPARATOR");
                vectorStops.addElement(separator);
            }
        }

        // The nearby row needs GIS, or GPS together with the planner.
        if (talnolorContext.getMainContext().gisAvailable() || (de.talnolor.framework.GpsManager.isAvailable(talnolorContext) && talnolorContext.getMainContext().isPlannerEnabled())) {
            vectorStops.addElement(nearbyItem);
        }
        vectorStops.addElement(mapItem);
        if (this.location.getLocType() == 98) {
        }
        // Every page gets the start row. The destination row is left out for type 98.
        vectorStops.addElement(startItem);
        if (this.location.getLocType() != 98) {
            vectorStops.addElement(destinationItem);
        }
        // The departure board row needs a type 1 location and either the departure board or the
        // planner enabled.
        if (this.location.getLocType() == 1 && (talnolorContext.getMainContext().isDepartureBoardEnabled() || talnolorContext.getMainContext().isDepartureBoardEnabled() || talnolorContext.getMainContext().isPlannerEnabled())) {
            vectorStops.addElement(anabItem);
        }
        // A stored map for locationId is checked first, then ViewFactory.hasPlan for the location
        // as first passed in. Either one adds the same plan row, and onCommand repeats the map
        // check to pick how to open it.
        if (MapSettings.getInstance(talnolorContext).hasMap(locationId)) {
            vectorStops.addElement(planItem);
        } else if (de.talnolor.framework.ViewFactory.hasPlan(talnolorContext, initialLocation)) {
            vectorStops.addElement(planItem);
        }

        de.talnolor.framework.ViewFactory.hasPlan(talnolorContext, (Location) null);
        // Both favorite rows are added. refreshFavoriteButtons, called on every resume, shows only
        // one of them for non-98 locations.
        if (this.location.getLocType() != 98) {
            vectorStops.addElement(favoriteRemoveItem);
            vectorStops.addElement(favoriteAddItem);
        }
        if (this.location.getLocType() == 1) {
            vectorStops.addElement(groupMemberItem);
            vectorStops.addElement(groupLastItem);
            vectorStops.addElement(photoItem);
        }

        // Non-98 locations get the external navigation row. Type 98 gets the AR row instead, when
        // the main context allows it.
        if (this.location.getLocType() != 98) {
            vectorStops.addElement(navigationItem);
        } else {
            if (talnolorContext.getMainContext().showAr()) {
                vectorStops.addElement(arItem);
            }
        }
        // Gives visible rows of style "default" their list templates. The first becomes
        // TA_LIST_TOP and later ones TA_LIST_MEMBER, and bottomRow remembers the last member.
        // Example: if such rows sit at positions 2, 3 and 5, row 2 is top, row 3 stays member and
        // row 5 becomes the last. If no row after the top qualifies, bottomRow stays 0 and the row
        // at index 0 gets the closing template.
        JourneyStop curStop;
        boolean topFound = false;
        int bottomRow = 0;
        for (int b = 0; b < vectorStops.size(); b++) {
            curStop = (JourneyStop) vectorStops.elementAt(b);
            if (curStop.getStyle().equals("default") && curStop.isVisible() && !topFound) {
                curStop.setTemplate("TA_LIST_TOP");
                topFound = true;
                continue;
            }
            if (curStop.getStyle().equals("default") && curStop.isVisible()) {
                curStop.setTemplate("TA_LIST_MEMBER");
                bottomRow = b;
            }
        }

        // A list holding a single row gets the button template; any longer list gets the last-row
        // template on bottomRow.
        if (vectorStops.size() == 1) {
            ((JourneyStop) vectorStops.elementAt(bottomRow)).setTemplate("TA_LIST_BUTTON");
        } else {
            ((JourneyStop) vectorStops.elementAt(bottomRow)).setTemplate("TA_LIST_LAST");
        }

        // The list is frozen into an array here, so rows must be added before this point.
        options = new JourneyStop[vectorStops.size()];
        vectorStops.copyInto(options);
        setItems(options);
        setHeader(subTitles);
    }

    /**
     * Skipped for type 98, which has no favorite rows. Otherwise exactly one of the two rows is
     * visible, matching the stored favorite state.
     */
    private void refreshFavoriteButtons() {
        if (location.getLocType() != 98 && favoriteRemoveItem != null && favoriteAddItem != null) {
            boolean favorite = FavoritesListScreen.isFavoriteStation(talnolorContext, location);
            favoriteRemoveItem.setVisible(favorite);
            favoriteAddItem.setVisible(!favorite);
        }
    }

    @Override
    public void onCommand(de.talnolor.framework.MenuEntry command, de.talnolor.framework.TalnolorFragment screen) {
        // For the back command, stop is not used. The tag test is only reached for selectCommand
        // because && stops early.
        JourneyStop stop = getSelectedItem();
        if (command == backCommand || (command == selectCommand && stop.getTag() != null && stop.getTag().equals("info"))) {
            de.talnolor.framework.TalnolorFragment nextScreen = talnolorContext.getTalnolorApp().getVisiblePage(false);
            // Goes back to the calling screen when one exists, when the location has type 98, or
            // on a tablet when this page is the visible one. In any other case a new page for a
            // fresh type 98 location is opened with no caller.
            if (screenContext != null || location.getLocType() == 98 || (de.talnolor.framework.Screen.tablet && this == nextScreen)) {
                talnolorContext.getTalnolorApp().showScreen(screenContext, screenContext, requestCodeNine);
            } else {
                Location newLocation = new Location();
                newLocation.setLocType(98);
                talnolorContext.getTalnolorApp().showScreen(new LocationInfoPage(talnolorContext, newLocation, null), null, requestCodeNine);
            }
        } else if ((command == selectCommand && stop == stationInfobox) || command == infoboxRequestKey) {
            // A result that the EventDialog delivers with action requestCodeSeven makes
            // onLocationResult open a new details page for that location.
            EventDialog eventDialog = new EventDialog(talnolorContext, this, this, requestCodeSeven, location);
            talnolorContext.getTalnolorApp().showScreen(eventDialog, this, requestCodeSeven);
        } else if (command == selectCommand) {

            // ConnectionTask.handleItem gets the first chance at the row. When it returns true,
            // none of the row checks below run.
            if (de.talnolor.framework.ConnectionTask.handleItem(stop)) {
            } else if (stop == startItem) {
                RequestState.reset(talnolorContext, requestCodeSeven);
                // For type 98, when the current position is not the default, the location is
                // resolved with requestCodeNine. onLocationResult then lists matches that feed a
                // new ConnectionRequestScreen as start.
                if (location != null && location.getLocType() == 98 && !talnolorContext.getMainContext().isCurrentPositionDefault()) {
                    resolveAndDeliver(talnolorContext, location, requestCodeNine, this, locationId, this);
                } else {
                    // The location is remembered only when it has request parameters and both
                    // coordinates are non-zero. It is then handed to a new ConnectionRequestScreen
                    // under actionThree.
                    if (location.getRequestParams() != null && location.getCoordX() != 0 && location.getCoordY() != 0) {
                        LocationResolver.rememberLocation(talnolorContext, location);
                    }
                    ConnectionRequestScreen crs = new ConnectionRequestScreen(talnolorContext);
                    crs.onLocationResult(location, actionThree);
                }
            } else if (stop == destinationItem) {
                RequestState.reset(talnolorContext, requestCodeSeven);
                if (location.getRequestParams() != null && location.getCoordX() != 0 && location.getCoordY() != 0) {
                    LocationResolver.rememberLocation(talnolorContext, location);
                }
                ConnectionRequestScreen crs = new ConnectionRequestScreen(talnolorContext);
                // When the current position is the default, a fresh type 98 location is passed
                // with action 1 first. The chosen location is then passed with actionFour.
                if (talnolorContext.getMainContext().isCurrentPositionDefault()) {
                    Location curLoc = new Location();
                    curLoc.setLocType(98);
                    crs.onLocationResult(curLoc, 1);
                }
                crs.onLocationResult(location, actionFour);
            } else if (stop == photoItem) {
                talnolorContext.getTalnolorApp().showScreen(new PhotoScreen(talnolorContext, this, location), this, null, requestCodeSeven);
            } else if (stop == nearbyItem) {
                RequestState.reset(talnolorContext, requestCodeSeven);
                resolveAndDeliver(talnolorContext, location, mapModeOne, this, locationId, this);
            } else if (stop == nearbyMapItem) {
                RequestState.reset(talnolorContext, requestCodeSeven);
                resolveAndDeliver(talnolorContext, location, mapModeTwo, this, locationId, this);
            } else if (stop == mapItem) {
                RequestState.reset(talnolorContext, requestCodeSeven);
                resolveAndDeliver(talnolorContext, location, actionThree, this, locationId, this);
            } else if (stop == anabItem) {
                RequestState.reset(talnolorContext, requestCodeSeven);
                if (location.getLocType() == 1) {
                    resolveAndDeliver(talnolorContext, location, actionFour, this, locationId, this);
                } else {
                    onLocationResult(location, actionFour);
                }
            } else if (stop == planItem) {
                RequestState.reset(talnolorContext, requestCodeSeven);
                if (MapSettings.getInstance(talnolorContext).hasMap(locationId)) {
                    // Without a journey, run() is called directly on this thread. With one, a
                    // QuestionDialog built with this page is shown instead.
                    if (journeyProvider == null) {
                        run();
                    } else {
                        locationTask = new de.talnolor.framework.QuestionDialog(talnolorContext, de.talnolor.framework.MessageStrings.getString("FOOTP_LOAD"), this, this, 0);
                        talnolorContext.getTalnolorApp().showDialog((de.talnolor.framework.DialogPage) locationTask);
                    }
                } else if (!hasLageplan()) {
                    de.talnolor.android.livemap.MapScreen displayView = de.talnolor.android.livemap.MapScreen.create(talnolorContext, this);
                    displayView.showLocation(location);
                    if (!AppConfig.mapsDisabled) {
                        talnolorContext.getTalnolorApp().showScreen(displayView, this, requestCodeSeven);
                    } else {
                        talnolorContext.getTalnolorApp().showDialog(new de.talnolor.framework.ConnectionTask(talnolorContext, de.talnolor.framework.MessageStrings.getString("CAP_HINT"), de.talnolor.framework.MessageStrings.getString("LAGEPLAN_NOT_AVAIL"), this, 0));
                    }
                } else {
                    talnolorContext.getTalnolorApp().showScreen(new LanguageChooserScreen(talnolorContext, location, lageplanCache, this), this, requestCodeSeven);
                }
            } else if (stop == connectionsItem) {
                RequestState.reset(talnolorContext, requestCodeSeven);
                // The departure code is used when this location is the journey's departure point
                // at journeyIndex. Otherwise the arrival code is used, and onLocationResult builds
                // a search around the reference train.
                if (journeyProvider.getDepartureName(journeyIndex).equals(location.getName())) {
                    resolveAndDeliver(talnolorContext, location, connectionsCode, this, locationId, this);
                } else {
                    resolveAndDeliver(talnolorContext, location, connectionsArrivalCode, this, locationId, this);
                }
            } else if (stop == navigationItem) {
                resolveAndDeliver(talnolorContext, location, navigationCode, this, locationId, this);
            } else if (stop == radarItem) {
            } else if (stop == favoriteAddItem) {
                resolveAndDeliver(talnolorContext, location, favoriteAddCode, this, locationId, this);
            } else if (stop == favoriteRemoveItem) {
                resolveAndDeliver(talnolorContext, location, favoriteRemoveCode, this, locationId, this);
            } else if (stop == arItem) {
                AppConfig.startAugmentedReality(talnolorContext, location);
            } else {
                // Any row not matched above returns to the calling screen with requestCodeNine.
                talnolorContext.getTalnolorApp().showScreen(screenContext, this, requestCodeNine);
            }
        } else if (command == stationSearchKey) {
        }
    }

    /**
     * Makes sure the location has request parameters before it is passed to
     * target.onLocationResult. It tries the planner copy first, then AppConfig.resolveLocation. It
     * returns without calling the target when resolving yields null. If a list screen is shown
     * instead, the list later reports to the same target and action.
     */
    public static void resolveAndDeliver(final de.talnolor.framework.TalnolorContext context, Location locationIn, final int action, final BoardActions target, final int locId, final de.talnolor.framework.TalnolorFragment mainScreen) {
        Location location;
        // A location that already has request parameters is delivered unchanged. Otherwise the
        // planner copy is tried, and parameters are checked again before the slower resolve step.
        if (locationIn.getRequestParams() == null) {
            if (context.getMainContext().isPlannerEnabled()) {
                Location plannerLocation = de.talnolor.framework.PlanManager.loadLocation(locationIn.parseId(), locationIn.getName());
                if (plannerLocation != null) {
                    locationIn = plannerLocation;
                }
            }
            if (locationIn.getRequestParams() == null) {
                // AppConfig.resolveLocation gets the target and action as well. A null result
                // means nothing is delivered from here.
                Location l = AppConfig.resolveLocation(context, locationIn, mainScreen, target, action);
                if (l == null) {
                    return;
                }
                // A resolved location that still has no parameters opens a SearchResultList when
                // the main context uses location lists. The list gets locId only when it is
                // non-zero. With lists off, the location is delivered even without parameters.
                if (l.getRequestParams() == null && context.getMainContext().useLocationList()) {
                    SearchResultList choice = new SearchResultList(context, l, target, action, mainScreen);
                    if (locId != 0) {
                        choice.setLocationId(locId);
                    }
                    context.getTalnolorApp().showScreen(choice, mainScreen, 7);
                    return;
                }
                location = l;
            } else {
                location = locationIn;
            }
        } else {
            location = locationIn;
        }
        target.onLocationResult(location, action);
    }

    @Override
    public void onLocationResult(final Location location2, final int action) {
        // Any delivered type 98 location restarts the shared timer, whatever the action.
        if (location2.getLocType() == 98) {
            refreshTimer.start(90000L, 60000L);
        }
        // requestCodeSeven and actionFour are handled first and never switch this page's location.
        // Every other action goes through the switch below.
        if (action == requestCodeSeven) {
            talnolorContext.getTalnolorApp().showScreen(new LocationInfoPage(talnolorContext, location2, screenContext), this, requestCodeNine);
        } else if (action == actionFour) {
            DepartureRequestScreen drs = new DepartureRequestScreen(talnolorContext, null);
            if (location2.getLocType() == 1) {
                drs.onLocationResult(location2, 1);
            } else {
                talnolorContext.getTalnolorApp().showScreen(drs, null, "departure", 12);
            }
        } else {
            // The switch happens only for non-98 pages and only when a different Location object
            // arrives; an equal copy still counts as different. It clears refreshPending and sends
            // the hidden station search command.
            if ((this.location.getLocType() != 98) && this.location != location2) {
                refreshPending = false;
                this.location = location2;
                onCommand(stationSearchKey, this);
            }
            if (action == mapModeOne) {
                // The POI1 property decides between the POI map screen and a nearby list.
                // mapModeTwo below makes the same choice but asks for the map view at once.
                if (talnolorContext.getMainContext().hasProperty("POI1")) {
                    PoiMapScreen map = new PoiMapScreen(talnolorContext, this, this, requestCodeSeven, location2);
                    map.setOwnPosition(location2 == selectedLocation);
                    talnolorContext.getTalnolorApp().showScreen(map, this, requestCodeSeven);
                } else {
                    SearchResultList list = new SearchResultList(talnolorContext, location2, this, requestCodeSeven, this, 2, "");
                    list.setFromMap(location2 == selectedLocation);
                    talnolorContext.getTalnolorApp().showScreen(list, this, requestCodeSeven);
                }
            } else if (action == mapModeTwo) {
                if (talnolorContext.getMainContext().hasProperty("POI1")) {
                    PoiMapScreen map = new PoiMapScreen(talnolorContext, this, this, requestCodeSeven, location2);
                    map.showMap();
                    talnolorContext.getTalnolorApp().showScreen(map, this, requestCodeSeven);
                } else {
                    SearchResultList list = new SearchResultList(talnolorContext, location2, this, requestCodeSeven, this, 2, "");
                    list.markMapPending();
                    talnolorContext.getTalnolorApp().showScreen(list, this, requestCodeSeven);
                }
            } else if (action == actionThree) {
                de.talnolor.android.livemap.MapScreen displayView = de.talnolor.android.livemap.MapScreen.create(talnolorContext, this);
                displayView.showLocation(location2);
                talnolorContext.getTalnolorApp().showScreen(displayView, this, requestCodeSeven);

            } else if (action == connectionsCode) {
                String title = de.talnolor.framework.MessageStrings.getString("AN_AB_ABFAHRTEN") + ": " + de.talnolor.framework.MessageStrings.getString("AN_AB_DIRECTION") + " " + journeyProvider.getDirection(journeyIndex);
                SearchRequest searchRequest = new SearchRequest(location2, title, new TimeOfDay());
                int[] time = journeyProvider.getArrivalCoordinates(journeyIndex);
                // The stop uses the journey's direction and departure id. Its last two arguments
                // come from the first two entries of getArrivalCoordinates, or 0 for both when the
                // array is null or shorter than two.
                searchRequest.setStops(new Location[]{new Location(journeyProvider.getDirection(journeyIndex), journeyProvider.getDepartureId(journeyIndex), (time != null && time.length >= 2) ? time[0] : 0, (time != null && time.length >= 2) ? time[1] : 0)});
                searchRequest.setMode(0);
                ConnectionRequest.showConnection(talnolorContext, searchRequest, this);
            } else if (action == connectionsArrivalCode) {
                // journeyFlag is used here as the arrival reference time. The departure time of
                // the reference train comes from getTime at journeyIndex.
                TimeOfDay time = TimeOfDay.create(journeyProvider.getDate(), journeyFlag);
                String title = de.talnolor.framework.MessageStrings.format("CONNECTION_REF_TRAIN_ARR", new String[] { journeyProvider.getTrainName(journeyIndex), time.toTimeString() });
                SearchRequest searchRequest = new SearchRequest(location2, title, time);
                TimeOfDay time_deparr = TimeOfDay.create(journeyProvider.getDate(), journeyProvider.getTime(journeyIndex));
                searchRequest.setReferenceTrain(journeyProvider.getTrainName(journeyIndex), time_deparr, journeyProvider.getTrainNumber(journeyIndex), journeyProvider.getDepartureId(journeyIndex));
                // A Departure with a journey reference passes its name, date and time. A
                // TrainJourney passes its mode at journeyIndex instead.
                if (journeyProvider instanceof Departure && ((Departure) journeyProvider).hasJourneyReference()) {
                    searchRequest.setJourneyReference(((Departure) journeyProvider).getJourneyName(), ((Departure) journeyProvider).getJourneyDate(), ((Departure) journeyProvider).getJourneyTime());
                } else if (journeyProvider instanceof de.talnolor.framework.TrainJourney) {
                    searchRequest.setMode(((de.talnolor.framework.TrainJourney) journeyProvider).getMode(journeyIndex));
                }
                searchRequest.setMode(0);
                ConnectionRequest.showConnection(talnolorContext, searchRequest, this);
            }
            // Checked apart from the chain above. Each action has one value, so at most one branch
            // in the whole method runs for it.
            if (action == requestCodeEight) {
                talnolorContext.getTalnolorApp().showScreen(new SearchResultList(talnolorContext, location2, this, actionFour, this, 2, ""), this, requestCodeSeven);
            }
            if (action == requestCodeNine) {
                // Lists matches whose choice is delivered to a new ConnectionRequestScreen under
                // actionThree.
                talnolorContext.getTalnolorApp().showScreen(new SearchResultList(talnolorContext, location2, new ConnectionRequestScreen(talnolorContext), actionThree, this, 2, ""), this, requestCodeSeven);
            } else if (action == navigationCode) {
                // The page is shown again before the route is handed to the maps app, with no
                // start location.
                talnolorContext.getTalnolorApp().showScreen(this, this, requestCodeNine);
                talnolorContext.getTalnolorApp().showRouteInMaps(null, location2, Boolean.valueOf(false));
            } else if (action == favoriteAddCode) {
                // Uses this.location, which the switch above has already set to location2 on
                // non-98 pages. The location is stored first only when its name is not yet known
                // to LocationResolver.
                if (!LocationResolver.exists(talnolorContext, location.getName())) {
                    LocationResolver.rememberLocation(talnolorContext, location);
                }
                FavoritesListScreen.markStationFavorite(talnolorContext, location);
                refreshFavoriteButtons();
                talnolorContext.getTalnolorApp().showScreen(this, this, requestCodeNine);
            } else if (action == favoriteRemoveCode) {
                FavoritesListScreen.removeFavorite(talnolorContext, location);
                refreshFavoriteButtons();
            }
        }
    }

    @Override
    public void onResumeContent() {
        super.onResumeContent();
        // Pairs with the stop in onPauseContent, so the timer only runs while the page is shown.
        if (location.getLocType() == 98) {
            refreshTimer.start(90000L, 60000L);
        }
        // Type 1 pages send the hidden station search command on each resume unless a refresh is
        // pending. The favorite rows are then synced with the stored state.
        if (location.getLocType() == 1 && !refreshPending) {
            onCommand(stationSearchKey, this);
        }
        refreshFavoriteButtons();
    }

    @Override
    public void onPauseContent() {
        super.onPauseContent();
        refreshTimer.stop();
    }

    /**
     * Looks up the plan table by location name, "_0_" and the CNF_LANG_KEY2 string. For example,
     * name Nord and language value en give the key Nord_0_en. If loadTable returns null, the cache
     * stays null and the next call loads it again.
     */
    public boolean hasLageplan() {
        boolean result = false;
        if (lageplanCache == null) {
            lageplanCache = de.talnolor.framework.MessageStrings.loadTable(talnolorContext, "haf_lageplan");
        }
        if (lageplanCache != null && lageplanCache.get(location.getName() + "_0_" + de.talnolor.framework.MessageStrings.getString("CNF_LANG_KEY2")) != null) {
            result = true;
        }
        return result;
    }

    @Override
    public void onAction(int eventCode) {
        // Code 0 is the code given to the QuestionDialog, the hint ConnectionTask and the error
        // dialog built in this class. Any of them brings this page back to the front.
        if (eventCode == 0) {
            talnolorContext.getTalnolorApp().showScreen(this, this, requestCodeNine);
        }
    }

    @Override
    public void run() {
        // Builds the tile map for locationId. For a journey with flag -1 it first fetches overlay
        // data, so it can be called directly or run under the QuestionDialog.
        int tmpJourneyIndex = journeyIndex;
        byte[] im = null;
        String serverURL = MapSettings.getInstance(talnolorContext).getServerUrl();
        String mapID = MapSettings.getInstance(talnolorContext).getMapId(locationId);
        de.talnolor.tiles.model.source.TileSource mapURL = new de.talnolor.tiles.model.source.TileSource(0, 5, 256, mapID, serverURL);
        de.talnolor.tiles.views.TileMapView mapView = new de.talnolor.tiles.views.TileMapView(talnolorContext, this, mapURL);
        // The overlay URL is the server URL, the map id, "/d/" and locationId. It may gain a
        // platform part for the arrival, then "_" and locationId, then a platform part for the
        // departure.
        if (journeyProvider != null && journeyFlag == -1) {
            String imageURL = serverURL + "/" + mapID + "/d/" + locationId;
            // At index 0 there is no earlier section, so no arrival platform part is added.
            if (tmpJourneyIndex - 1 < 0) {
            } else {
                // The live platform comes first; when it reads "---", the scheduled arrival
                // platform is used instead. Only ASCII letters and digits are copied, so "12 b"
                // becomes "12b".
                String nidloc = journeyProvider.getRealtimePlatform(tmpJourneyIndex - 1, false);
                if (nidloc.equals("---")) {
                    nidloc = journeyProvider.getArrivalPlatform(tmpJourneyIndex - 1);
                }
                if (!nidloc.equals("---")) {
                    imageURL += "_" + ("Gleis");
                    for (int b = 0; b < nidloc.length(); b++) {
                        char curchar = nidloc.charAt(b);
                        if ((curchar >= 'a' && curchar <= 'z') || (curchar >= 'A' && curchar <= 'Z') || (curchar >= '0' && curchar <= '9')) {
                            imageURL += curchar;
                        }
                    }
                }
            }

            // Example: server S, map M, id 42, arrival platform "4a" and no departure platform
            // give S/M/d/42_Gleis4a_42.
            imageURL += "_" + locationId;

            // The departing platform is read only while the index is inside the section count. At the
            // last stop only the arrival part is added.
            if (tmpJourneyIndex < journeyProvider.getSectionCount()) {
                String nidloc = journeyProvider.getRealtimePlatform(tmpJourneyIndex, true);
                if (nidloc.equals("---")) {
                    nidloc = journeyProvider.getDeparturePlatform(tmpJourneyIndex);
                }
                if (!nidloc.equals("---")) {
                    imageURL += "_" + ("Gleis");
                    for (int b = 0; b < nidloc.length(); b++) {
                        char curchar = nidloc.charAt(b);
                        if ((curchar >= 'a' && curchar <= 'z') || (curchar >= 'A' && curchar <= 'Z') || (curchar >= '0' && curchar <= '9')) {
                            imageURL += curchar;
                        }
                    }
                }
            }

            // This branch runs only when the user opened a plan for a stop that has a journey.
            // onCommand then created locationTask before starting this Runnable. When
            // journeyProvider is null, run() is called directly and never reaches here, so
            // locationTask may still be null.
            try {
                im = locationTask.getRequestContext().fetch(imageURL, null);
            } catch (TalnolorError me) {
                // On a failed fetch an error dialog is shown only if the user has not cancelled
                // the load. Either way the method returns without showing the map.
                if (!locationTask.isCancelled()) {
                    talnolorContext.getTalnolorApp().showDialog(me.createErrorDialog(talnolorContext, this, 0));
                }
                return;
            }

            // If decoding fails, the overlay gets the fixed text "nojson" instead of decoded
            // content.
            String content = "nojson";
            try {
                content = BoardFormat.decode(im);
            } catch (Exception ioe) {
            }
            mapView.setOverlayData(content);
        }
        // Reached without a journey, or after a successful fetch. The map opens under
        // requestCodeSeven like the other map screens.
        talnolorContext.getTalnolorApp().showScreen(mapView, this, requestCodeSeven);
    }
}
