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
import de.talnolor.framework.StatusItem;

import java.util.Vector;

/**
 * Lists the trains found by a train number search; select opens the train info, the runs command
 * shows running days.
 */
public class TrainSearchPage extends StartScreen implements MenuHandler, ActionListener,
        ResultListener {

    private StatusItem infoBox;

    private BaseListener callback;

    private MenuEntry runsCommand;

    private TalnolorFragment fallbackPage;

    private TalnolorFragment returnPage;

    private ConnectionList result;

    public TrainSearchPage(TalnolorContext context, ConnectionList result, TalnolorFragment returnPage) {
        super(context);

        this.fallbackPage = null;
        this.runsCommand = new MenuEntry(MessageStrings.get("CMD_RUNS"), AppConfig.DEFAULT_ICON,
                9);
        this.returnPage = returnPage;
        this.result = result;

        addCommand(selectCommand);
        addCommand(backCommand);
        addCommand(runsCommand);
        setMenuHandler((MenuHandler) this);

        scrollEnabled = false;
        filterEnabled = false;
        setHeader(new JourneyStop(talnolorContext, TalnolorApp.TITLE_IMAGE, MessageStrings.get("TRAINSEARCH")));
        setEmptyItem(new JourneyStop(talnolorContext, MessageStrings.get("NO_TRAINS_FOUND")));

        populateList();
    }

    @Override
    public void handleMenuItem(MenuEntry entry, TalnolorFragment page) {
        JourneyStop item = getSelectedItem();

        // Going back does not return early, so a selected train is still processed for the same
        // entry, which matches neither later branch.
        if (entry == backCommand) {
            talnolorContext.getTalnolorApp().showPage(returnPage, this, 9);
        }

        // Header, separator and status rows carry no Connection and are ignored.
        if (item == null || item.getData() == null || !(item.getData() instanceof Connection)) {
            return;
        }

        Connection journey = (Connection) item.getData();

        if (entry == runsCommand) {
            talnolorContext.getTalnolorApp().postAction(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_RUNS"),
                    journey.getRunningDays(), new PageRefreshListener(this), 0));
        } else if (entry == selectCommand) {
            TrainInfoPage tsp = new TrainInfoPage(talnolorContext, journey, result, this);
            // Opens the train info by running its expand command directly.
            tsp.handleMenuItem(tsp.expandCommand, tsp);
        }
    }

    @Override
    public void onActivate() {
        super.onActivate();
    }
    
    /**
     * Rebuilds the list as header, separator, then either a status row while the search is still
     * running or an empty notice, then one row per train.
     */
    public void populateList() {
        Vector entries = new Vector();
        SearchRequest searchInfo = result.getSearchRequest();
        JourneyStop head = new JourneyStop(talnolorContext, MessageStrings.get("TRAINSEARCH_REQUEST_TEXT", new String[] { searchInfo
                .getTrain().getName() }));

        head.setStyle("TA_INFOBOX");
        head.setSelectMode("no select");
        entries.addElement(head);
        JourneyStop separator;
        if (result.isOffline()) {
            separator = new JourneyStop(talnolorContext, "- " + MessageStrings.get("OFFLINE") + " -");
        } else {
            separator = new JourneyStop(talnolorContext, "");
        }

        separator.setHighlighted(true);
        separator.setIconKeys(new String[] { " L" });
        separator.setSelectMode("no select");
        separator.setStyle("TA_SEPARATOR");
        entries.addElement(separator);
        int count = result.size();
        // The status row is reused across rebuilds so its listener and state persist.
        if (result.getResultBuilder() == null && !result.isFinished() && !result.isAborted()) {
            if (infoBox == null) {
                infoBox = new StatusItem(talnolorContext, null, null, "");
            }

            infoBox.setListener(this);
            infoBox.setSelectMode("no select");
            entries.addElement(infoBox);
        } else if (count == 0) {
            JourneyStop empty = new JourneyStop(talnolorContext, MessageStrings.get("NO_TRAINS_FOUND"));
            empty.setStyle("TA_EMPTY");
            // The second style call replaces the first.
            empty.setStyle("TA_SEPARATOR");
            entries.addElement(empty);
        }
        for (int i = 0; i < count; i++) {
            Connection journey = result.get(i);
            ImageButtonDef logo;
            try {
                logo = BoardFormat.getIcon(talnolorContext, journey, 0);
                // An empty icon is treated as no icon, as is any error loading it.
                if (logo.isEmpty())
                    logo = null;
            } catch (Exception e) {
                logo = null;
            }
            JourneyStop item = new JourneyStop(talnolorContext, logo, journey.getTitle(0));
            item.setDescription(new String[] { journey.getOrigin(0) + " -> " + journey.getDestination(0), journey.getRunningDays() });
            item.setStyle("TA_BUTTON_TYPE2");
            item.setData(journey);
            entries.addElement(item);
        }

        JourneyStop[] options = new JourneyStop[entries.size()];
        entries.copyInto(options);
        setItems(options);
    }

    public StatusItem getInfoBox() {
        return infoBox;
    }

    /**
     * callback must be set before the search, since isCancelled, setStatus and getRequestContext
     * delegate to it.
     */
    public void retrySearch(BaseListener callback, TimeOfDay from, TalnolorFragment fallback) {
        this.fallbackPage = fallback;
        this.callback = callback;

        TrainSearchRequest search = new TrainSearchRequest(talnolorContext, result.getSearchRequest());
        // A null result means failure, already reported through this listener; the page is then
        // left unchanged.
        result = search.runSearch(this);
        
        if (result == null) {
            return;
        }

        setSelectedIndex(0);
        populateList();
        talnolorContext.getTalnolorApp().openPage(this, null, "trainsearch", 9, false);
    }

    /**
     * Status 1 comes from exception dialogs and returns to the previous page; status 2 comes from
     * message dialogs and goes to the fallback page.
     */
    @Override
    public void onAction(int statusCode) {
        switch (statusCode) {
        case 1:
            talnolorContext.getTalnolorApp().showPage(returnPage, this, 9);
            break;
        case 2:
            talnolorContext.getTalnolorApp().showPage(fallbackPage, null, 9);
            break;
        default:
            break;
        }
    }

    @Override
    public void handleMessage(int reason, String msg) {
        // Only reason -1 is shown; other reasons are dropped.
        if (reason == -1) {
            talnolorContext.getTalnolorApp().postAction(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_ERROR"), msg, this, 2));
        }
    }

    @Override
    public void handleException(TalnolorError error) {
        talnolorContext.getTalnolorApp().postAction(error.createErrorDialog(talnolorContext, this, 1));
    }

    @Override
    public void handleData(byte[] data) {
    }

    @Override
    public boolean isCancelled() {
        return callback.isCancelled();
    }

    @Override
    public void setStatus(String msg) {
        callback.setStatus(msg);
    }

    @Override
    public RequestContext getRequestContext() {
        return callback.getRequestContext();
    }
}
