/*
 * Lists the candidate locations for a location query and passes the chosen one to a BoardActions
 * target under a fixed target index. When the screen resumes without results it starts a thread on
 * itself: the first run (state 0) shows a QuestionDialog and moves to state 1, and a run in state
 * 1 searches through PoiSearcher with that dialog's request context. One result in mode 0 goes
 * straight to the target, several build a selectable list, and none shows an error. Map commands
 * schedule a DelayedTask, and trigger opens a MapScreen. The static findPois, fetchPois and
 * fetchLocation build request URLs with UrlBuilder, fetch them and parse the responses into
 * Location vectors.
 */
package de.talnolor.main;

import de.talnolor.framework.Screen;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.LocalSearchScreen;
import de.talnolor.framework.RadarItem;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PlanManager;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.QuestionDialog;
import de.talnolor.framework.Setup;
import de.talnolor.framework.SessionHandler;
import de.talnolor.framework.StartScreen;
import de.talnolor.android.livemap.MapScreen;

import java.util.Timer;
import java.util.Vector;

/**
 * Screen for the list of results to a location query; allows the selection of an entry from the results;
 * if the results come from a local search, manages global searches for the selected target location 
*/
public class SearchResultList extends StartScreen implements MenuHandler, BoardListener, ActionListener, Runnable
{
    /**
     * Dialog whose request context the search runs with; its cancelled flag is checked after every
     * search step so a dismissed dialog stops all further screen changes.
     */
    private QuestionDialog dialog;
    /**
     * Location objects from the last search; null means nothing is loaded yet, which makes
     * onResumeContent start a new search.
     */
    private Vector results = null;
    private JourneyStop[] items = null;
    /**
     * Step for the next run call: 0 shows the dialog, 1 performs the search.
     */
    private int state = 0;
    /**
     * A value of -1 means no id; otherwise run first searches by this id before falling back to
     * the query.
     */
    private int locationId = -1;
    private MenuEntry mapCommand = new MenuEntry(MessageStrings.get("DET_SHOW_MAP"), MenuEntry.DEFAULT_TYPE, 3);
    private MenuEntry startCommand = new MenuEntry(MessageStrings.get("AS_START"), MenuEntry.DEFAULT_TYPE, 2);
    private MenuEntry destCommand = new MenuEntry(MessageStrings.get("AS_ZIEL"), MenuEntry.DEFAULT_TYPE, 3);
    private MenuEntry mapTextCommand = new MenuEntry(MessageStrings.get("MAP_TEXT_MAP"), MenuEntry.DEFAULT_TYPE, 5);
    /**
     * When set, buildResultList ends by issuing mapCommand, and trigger opens the map returning to
     * listener, then clears the flag.
     */
    private boolean mapPending = false;
    /**
     * Together with a non-null filter, makes buildResultList create RadarItem rows instead of
     * plain JourneyStop rows.
     */
    private boolean fromMap = false;
    TalnolorContext hc;

    private String sessionId;

    /**
     * Extra "show map" row; onCommand and trigger recognise it by identity, not by its data.
     */
    private JourneyStop mapItem;
    private Location query;
    private TalnolorFragment listener;
    private BoardActions target;
    private int targetIndex;
    /**
     * Passed to PoiSearcher; only mode 0 lets a single result skip the list and go straight to the
     * target.
     */
    private int mode;
    /**
     * A non-null filter adds the map row on phones and, with fromMap, switches rows to RadarItem.
     */
    private String filter;

    public SearchResultList(TalnolorContext hc, Location query, BoardActions target, int targetIndex, TalnolorFragment listener)
    {
        super(hc);

        this.hc = hc;
        // Screens opened from here are shown on the app's current stack unless the session
        // constructor overrides this.
        sessionId = hc.getTalnolorApp().getCurrentStackName();

        AppConfig.setIcon(mapCommand, new ImageButtonDef(hc, "haf_options", "MAP"));
        mapItem = new JourneyStop(hc, MessageStrings.get("DET_SHOW_MAP"));

        this.query = query;

        this.listener = listener;
        this.target = target;
        this.targetIndex = targetIndex;

        addMenuItem(backCommand);
        addMenuItem(selectCommand);
        setMenuHandler(this);
        editable = false;

        // The title reads query.toString(), so every constructor needs a non-null query.
        setTitle(MessageStrings.get("LVL_CAP") + ": " + query.toString());
    }

    public SearchResultList(TalnolorContext hc, Location query, BoardActions target, int targetIndex,
            TalnolorFragment listener, int mode, String filter)
    {
        this(hc, query, target, targetIndex, listener);

        this.mode = mode;
        this.filter = filter;

        // A query with a track gets no map command, matching buildResultList, which also leaves
        // out the map row then.
        if (query.getTrack() == null)
        {
            addMenuItem(mapCommand);
        }
    }

    public SearchResultList(TalnolorContext hc, Location query, BoardActions target, int targetIndex,
                            TalnolorFragment listener, String aSessionId)
    {
        this(hc, query, target, targetIndex, listener);
        // Used for nested result lists so they stay on the stack of the screen that opened them.
        this.sessionId = aSessionId;
    }

    public void setFromMap(boolean fromMap) {
        this.fromMap = fromMap;
    }

    /**
     * <p>Opens the map as soon as the result list has been built.</p>
     */
    public void markMapPending()
    {
        mapPending = true;
    }

    @Override
    public void onCommand(MenuEntry comp, TalnolorFragment src)
    {
    	Location selection = null;
    	
        if (comp == backCommand)
        {
            // Back first closes an open filter view; only when none is open does it return to
            // listener.
            if (isFilterViewOpen())
                closeFilterView();
            else
    	        hc.getTalnolorApp().showScreen(listener, this, sessionId, 9);
        }
        else if (comp == selectCommand)
        {
            // The "so" tag marks the online-search row appended by buildResultList; choosing it
            // drops the cached results and shows the dialog itself, setting state 1 so the next
            // run searches at once instead of showing a second dialog.
            if (getSelectedItem().getTag() != null && getSelectedItem().getTag().equals("so"))
            {
                setSelectedIndex(0);

                results = null;
                dialog = new QuestionDialog(hc, MessageStrings.get("LV_ASK_VERIFY"), this, this, 1);
                state = 1;
                hc.getTalnolorApp().showDialog(dialog);
            }
            else if (getSelectedItem() == mapItem)
            {
                // The map row sits at index 0, so index 1 is the first real result; the map
                // command then runs with that row selected.
                setSelectedIndex(1);
                onCommand(mapCommand, src);
            }
            else
            {
				try
				{
				    // A row without Location data leaves selection null, so the command does
				    // nothing.
				    selection = (Location) getSelectedItem().getData();
				}
				catch (Exception e)
				{
				}

				if (selection != null)
				{
                    // A selected location is refined further: a nested list for it is opened with
                    // the same target, index and session.
                    if (selection.isSelected())
                    {
                        SearchResultList nextScreen = new SearchResultList(hc, selection, target, targetIndex, listener, sessionId);
                        if (Screen.tablet)
                            hc.getTalnolorApp().postPage(nextScreen);
                        else {
                            hc.getTalnolorApp().showScreen(nextScreen, listener, sessionId, 7);
                        }
                    }
				    else
                    {
                        // Name und Displayname wieder umsetzen
                        if (query != null && query.getLocType() == 101)
                        {
                            // For loc type 101 the result takes the query's name as display name
                            // and the query's display name as name, keeping type 101 before the
                            // target sees it.
                            selection.setDisplayName(query.getName());
                            selection.setName(query.getDisplayName());
                            selection.setLocType(101);
                        }

                        // Ends this screen's job: the target receives the chosen location for the
                        // slot it asked for.
                        target.onLocationResult(selection, targetIndex);
                    }
				}
            }
        }
		else if ((comp == mapCommand) || (comp == mapTextCommand))
        {
            Location cursel = null;

            if (getSelectedItem() == mapItem)
                setSelectedIndex(1);

            // The query wins whenever it is set; the selected row's data is only a fallback.
            if (query != null)
            {
                cursel = query;
            }
            else
            {
                try
                {
                    cursel = (Location) getSelectedItem().getData();
                }
                catch (Exception e)
                {
                    // muss nochmal abgefangen werden
                }
            }

            // keine Selektion -> Abflug (falls vorhanden) anzeigen...
            if (cursel == null && query.getCoordX() != 0 && query.getCoordY() != 0)
                cursel = query;

            if (cursel != null)
            {
                // The map opens from a timer thread with no delay; mapMode 0 stands for the map
                // command and 1 for the text-map command, and both go to DelayedTask with this
                // screen.
                Timer tmr = new Timer();
                int mapMode = 1;
                if (comp.equals(mapCommand))
                    mapMode = 0;

                tmr.schedule(new DelayedTask(hc, this, mapMode), 0);
            }
        }
		else if (comp.equals(startCommand) || comp.equals(destCommand))
		{
			try
			{
			    // Rows without Location data leave selection null and the command is ignored.
			    selection = (Location) getSelectedItem().getData();
			}
			catch (Exception e)
			{
			}

			if (selection != null)
			{
                // Name und Displayname wieder umsetzen
                if (query != null && query.getLocType() == 101)
                {
                    // Unlike a plain selection, the display name here keeps the selection's own
                    // name, while the name comes from the query.
                    selection.setDisplayName(selection.getName());
                    selection.setName(query.getDisplayName());
                    selection.setLocType(101);
                }

                // The choice is remembered, then passed to a new connection request screen as slot
                // 3 for start or 4 for destination.
                LocationResolver.rememberLocation(hc, selection);

			    ConnectionRequestScreen perfTo = new ConnectionRequestScreen(hc);
			    perfTo.onLocationResult(selection, (comp.equals(startCommand) ? 3 : 4));
			}
		}
    }

    @Override
    public void onResumeContent()
    {
	    super.onResumeContent();

	    // Resets the tag that trigger sets to "no select" while the map is shown.
	    mapItem.setTag("showMap");

        // Without results a new search starts on a fresh thread in state 0; cached results are
        // only redrawn, with no network access.
        if (results == null)
	    {
		    state = 0;
		    new Thread(this).start();
	    }
	    else
	    {
		    buildResultList();
	    }
    }

    private void buildResultList()
    {
        // The old index is handed to setItems so the selection survives a rebuild.
        int oldSel = getSelectedIndex();
        Vector vDis = new Vector();
        int j;
        JourneyStop stop;

        for (j = 0; j < results.size(); j++)
        {
            Location singleRes = (Location) results.elementAt(j);
            ImageButtonDef icon = BoardFormat.getLocationIcon(hc, singleRes);
            if (icon.isEmpty())
                icon = null;
            if (filter != null && fromMap)
            {
                stop = new RadarItem(hc, icon, singleRes.getName(), true, 0xff);
                ((RadarItem) stop).setLocation(singleRes);
                ((RadarItem) stop).setSelected(true);
            }
            else
            {
                stop = new JourneyStop(hc, icon, singleRes.getName());
            }
            // The type value is shown as a distance: 850 gives "[850m]", 1234 gives 1.234
            // formatted to one decimal, "[1.2km]" (separator per default locale); 0 shows no text.
            if (singleRes.getType() != 0)
            {
                String tmpStr;
                if (singleRes.getType() < 1000)
                {
                    tmpStr = "[" + singleRes.getType() + "m";
                }
                else
                {
                    tmpStr = String.format("%.1f", singleRes.getType() / 1000f);
                    tmpStr = "[" + tmpStr + "km";
                }
                tmpStr += "]";
                stop.setInfoText(tmpStr);
            }

            stop.setMaxLines(1);
            // Row styles give a grouped look: one result uses TA_LIST_BUTTON; with three results
            // the rows get TOP, MEMBER, LAST.
            if (results.size() == 1)
                stop.setStyle("TA_LIST_BUTTON");
            else if (j == 0)
                stop.setStyle("TA_LIST_TOP");
            else if (j == results.size() - 1)
                stop.setStyle("TA_LIST_LAST");
            else
                stop.setStyle("TA_LIST_MEMBER");

            // The Location kept as row data is what onCommand and trigger read back through
            // getData.
            stop.setData(singleRes);
            vDis.addElement(stop);
        }

        // show on map
        if (!Screen.tablet && filter != null)
        {
            mapItem.setTextStyles(new int[] {Setup.MAP_ITEM_STYLE});
            mapItem.setStyle("TA_NEXT");
            if (query.getTrack() == null)
            {
                vDis.insertElementAt(mapItem, 0);
            }
        }

        // search again online
        if (target instanceof LocalSearchScreen)
            if(hc.getMainContext().isOnlineSearchEnabled()) {
                stop = new JourneyStop(hc, new ImageButtonDef(hc, "haf_buttons", "WEITER"), MessageStrings.get("CMD_SEARCH_ONLINE"));
                stop.setTag("so");
                stop.setTextStyles(new int[] {Setup.ONLINE_ITEM_STYLE});
                stop.setStyle("TA_NEXT");
                vDis.addElement(stop);
            }

    	JourneyStop[] js = new JourneyStop[vDis.size()];
	    vDis.copyInto(js);
        setItems(js, oldSel);

	    // Runs after setItems so the map command finds a populated list.
	    if (mapPending)
	        onCommand(mapCommand, this);
	}

    /**
     * Returns an empty vector when online search is off and null if the request was cancelled
     * before fetching; throws SearchException when the parser reports an error.
     */
    private static Vector fetchLocation(TalnolorContext hc, RequestContext ctx, Location l)
            throws SearchException, TalnolorError
    {
        String lurl = "";
        Vector res = null;

        if (!hc.getMainContext().isOnlineSearchEnabled())
        {
            res = new Vector();
        }
        else
        {
            UrlBuilder ub = new UrlBuilder(hc.getMainContext().getConfig("URL_LOCATION_SERVER"),
                    hc.getMainContext().getConfig("URL_LOCATION_DOCUMENT"));
            ResponseParser parser = null;

            parser = new ResponseParser(hc);
            lurl = parser.buildQuery(hc, l);

            if (ctx.isCancelled())
            {
                res = null;
            }
            else
            {
                // The builder has no params, so its URL ends with the path and the query string is
                // appended here starting with '?'.
                lurl = UrlBuilder.localizeUrl(hc, ub.buildUrl()) + "?L=vs_tim&"
                        + lurl;

                res = parser.parse(ctx.fetch(lurl), false);
                if (parser.getError() != null)
                    throw new SearchException(parser.getError());
            }
        }

        return res;
    }

    // Queries POIs around a location or within a bounding box
    private static Vector fetchPois(TalnolorContext hc, RequestContext ctx, Location l, int loc, String type, int stopClass, boolean returnMen,
                                    boolean withBbox, int minx, int maxx, int miny, int maxy)
            throws SearchException, TalnolorError
    {
        String lurl = "";
        Vector res = new Vector();

        UrlBuilder ub = new UrlBuilder(hc.getMainContext().getConfig("URL_POI_SERVER"),
                hc.getMainContext().getConfig("URL_POI_DOCUMENT"));
        ub.addDeviceInfo(hc);

        ResponseParser parser;

        parser = new ResponseParser(hc);

        int top = 0;
        // Adds numbered key/value pairs URL_POI_KEY_0/URL_POI_VAL_0, _1 and so on, stopping at the
        // first index whose key is missing.
        while (hc.getMainContext().hasKey("URL_POI_KEY_" + top))
        {
            ub.addParam(hc.getMainContext().getConfig("URL_POI_KEY_" + top), hc.getMainContext().getConfig("URL_POI_VAL_" + top));
            ++top;
        }

        // UrlBuilder keeps params in a Hashtable by name, so a nonzero stopClass later replaces
        // this 30 with 1 under the same key.
        ub.addParam(hc.getMainContext().getConfig("URL_POI_NUMBER"), "30");
        
        if (stopClass != 0)
        {
            ub.addParam(hc.getMainContext().getConfig("URL_POI_STOPCLASS"), "" + stopClass);
            
            // ... that's all we need!
            ub.addParam(hc.getMainContext().getConfig("URL_POI_NUMBER"), "1");
        }

        if (l.getTrack() != null)
        {
            ub.addParam(hc.getMainContext().getConfig("URL_POI_ATTR"), l.getTrack());
        }
        
        ub.addParam(hc.getMainContext().getConfig("URL_POI_LOC"), "" + loc);

        // The bounding box is used only if asked for and its keys are configured; otherwise the
        // location's coordinates are the centre.
        if (withBbox && hc.getMainContext().hasKey("URL_POI_MINX"))
        {
            ub.addParam(hc.getMainContext().getConfig("URL_POI_MINX"), "" + minx);
            ub.addParam(hc.getMainContext().getConfig("URL_POI_MAXX"), "" + maxx);
            ub.addParam(hc.getMainContext().getConfig("URL_POI_MINY"), "" + miny);
            ub.addParam(hc.getMainContext().getConfig("URL_POI_MAXY"), "" + maxy);
        }
        else
        {
            ub.addParam(hc.getMainContext().getConfig("URL_POI_X"), "" + l.getCoordX());
            ub.addParam(hc.getMainContext().getConfig("URL_POI_Y"), "" + l.getCoordY());
        }

        // An empty type adds no parameter and leaves the type to the server.
        if (!type.equals("")) // default: serverseitig
            ub.addParam(hc.getMainContext().getConfig("URL_POI_TYPE"), type);

        // A cancelled request returns null without any network access.
        if (ctx.isCancelled())
        {
            res = null;
        }
        else
        {
            lurl = UrlBuilder.localizeUrl(hc, ub.buildUrl());

            res = parser.parse(ctx.fetch(lurl), returnMen);
            if (parser.getError() != null)
                throw new SearchException(parser.getError());
        }

        return res;
    }

    /**
     * <p>Queries a list of locations matching attribut loc around given query location or using bbox</p>
     *
     * @return list of locations matching given attributes, null if the request was cancelled
     * @throws SearchException
     */
    public static Vector findPois(TalnolorContext hc, RequestContext ctx, Location query, int loc, String type,
            int stopClass, boolean returnMen, boolean withBbox, int minx,
            int maxx, int miny, int maxy) throws SearchException, TalnolorError
    {

        // Null on cancellation before or after the fetch; an empty vector when no server, no
        // network and no offline data apply.
        Vector res;

        if (ctx.isCancelled())
        {
            res = null;
        }
        else
        {
            res = new Vector();

            if ((hc.getMainContext().hasLocationServer() && AppConfig.isNetworkAvailable(hc) && !Capabilities.isOfflineMode(hc)))
            {
                // loc 0 without a bounding box is a plain location lookup; anything else is a POI
                // query.
                if (loc == 0 && !withBbox)
                {
                    res = fetchLocation(hc, ctx, query);
                }
                else
                {
                    res = fetchPois(hc, ctx, query, loc, type, stopClass,
                            returnMen, withBbox, minx, maxx, miny, maxy);
                }

                if (ctx.isCancelled())
                {
                    res = null;
                }
                else
                {
                    // komplette Info holen...
                    if (res.size() == 1 && ((Location) res.elementAt(0)).isSelected())
                    {
                        // A single selected result is fetched again by fetchLocation to obtain its
                        // full details.
                        res = fetchLocation(hc, ctx, (Location) res.elementAt(0));
                    }
                }
            }
            else if (Capabilities.isOfflineMode(hc)
                    && hc.getMainContext().isOfflineAvailable())
            {
                // Offline mode with offline data uses locations from PlanManager instead of the
                // network.
                res = PlanManager.loadRelatedLocations(query);
            }
        }

        return res;
    }

    public void setResults(Vector vec)
    {
        // Liste leer?
        if (vec == null || vec.size()==0)
        	return;

        results = vec;
    }

    public Vector getResults()
    {
    	return results;
    }

    public void setLocationId(int id)
    {
        locationId = id;
    }

	@Override
	public void run()
	{
		// State 0 only opens the dialog; the search itself waits for a run in state 1.
		if (state == 0)
		{
		    dialog = new QuestionDialog(hc, MessageStrings.get("LV_ASK_VERIFY"), this, this, 1);
		    state = 1;
		    hc.getTalnolorApp().showDialog(dialog);
		}
		else if (state == 1)
		{
			try
			{
				if (dialog.isCancelled())
				    return;

				// The id lookup is kept only if it yields exactly one location whose name equals
				// the query's name; otherwise results is reset and the query search follows.
				if (locationId != -1)
				{
					Location locObj = new Location("" + locationId);
					results = PoiSearcher.search(hc, dialog.getRequestContext(), locObj, mode, filter, 0);

					if (dialog.isCancelled())
					    return;

					// keep the result only if it is the queried location
    				if (results == null || results.size() != 1
    						|| !((Location) results.elementAt(0)).getName().equals(query.getName()))
						results = null;
				}

				if (results == null)
				{
				    results = PoiSearcher.search(hc, dialog.getRequestContext(), query, mode, filter, 0);
				}

		        if (dialog.isCancelled())
		        	return;
			}
			catch (TalnolorError e)
			{
			    if (!dialog.isCancelled())
			        hc.getTalnolorApp().showDialog(e.createErrorDialog(hc, this, 1));
			    return;
			}
			catch (SearchException e)
			{
				if (dialog.isCancelled())
				    return;
				else if (SessionHandler.NO_NETWORK.equals(e.getKey()))
				{
					SessionHandler.showError(hc, this, 1);
					return;
				}
				else
				{
				    try
				    {
				        if (results == null)
				            results = PoiSearcher.search(hc, dialog.getRequestContext(), query, mode, filter, 0);

				        if (dialog.isCancelled())
				            return;
				    }
				    catch (TalnolorError eh)
				    {
				        if (!dialog.isCancelled())
				            hc.getTalnolorApp().showDialog(eh.createErrorDialog(hc, this, 1));
				        return;
				    }
				    catch (SearchException se)
				    {
				        if (dialog.isCancelled())
				            return;

				        results = null;
				    }
				}
			}

			// One result in mode 0 needs no list: the listener screen is shown and the target gets
			// the result.
			if (results != null && results.size() == 1 && mode == 0)
			{
			    // Name und Displayname wieder umsetzen
                if (query != null && query.getLocType() == 101)
                {
                    Location result = (Location)results.elementAt(0);
                    result.setDisplayName(query.getName());
                    result.setName(query.getDisplayName());
                    result.setLocType(101);
                }

                hc.getTalnolorApp().showScreen(listener, this, null, 9);
				target.onLocationResult((Location) results.elementAt(0), targetIndex);
			}
			else if (results != null && results.size() > 0)
			{
        		// The list is built before showing this screen so it is never empty on display.
        		buildResultList();

				hc.getTalnolorApp().showScreen(this, this, sessionId, 9);
			}
			else
			{
				// Reached for null or empty results, including a failed retry.
				hc.getTalnolorApp().showDialog(new ConnectionTask(hc, MessageStrings.get("CAP_ERROR"),
						MessageStrings.get("LV_ERR_OUTPUTEMPTY"), this, 1));
			}
		}
	}

	@Override
	public void trigger(int sel)
	{
		Location cursel = null;

		if (query != null)
		{
			cursel = query;
		}
		else
		{
		    try
		    {
	            cursel = (Location) getSelectedItem().getData();
		    }
		    catch (Exception e)
		    {
		        // muss nochmal abgefangen werden
		    }
		}
        // keine Selektion -> Abflug (falls vorhanden) anzeigen...
        if (cursel == null && query.getCoordX() != 0 && query.getCoordY() != 0)
            cursel = query;

        // Location available?
		if (cursel != null)
		{
			// Marks the map row while the map is open; onResumeContent sets it back to "showMap".
			if (mapItem != null)
				mapItem.setTag("no select");

			// When the map was requested up front, listener is passed to the map instead of this
			// list.
			MapScreen map = MapScreen.create(hc, (mapPending ? listener : this));
			// With GIS the query gets a start marker; without it the first result is shown instead
			// of cursel.
			if (hc.getMainContext().gisAvailable())
			{
			    map.addMarker(query, new ImageButtonDef(hc, "haf_location_start"), false);
			}
			else
			{
			    cursel = (Location) results.elementAt(0);
			}

			if (sel == 0)
			    map.showLocation(cursel);
			else
			    map.showLocation(cursel);

			// Cleared so a later rebuild of the list does not reopen the map.
			mapPending = false;
			hc.getTalnolorApp().showScreen(map, this, sessionId, 7);
		}
	}

	@Override
	public void onAction(int btn)
	{
		// Button 0 shows this list again; button 1 returns to listener.
		switch (btn)
		{
			case 0: // Abbrechen
				hc.getTalnolorApp().showScreen(this, this, sessionId, 9);
				break;
			case 1: // Fenster nach hinten
				hc.getTalnolorApp().showScreen(listener, listener, sessionId, 9);
				break;
		}
	}

}
