package de.talnolor.main;

import de.talnolor.framework.AlertDialogTask;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.StartScreen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This page lists all stored offline journey plans. On choosing one, the
 * request plan and result plan are retrieved from the stores. With this
 * information, a ConnectionOverview is constructed and pushed, together with
 * a ConnectionRequestScreen.
 *
 */
public class OfflineTripsPage extends StartScreen
        implements MenuHandler, ToggleListener, Runnable
{
    /**
     * Starts at 1 so that the first onResume() always loads, since lastLoaded starts at 0.
     */
    private static long lastSync = 1;

    /**
     * Key of the trip awaiting delete confirmation; set in onCommand() and read in onToggle().
     */
    private String pendingDeleteKey;
    /** Dialog code used to delete the selected trip. */
    private final int deleteCode = 1;
    /** Dialog code used to delete all trips. */
    private final int deleteAllCode = 2;
    /** Menu item to delete the marked trip. */
    private MenuEntry deleteCmd = new MenuEntry(MessageStrings.get("CMD_DELETE"), MenuEntry.ACTION, 8);
    /** Menu item to delete all stored trips. */
    private MenuEntry deleteAllCmd = new MenuEntry(MessageStrings.get("CMD_DELETEALL"), MenuEntry.ACTION, 10);
    /** Stores the system time of last loading in millis. */
    private long lastLoaded = 0;
    /** Stores the page to return to on back. */
    private TalnolorFragment parent;

    /**
     * Prepares this page with a waiting entry until the trips are loaded.
     * 
     * @param hctx
     *            the IApplication
     * @param parent
     *            the page to return to on back
     */
    public OfflineTripsPage(TalnolorContext hctx, TalnolorFragment parent)
    {
        super(hctx);
        this.parent = parent;
        addMenuItem(backCommand);
        addMenuItem(selectCommand);
        addMenuItem(helpCommand);
        addMenuItem(deleteCmd);
        addMenuItem(deleteAllCmd);
        setMenuHandler(this);
        addItem(new JourneyStop(talnolorContext, MessageStrings.get("AW_MOMENT")));
        JourneyStop topItem = new JourneyStop(talnolorContext, TalnolorApp.currentInstance, MessageStrings.get("REQ_TITLE"));
        setHeader(topItem);
        topItem.setIcon((ImageButtonDef) null);
    }

    /**
     * Inserts a given item in a list which is kept sorted by the date of the
     * trips, latest first.
     * 
     * @param res
     *            the vector storing the already sorted elements
     * @param el
     *            the element to insert
     * @return the index where the element was inserted
     */
    private int insertSorted(Vector res, JourneyStop el)
    {
        // simple insertion sort with binary search
        int a = 0;
        // Binary search for the first element earlier than el; inserting there keeps the list
        // latest first, with equal dates placed after existing ones.
        int b = res.size();
        while (a != b)
        {
            int m = (a + b) / 2;
            if (!isEarlier((JourneyStop) res.elementAt(m), el))
            {
                a = m + 1;
            }
            else
            {
                b = m;
            }
        }
        // The member style is only a default; reloadTrips() sets the final styles after all
        // inserts.
        el.setStyle("TA_LIST_MEMBER");
        res.insertElementAt(el, a);
        return a;
    }

    /*
     * Checks whether the trip of the first item lies before the trip of the second one.
     */
    private boolean isEarlier(JourneyStop a, JourneyStop b)
    {
        SearchRequest ra = (SearchRequest) a.getValue();
        SearchRequest rb = (SearchRequest) b.getValue();
        // Trips are compared by the millisecond value of their request dates.
        return ra.getTime().getValue() < rb.getTime().getValue();
    }

    /**
     * Constructs the entries of the page from the requests stored in the offline
     * request store, and then creates entries with the according date,
     * origin and destination.
     */
    private void reloadTrips()
    {
        // The load time is taken before reading the store, so a trip saved during the load is
        // newer and triggers another reload on resume.
        lastLoaded = System.currentTimeMillis();
        Vector items = new Vector();

        String templ, date;
        // The keys of the request store drive the list; the result store is only checked on open
        // and delete.
        PrefStore innerStore = PrefStore.open(talnolorContext, "offlinerp");
        for (Enumeration e = innerStore.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            byte[] data = innerStore.getBytes(key);
            SearchRequest rp = new SearchRequest(data);
            templ = rp.getOrigin().getName() + "\n" + rp.getDestination().getName();
            JourneyStop item = new JourneyStop(talnolorContext, templ);

            date =
                    MessageStrings.formatDate(talnolorContext, rp.getTime()) + ", "
                            + MessageStrings.formatTime(rp.getTime());
            if (rp.isDeparture())
            {
                date = MessageStrings.get("DEPARTURE") + " " + date;
            }
            else
            {
                date = MessageStrings.get("ARRIVAL") + " " + date;
            }

            templ = rp.getDescription(talnolorContext);
            // The description line appears only when non-empty, above the departure or arrival
            // line.
            if (templ.length() > 0)
            {
                date = templ + "\n" + date;
            }
            item.setInfoText(date);

            item.setKey(key);
            item.setValue(rp);

            insertSorted(items, item);
        }
        // write entries
        for (int t = 0; t < items.size(); t++)
        {
            // A single row gets the button style; otherwise the first, last and middle rows get
            // top, last and member styles.
            if (items.size() == 1)
                ((JourneyStop) items.elementAt(t)).setStyle("TA_LIST_BUTTON");
            else if (t == 0)
                ((JourneyStop) items.elementAt(t)).setStyle("TA_LIST_TOP");
            else if (t == items.size() - 1)
                ((JourneyStop) items.elementAt(t)).setStyle("TA_LIST_LAST");
            else
                ((JourneyStop) items.elementAt(t)).setStyle("TA_LIST_MEMBER");
        }
        // add final information entry
        JourneyStop[] result = new JourneyStop[items.size()];
        items.copyInto(result);
        setItems(result);
        // The footer row has the key "no select" and is added after setItems(), so it always stays
        // last.
        JourneyStop item =
                new JourneyStop(talnolorContext, MessageStrings.get("OFFLINE_DESCR_ADD"));
        item.setStyles(new String[]
            { " C" });
        item.setMaxLines(0);
        item.setKey("no select");
        addItem(item);
    }

    /**
     * The page has received a menu event and checks the commands. Recognized
     * are: going back, restoring a planning request, deleting a selected entry
     * and deleting all entries.
     * 
     * @param cmd
     *            the selected menu command
     * @param src
     *            the page sending this event
     */
    @Override
    public void onCommand(MenuEntry cmd, TalnolorFragment src)
    {
        if (cmd == backCommand)
        {
            talnolorContext.getTalnolorApp().showScreen(parent, parent, 9);
        }
        // configuration or plan entry is selected
        else if (cmd == selectCommand)
        {
            JourneyStop item = (JourneyStop) getSelectedItem();
            if (item != null)
            {
                // Only a key also present in the result store can be opened; a request without its
                // result is ignored.
                PrefStore innerStore = PrefStore.open(talnolorContext, "offlinepln");
                String key = (String) item.getKey();
                if (key != null)
                {
                    if (innerStore.contains(key))
                    {

                        SearchRequest rp = (SearchRequest) item.getValue();
                        ConnectionRequestScreen prev = new ConnectionRequestScreen(talnolorContext);
                        prev.setRequest(rp);
                        byte[] data = (byte[]) innerStore.getBytes(key);
                        try
                        {
                            ResultBuilder mr = new ResultBuilder(rp, new ByteReader(data), null);
                            ConnectionList mc = new ConnectionList(rp, mr, null, null);
                            ConnectionOverview ov = new ConnectionOverview(talnolorContext, mc, prev);
                            // now link everything together and push it on screen
                            mc.setConnections(mr.getConnections());
                            mc.setValid(true);
                            ov.setConnections(mr.getConnections());

                            // The request screen is pushed first so the overview can return to it.
                            talnolorContext.getTalnolorApp().showScreen(prev, null, "connection", 12);
                            talnolorContext.getTalnolorApp().openPage(ov, prev, "connection", 7, true);
                        }
                        catch (Throwable t)
                        {
                            // A stored result that cannot be parsed leaves the page as it is.
                            t.printStackTrace();
                        }
                    }
                }
            }
        }
        // delete selected page
        else if (cmd == deleteCmd)
        {
            JourneyStop item = (JourneyStop) getSelectedItem();
            if (item != null)
            {
                PrefStore innerStore = PrefStore.open(talnolorContext, "offlinepln");
                String key = (String) item.getKey();
                if (key != null)
                {
                    if (innerStore.contains(key))
                    {
                        // The key must be kept until the dialog answers, since the selection may
                        // change meanwhile.
                        pendingDeleteKey = key;
                        SearchRequest rp = (SearchRequest) item.getValue();
                        talnolorContext.getTalnolorApp().showDialog(new AlertDialogTask(talnolorContext, this,
                                MessageStrings.get("RL_ASK_DELETE1") + rp.getOrigin().getName() + " -> " + rp.getDestination().getName() + MessageStrings.get("RL_ASK_DELETE2"), deleteCode));
                    }
                }
            }
        }
        else if (cmd == deleteAllCmd)
        {
            talnolorContext.getTalnolorApp().showDialog(new AlertDialogTask(talnolorContext, this,
                    MessageStrings.get("RL_ASK_DELETEALL"), deleteAllCode));
        }
        else if (cmd == helpCommand)
        {
            talnolorContext.getTalnolorApp().getMainMenu().showHelp();
        }
    }

    /**
     * A delete dialog has been answered. If confirmed, the selected trip or all
     * trips are deleted; in any case this page is shown again.
     */
    @Override
    public void onToggle(boolean isLike, int code)
    {
        if (isLike)
        {
            if (code == deleteCode)
            {
                PrefStore innerStore = PrefStore.open(talnolorContext, "offlinerp");
                PrefStore outerStore = PrefStore.open(talnolorContext, "offlinepln");
                // A single key is removed from both stores so that no request remains without its
                // result or the reverse.
                innerStore.remove(pendingDeleteKey);
                outerStore.remove(pendingDeleteKey);
                reloadTrips();
                // show this page again
                talnolorContext.getTalnolorApp().showScreen(this, this, 9);
            }
            else if (code == deleteAllCode)
            {
                PrefStore innerStore = PrefStore.open(talnolorContext, "offlinerp");
                PrefStore outerStore = PrefStore.open(talnolorContext, "offlinepln");
                // Both stores are emptied together for the same reason as a single delete.
                innerStore.clear();
                outerStore.clear();
                reloadTrips();
                // show this page again
                talnolorContext.getTalnolorApp().showScreen(this, this, 9);
            }
        }
        else
        {
            // show this page again
            talnolorContext.getTalnolorApp().showScreen(this, this, 9);
        }
    }

    /**
     * Stores a trip under two references. One is the request data, used to
     * initialize the request screen. The second one contains packed result data
     * for constructing the result lists and overviews.
     */
    public static void saveTrip(TalnolorContext app, SearchRequest req, byte[] res)
    {
        PrefStore innerStore = PrefStore.open(app, "offlinerp");
        PrefStore outerStore = PrefStore.open(app, "offlinepln");
        // The key joins origin, destination, key part and date, so saving the same trip again
        // overwrites the earlier entry.
        String key =
                req.getOrigin().getName() + req.getDestination().getName() + req.getKeyPart(app) + req.getTime().toStorageString();

        innerStore.put(key, req.getBytes());
        outerStore.put(key, res);

        // The sync time makes any open page reload its list on its next resume.
        lastSync = System.currentTimeMillis();
    }

    /**
     * The page may have just been reloaded from an app switch, or come back
     * from a menu command. If a sync has occurred since our last page load, we
     * reload everything in background. Otherwise, nothing happens.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Only reloads when a trip was saved after the last load; deletes reload directly.
        if (lastLoaded < lastSync)
        {
            addItem(new JourneyStop(talnolorContext, MessageStrings.get("AW_MOMENT")));
            // The list is cleared while the trips load in a background thread.
            setItems(new JourneyStop[0]);
            new Thread(this).start();
        }
    }

    /**
     * Just calls {@link #reloadTrips()} asynchronously.
     */
    @Override
    public void run()
    {
        reloadTrips();
    }
}
