/*
 * Shows the result of a train-number search as a selectable list and serves as the ResultListener
 * when the search is run again. populateList rebuilds the entries from the current ConnectionList:
 * an info header, a separator, a status box or empty notice, then one button per connection
 * carrying that connection as data. Menu commands read the selected entry's connection to show its
 * running days or open its details, and retrySearch replaces the result and rebuilds the list.
 * Status calls during a search are passed to the BaseListener stored by retrySearch, and error
 * dialogs report back through onAction.
 */
package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.OfflineButton;

import java.util.Vector;

public class TrainSearchPage extends StartScreen implements MenuHandler, ActionListener,
        ResultListener {

    /**
     * Created on first need and reused each time the list is rebuilt.
     */
    private OfflineButton infoBox;

    private BaseListener callback;

    private MenuEntry runsCommand;

    /**
     * Page shown when a search message dialog reports status 2; set by retrySearch.
     */
    private TalnolorFragment fallbackPage;

    /**
     * Page shown for the back command and when an error dialog reports status 1.
     */
    private TalnolorFragment returnPage;

    /**
     * Current search result; replaced only when a repeated search succeeds.
     */
    private ConnectionList result;

    public TrainSearchPage(TalnolorContext context, ConnectionList result, TalnolorFragment returnPage) {
        super(context);

        this.fallbackPage = null;
        // Menu entry that shows the running days of the selected train.
        this.runsCommand = new MenuEntry(MessageStrings.get("CMD_RUNS"), MenuEntry.TYPE_SCREEN,
                9);
        this.returnPage = returnPage;
        this.result = result;

        addMenuItem(selectCommand);
        addMenuItem(backCommand);
        addMenuItem(runsCommand);
        setMenuHandler((MenuHandler) this);

        scrollEnabled = false;
        filterEnabled = false;
        setHeader(new JourneyStop(talnolorContext, TalnolorApp.currentInstance, MessageStrings.get("TRAINSEARCH")));
        setEmptyItem(new JourneyStop(talnolorContext, MessageStrings.get("NO_TRAINS_FOUND")));

        populateList();
    }

    @Override
    public void onCommand(MenuEntry entry, TalnolorFragment page) {
        JourneyStop item = getSelectedItem();

        if (entry == backCommand) {
            talnolorContext.getTalnolorApp().showScreen(returnPage, this, 9);
        }

        // Header, separator and status rows carry no Connection, so commands on them stop here.
        if (item == null || item.getData() == null || !(item.getData() instanceof Connection)) {
            return;
        }

        Connection journey = (Connection) item.getData();

        if (entry == runsCommand) {
            // The running-days dialog reports back through a PageRefreshListener, which shows this
            // page again.
            talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_RUNS"),
                    journey.getServiceDays(), new PageRefreshListener(this), 0));
        } else if (entry == selectCommand) {
            // The detail page is not shown directly; its own expand command is invoked right after
            // construction.
            TrainInfoPage tsp = new TrainInfoPage(talnolorContext, journey, result, this);
            tsp.onCommand(tsp.expandCommand, tsp);
        }
    }

    @Override
    public void onResumeContent() {
        super.onResumeContent();
    }
    
    /**
     * Rebuilds every entry from result and passes them to setItems as an array; the rows before
     * the connections are marked no select.
     */
    public void populateList() {
        Vector entries = new Vector();
        SearchRequest searchInfo = result.getRequest();
        // The header text is formatted with the searched train as its only argument.
        JourneyStop head = new JourneyStop(talnolorContext, MessageStrings.format("TRAINSEARCH_REQUEST_TEXT", new String[] { searchInfo
                .getTrain() }));

        head.setStyle("TA_INFOBOX");
        head.setSelectMode("no select");
        entries.addElement(head);
        JourneyStop separator;
        // An offline result gets a labelled separator, an online one an empty separator.
        if (result.isOffline()) {
            separator = new JourneyStop(talnolorContext, "- " + MessageStrings.get("OFFLINE") + " -");
        } else {
            separator = new JourneyStop(talnolorContext, "");
        }

        separator.setEmphasized(true);
        separator.setStyles(new String[] { " L" });
        separator.setSelectMode("no select");
        separator.setStyle("TA_SEPARATOR");
        entries.addElement(separator);
        int count = result.size();
        // A result without a source that is neither completed nor invalid gets the info box;
        // otherwise an empty result gets a no-trains row.
        if (result.getSource() == null && !result.isCompleted() && result.isValid()) {
            if (infoBox == null) {
                infoBox = new OfflineButton(talnolorContext, null, null, "");
            }

            infoBox.setScreen(this);
            infoBox.setSelectMode("no select");
            entries.addElement(infoBox);
        } else if (count == 0) {
            JourneyStop empty = new JourneyStop(talnolorContext, MessageStrings.get("NO_TRAINS_FOUND"));
            empty.setStyle("TA_EMPTY");
            empty.setStyle("TA_SEPARATOR");
            entries.addElement(empty);
        }
        for (int i = 0; i < count; i++) {
            Connection journey = result.get(i);
            ImageButtonDef logo;
            // An icon that is empty or fails to load becomes null, so the entry shows text only.
            try {
                logo = BoardFormat.getProductIcon(talnolorContext, journey, 0);
                if (logo.isEmpty())
                    logo = null;
            } catch (Exception e) {
                logo = null;
            }
            JourneyStop item = new JourneyStop(talnolorContext, logo, journey.getSectionTitle(0));
            // The info lines are the departure time, departure station and direction of the first
            // section, followed by the service days.
            item.setInfoTexts(new String[] { MessageStrings.formatTime(journey.getDepartureTime(0)) + " " + journey.getDepartureName(0) + " -> " + journey.getDirection(0), journey.getServiceDays() });
            item.setStyle("TA_BUTTON_TYPE2");
            // The connection is attached so that onCommand can read it back from the selected
            // entry.
            item.setData(journey);
            entries.addElement(item);
        }

        JourneyStop[] options = new JourneyStop[entries.size()];
        entries.copyInto(options);
        setItems(options);
    }

    public OfflineButton getInfoBox() {
        return infoBox;
    }

    /**
     * callback must be set before the search, since isCancelled, setStatusText and getRequestContext
     * delegate to it.
     */
    public void retrySearch(BaseListener callback, TimeOfDay from, TalnolorFragment fallback) {
        this.fallbackPage = fallback;
        this.callback = callback;

        // The search reuses the current request, and this page is its listener, so failures arrive
        // in handleMessage and handleException.
        TrainSearchRequest search = new TrainSearchRequest(talnolorContext, result.getRequest());
        ConnectionList found = search.runSearch(this);
        
        // On failure the old result and list stay as they were; the error has already been
        // reported.
        if (found == null) {
            return;
        }
        result = found;

        // The selection is reset to the first row before the list is rebuilt for the new result.
        setSelectedIndex(0);
        populateList();
        talnolorContext.getTalnolorApp().openPage(this, null, "trainsearch", 9, false);
    }

    @Override
    public void onAction(int statusCode) {
        // Status 1 comes from the dialog built in handleException and status 2 from the one in
        // handleMessage; other codes do nothing.
        switch (statusCode) {
        case 1:
            talnolorContext.getTalnolorApp().showScreen(returnPage, this, 9);
            break;
        case 2:
            talnolorContext.getTalnolorApp().showScreen(fallbackPage, null, 9);
            break;
        default:
            break;
        }
    }

    @Override
    public void handleMessage(int reason, String msg) {
        // Only reason -1 produces a dialog; other reasons are dropped.
        if (reason == -1) {
            talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_ERROR"), msg, this, 2));
        }
    }

    @Override
    public void handleException(TalnolorError error) {
        talnolorContext.getTalnolorApp().showDialog(error.createErrorDialog(talnolorContext, this, 1));
    }

    /**
     * The raw response bytes are not used by this page.
     */
    @Override
    public void handleData(byte[] data) {
    }

    /**
     * This and the next two methods forward to the callback stored by retrySearch.
     */
    @Override
    public boolean isCancelled() {
        return callback.isCancelled();
    }

    @Override
    public void setStatusText(String msg) {
        callback.setStatusText(msg);
    }

    @Override
    public RequestContext getRequestContext() {
        return callback.getRequestContext();
    }
}
