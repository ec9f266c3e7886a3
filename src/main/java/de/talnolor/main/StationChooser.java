package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ChoiceRowView;
import de.talnolor.framework.OfflineButton;
import de.talnolor.framework.GpsManager;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PlanManager;
import de.talnolor.framework.RadarItem;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.StationSearchTask;

import java.util.Vector;

/**
 * This page lets the user select one of the stations found near a location, which is shown
 * by a radar.
 */
public class StationChooser extends StartScreen implements MenuHandler, BoardActions, Runnable
{
    /**
     * The two states are only read by run(): standby searches stations, waiting opens the location
     * info of the current location.
     */
    private static final int standby = 0;
    private static final int waiting = 1;
    /** Decides what run() does: search stations or show the location info. */
    private int state;

    /** The list of stations shown by this page. */
    private Vector stations;

    /** The view shown if no stations were found, or during search. */
    private OfflineButton emptyCard;

    /** The row used to choose another station. */
    private JourneyStop chooser;

    /** The location who's station is to be selected. */
    Location location;

    /** Indicates if the found stations are shown as radar items. */
    private boolean checkable = false;

    /** The type of station we are trying to find. */
    private final int stationMode = 7;

    /** The menu item attached to the choice row. */
    private MenuEntry chooseCmd = new MenuEntry(MessageStrings.get(""), MenuEntry.ACTION, 4);
    
    /** The menu item to change to the augmented reality station screen. */
    private final MenuEntry arCmd = new MenuEntry(MessageStrings.get("AR"), MenuEntry.ACTION, 7);

    /** The manager providing us with GPS location if applicable. */
    GpsManager gpsManager;

    /** Radar item which shows the location of the station search. */
    private RadarItem radarItem;

    /** The page to return to on back, or null. */
    private TalnolorFragment caller;

    /** The id of the given location. */
    private int requestId;

    /**
     * Creates a new StationChooser.
     * 
     * @param context the TalnolorContext
     * @param loc     the location to search a station for
     * @param caller  the page to return to on back, or null to go back to a station search at the
     *                current position
     */
    public StationChooser(TalnolorContext context, Location loc, TalnolorFragment caller)
    {
        // The menu handler must be set after the menu items are added so that both open and back
        // reach onAction.
        super(context);
        this.caller = caller;
        addMenuItem(selectCommand);
        addMenuItem(backCommand);
        setMenuHandler(this);

        radarItem = new RadarItem(talnolorContext, null, MessageStrings.get("GPS_RADAR"), true, 255);

        location = loc;
        gpsManager = GpsManager.getInstance(talnolorContext);
        // The id is taken from the given location before it may be replaced by a stored favourite,
        // so the favourite lookup uses the id of the original location.
        requestId = location.parseId();
        // use a stored favourite instead of the given location if there is one
        if (talnolorContext.getMainContext().isOfflineAvailable())
        {
            Location fav = PlanManager.loadLocation(requestId, location.getName());
            if (fav != null)
            {
                location = fav;
                location.setFavourite(true);
                // A favourite loaded from the plan data is resolved again, since its stored
                // coordinates and names may be incomplete.
                LocationResolver.resolve(talnolorContext, location);
            }
        }
        // valid location given? -> show a nice radar
        boolean valid = location.getLocType() != 98 && (location.getCoordX() != 0 || location.getCoordY() != 0);
        // A location of type 98 or with both coordinates 0 has no fixed position, so the radar
        // keeps its defaults.
        if (valid)
        {
            radarItem.setLocation(location);
            radarItem.setEditable(true);
            radarItem.setKey("no select");
            radarItem.setShowIcon(false);
            radarItem.setStyle("TA_RADAR");
        }
        
        // for a GPS based location, offer the AR menu entry if configured
        if (location.getLocType() == 98 && "1".equals(talnolorContext.getMainContext().getProperty("LOCATIONINFO_SHOW_AR")))
        {
            AppConfig.setIcon(arCmd, new ImageButtonDef(talnolorContext, "haf_ic_ar"));
            addMenuItem(arCmd);
        }
    }

    /**
     * A menu item of the page or one of the choosers has been activated. The choice row opens
     * the station search, a station of the list opens its location info.
     *
     * @param cmd the item activated
     * @param src the page sending the message
     */
    @Override
    public void onCommand(MenuEntry cmd, TalnolorFragment src)
    {
        JourneyStop item = getSelectedItem();
        if (cmd == backCommand)
        {
            // With a caller, or for a GPS location, back returns to the caller; a null caller is
            // pushed as it is.
            if (caller != null || location.getLocType() == 98)
            {
                talnolorContext.getTalnolorApp().showScreen(caller, caller, 9);
            }
            // no caller: go back to a station search at the current position
            else
            {
                // Without a caller, a fresh location of type 98 makes the new chooser search at
                // the current GPS position.
                Location newLoc = new Location();
                newLoc.setLocType(98);
                talnolorContext.getTalnolorApp().showScreen(new StationChooser(talnolorContext, newLoc, null), null, 9);
            }
        }
        else if (cmd == selectCommand && item == chooser)
        {
            // the choose station row: open the station search
            StationSearchTask f = new StationSearchTask(talnolorContext, this, this, 7, location);
            talnolorContext.getTalnolorApp().postPage((TalnolorFragment)f);
        }
        // a location in the list selected: show its location info
        else if (cmd == selectCommand)
        {
            // The tag of every list row is the Location it was built from, set in
            // rebuildChoices().
            Location selectedLoc = (Location)getSelectedItem().getValue();
            LocationInfoPage.openJourneyLocation(talnolorContext, selectedLoc, null, location.parseId(), this, null, 0, 0);
        }
        else if (cmd == arCmd)
        {
            // opens the AR view for the given location
            AppConfig.startAugmentedReality(talnolorContext, location);
        }
    }

    /**
     * Message sent from StationSearchTask when user chose a new station to start the search on.
     * A new StationChooser for this station is pushed.
     */
    @Override
    public void onLocationResult(Location location, int mode)
    {
        // Each chosen station gets its own chooser without a caller, so back from it goes to a
        // search at the current position.
        talnolorContext.getTalnolorApp().showScreen(new StationChooser(talnolorContext, location, null), null, 12);
    }

    /**
     * The station chooser became visible. If the list of stations is empty, start
     * a new search of stations. Otherwise, in tablet layout and if this page is on top,
     * the title of the stack is reset.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        rebuildChoices();
        // A null list means no search has run yet or the last one failed; the empty card starts
        // the search, which calls run() in standby.
        if (stations == null)
        {
            state = standby;
            emptyCard.showPrompt(MessageStrings.get("CP2W_ASK_INET"), this, this, true, null);
        }
        else if (de.talnolor.framework.Screen.tablet && talnolorContext.getTalnolorApp().getVisiblePage(true) == this)
        {
            // Waiting makes a later run() open the location info instead of searching again.
            state = waiting;
            setTitle("");
        }
    }

    /**
     * The page is paused, hence switch off the GPS.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Tracking started by startRadar() or a GPS fix would keep running otherwise; this is the
        // only place it is stopped.
        gpsManager.stop();
    }

    /**
     * Rebuilds the entries of the page: the choice row, the radar for a given location,
     * followed by the stations found or the empty card.
     */
    private void rebuildChoices()
    {
        // The selection index is kept across the rebuild, so the rows before the list must stay in
        // the same order.
        int selected = getSelectedIndex();
        Vector ritems = new Vector();
        chooser = new ChoiceRowView(talnolorContext,
                new JourneyStop[]
        { new JourneyStop(talnolorContext, null, new String[]
            { MessageStrings.get("SL_CHOOSESTATION") }, new String[]
            { "BL" }), new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "LISTE"), "") }, new JourneyStop[]
        { new JourneyStop(talnolorContext, null, new String[]
            { location.getName() }, new String[]
            { " L" }), new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "UNKNOWN"), "") }, chooseCmd, this);
        chooser.setStyle("TA_GROUP_TOP");
        ritems.addElement(chooser);
        
        //only show Radar for non-GPS locations
        boolean valid = location.getLocType() != 98;
        if (valid)
        {
            radarItem = new RadarItem(talnolorContext, null, MessageStrings.get("GPS_RADAR"), true, 255);
            radarItem.setLocation(location);
            radarItem.setEditable(true);
            radarItem.setKey("no select");
            radarItem.setShowIcon(false);
            radarItem.setStyle("TA_RADAR");
            ritems.addElement(radarItem);
        }
        if (stations != null)
        {
            for (int i = 0; i < stations.size(); i++)
            {
                Location stop = (Location)stations.elementAt(i);
                int type = stop.getLocType();
                String icon;
                // Without a lookup id the icon follows the location type: 1 station, 2 address, 3
                // POI, anything else UNKNOWN.
                if (stop.getLookupId() == null || stop.getLookupId().length() == 0)
                {
                    icon = "UNKNOWN";
                    if (type == 1)
                    {
                        icon = "STATION";
                    }
                    else if (type == 2)
                    {
                        icon = "ADDRESS";
                    }
                    else if (type == 3)
                    {
                        icon = "POI";
                    }
                }
                else
                    icon = stop.getLookupId();
                ImageButtonDef img = new ImageButtonDef(talnolorContext, "haf_map", icon);
                // An icon name without an image yields an empty definition, which is dropped so
                // the row shows no icon.
                if (img.isEmpty())
                    img = null;
                JourneyStop item;
                if (checkable)
                {
                    item = new RadarItem(talnolorContext, img, stop.getName(), true, 255);
                    ((RadarItem)item).setLocation(stop);
                    ((RadarItem)item).setEditable(true);
                }
                else
                {
                    item = new JourneyStop(talnolorContext, img, stop.getName());
                }
                // The value of getType() is shown as a distance in metres; 0 shows none. For
                // example 850 gives "[850m]" and 1250 gives "[1.3km]".
                if (stop.getType() != 0)
                {
                    String dist = stop.getType() < 1000F ? "[" + stop.getType() + "m" : "[" + String.format("%.1f", stop.getType() / 1000f) + "km";
                    dist = dist + "]";
                    item.setInfoText(dist);
                }
                item.setMaxLines(1);
                // A single row gets the button style; otherwise the first, last and middle rows
                // get top, last and member styles.
                if (stations.size() == 1)
                    item.setStyle("TA_LIST_BUTTON");
                else if (i == 0)
                    item.setStyle("TA_LIST_TOP");
                else if (i == stations.size() - 1)
                    item.setStyle("TA_LIST_LAST");
                else
                    item.setStyle("TA_LIST_MEMBER");
                item.setValue(stop);
                ritems.addElement(item);
            }
        }
        else
        {
            // The empty card is created once and reused, since it holds the search text read by
            // searchStations().
            if (emptyCard == null)
            {
                emptyCard = new OfflineButton(talnolorContext, null, null, "");
            }
            emptyCard.setScreen(this);
            emptyCard.setKey("no select");
            ritems.addElement(emptyCard);
        }
        // The rows are copied into an array because setItems() takes a JourneyStop array.
        JourneyStop[] items = new JourneyStop[ritems.size()];
        ritems.copyInto(items);
        setItems(items, selected);
    }

    /**
     * Runs in background to search for nearby stations, or to show the location info.
     */
    @Override
    public void run()
    {
        // standby: search stations, waiting: show the location info
        if (state == standby)
        {
            // we use the GPS location instead of original location in case we
            // have a
            // user location
            if (location.getLocType() == 98)
            {
                // GPS results are shown as radar items so each station can be shown on its own
                // radar.
                checkable = true;
                // Both coordinates 0 means no position yet, so a fix is requested first.
                if (gpsManager.getY() == 0 && gpsManager.getX() == 0)
                    gpsManager.requestFix();
                int x = gpsManager.getX();
                int y = gpsManager.getY();
                // no position available yet: keep tracking until one arrives
                if (gpsManager.getY() == 0 && gpsManager.getX() == 0)
                    startRadar();
                // The coordinates are written even when both are 0, so the first search may run at
                // 0,0.
                location.setCoordX(x);
                location.setCoordY(y);
            }
            searchStations(location);
        }
        else if (state == waiting)
        {
            LocationInfoPage.openJourneyLocation(talnolorContext, location, null, location.parseId(), this, null, 0, 0);
        }
    }

    /**
     * Starts GPS tracking which feeds new positions into the station search. The tracking
     * is switched off when the page is paused.
     */
    private void startRadar()
    {
        // Tracking keeps running until onPause() stops it.
        gpsManager.startTracking(10000L, 1000, 60000L, new GpsRadarListener(this));
    }

    /**
     * Starts station search at the given location and displays information
     * about the location.
     */
    void searchStations(Location locationParameter)
    {
    	// The location info is opened before the search, with the id of this page's location
    	// rather than of the parameter.
    	LocationInfoPage.openJourneyLocation(talnolorContext, locationParameter, null, location.parseId(), this, null, 0, 0);
        try
        {
            // The request context comes from the empty card, so emptyCard must exist; onResume()
            // calls rebuildChoices(), which creates it, before any search.
            stations = PoiSearcher.search(talnolorContext, emptyCard.getRequestContext(), locationParameter, 2, "", 0);
        }
        catch (Exception e)
        {
            // On failure the list becomes null, so the next rebuild shows the empty card again.
            stations = null;
        }
        rebuildChoices();
    }
}
