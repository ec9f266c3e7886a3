package de.talnolor.main;

import de.talnolor.android.ResponseDecoder;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.ExpandableGroup;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.GpsManager;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.QuestionDialog;
import de.talnolor.framework.TextInputField;

import java.util.Vector;

/**
 * This page allows users to find their current train. The user may enter a train name
 * and choose to send the GPS trace; the search entry sends a match request to the
 * match server and shows the result.
 * 
 */
public class MatchMePage extends StartScreen implements MenuHandler, BoardActions, Runnable
{

    private QuestionDialog matchRequest;
    private TalnolorFragment returnTo;

    private TalnolorFragment backTarget = null;

    private JourneyStop searchTripItem = null;

    /** True or false if we should send the trace as well. */
    private CheckBoxArea sendPositionBox = null;

    /** Name of the last passed station. */
    private TextInputField passedStationField = null;

    /** Current train name. */
    private TextInputField trainNameField = null;

    /** The key used by the position checkbox. */
    private String positionKey = "checkbox";

    /** The key used by the text field for the last passed station. */
    private String passedStationKey = "passedstation";

    /** Field for train name. */
    private String trainNameKey = "trainname";

    /** Indicates if we will send the trace, which is the case iff the search was
     * started the last time with the trace enabled. */
    private boolean withTrace = false;

    /** Group holding the train name field. */
    private ExpandableGroup tripGroup;

    /** The manager used to request our GPS position. */
    private GpsManager gpsManager;

    public MatchMePage(TalnolorContext ctx, TalnolorFragment backTarget_)
    {
        super(ctx);
        backTarget = backTarget_;
        addMenuItem(selectCommand);
        addMenuItem(backCommand);
        setMenuHandler(this);

        JourneyStop[] header = new JourneyStop[]
        { new JourneyStop(talnolorContext, MessageStrings.get("ON_THE_WAY")) };
        header[0].setSeparator(true);
        header[0].setStyles(new String[]
            { "B" });
        setHeader(header);
        searchTripItem = new JourneyStop(talnolorContext, MessageStrings.get("SEARCH_CURRENT_TRIP"));
        searchTripItem.setStyle("TA_NEXT");

        // The checkbox starts checked, so a new page sends the GPS trace by default.
        sendPositionBox = new CheckBoxArea(talnolorContext, MessageStrings.get("SEND_POSITION"), positionKey, "0");
        sendPositionBox.setChecked(true);
        sendPositionBox.setStyle("TA_ONTHEWAY");

        passedStationField = new TextInputField(talnolorContext, MessageStrings.get("PASSED_STATION"), passedStationKey, "", 0, 50, this);

        trainNameField = new TextInputField(talnolorContext, MessageStrings.get("TRAIN_NAME"), trainNameKey, "", 0, 50, this);
        Vector vec = new Vector();
        vec.addElement(trainNameField);
        tripGroup = new ExpandableGroup(talnolorContext, false, vec);

        setItems(new JourneyStop[]
            { sendPositionBox, tripGroup, trainNameField, searchTripItem });
        gpsManager = GpsManager.getInstance(talnolorContext);
    }

    @Override
    public void onCommand(MenuEntry cmd, TalnolorFragment src)
    {
        JourneyStop item = getSelectedItem();
        if (cmd == backCommand)
            talnolorContext.getTalnolorApp().showScreen(backTarget, backTarget, 9);
        else if (cmd == refreshCommand)
            invalidateContentView();
        else if (cmd == CMD_CHECKBOX_CHANGED || cmd == selectCommand && item == sendPositionBox)
        {
            // The second element of the checkbox value holds "1" when it is checked.
            if (((String[]) sendPositionBox.getValue())[1].equals("1"))
            {
                gpsManager.startTracking(90000L, 10000L);
                gpsManager.resume();
            }
            else
            {
                gpsManager.stop();
                // Without the trace the train name group is opened, as the name is then the only
                // search input.
                tripGroup.setExpanded(true);
            }
        }
        else if (cmd == selectCommand && item == tripGroup)
        {
            // Collapsing the train name group turns the trace back on, so the search always has
            // some input.
            if (!tripGroup.isExpanded())
                sendPositionBox.setChecked(true);
        }
        else if (cmd == selectCommand && item == searchTripItem)
        {
            if (((String[]) sendPositionBox.getValue())[1].equals("1"))
                startMatch(true, this);
            else
                startMatch(false, this);
        }
    }

    @Override
    public void onResumeContent()
    {
        super.onResumeContent();
        // Tracking is restarted on resume while the trace box is checked.
        if (((String[]) sendPositionBox.getValue())[1].equals("1"))
        {
            gpsManager.startTracking(90000L, 10000L);
            gpsManager.resume();
        }
    }

    /**
     * Not used by this page.
     */
    @Override
    public void onLocationResult(Location location, int mode)
    {
    }

    /**
     * Starts the matching request in background and shows a dialog while it runs.
     * @param withTrace_ true if the GPS trace is to be sent with the request
     * @param returnTo_ page to return to after a match
     */
    public void startMatch(boolean withTrace_, TalnolorFragment returnTo_)
    {
        withTrace = withTrace_;
        returnTo = returnTo_;
        if (withTrace)
        {
            gpsManager.startTracking(90000L, 10000L);
        }
        // The dialog calls run() in background; cancelling or failing returns to returnTo.
        matchRequest = new QuestionDialog(talnolorContext, MessageStrings.get("MATCHME_REQ"), this, new NavigateAction(talnolorContext, returnTo_, returnTo_, 9), 0);
        talnolorContext.getTalnolorApp().showDialog(matchRequest);
    }

    /**
     * Sends the match request, parses the response and shows the result page or an error.
     */
    @Override
    public void run()
    {
        String query = buildMatchUrl();
        // A null URL means the trace was requested but no usable trace exists, so an error is
        // shown instead of a request.
        if (query == null)
        {
            talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_ERROR"),
                    MessageStrings.get("NO_COOR") + " " + MessageStrings.get("TRY_LATER"), new NavigateAction(talnolorContext, returnTo, returnTo, 9), 0));
            return;
        }
        byte[] res;
        try
        {
            res = matchRequest.getRequestContext().fetch(UrlBuilder.localizeUrl(talnolorContext, query));
        }
        catch (TalnolorError e)
        {
            // A cancelled request ends silently without an error dialog.
            if (!matchRequest.isCancelled())
                talnolorContext.getTalnolorApp().showDialog(e.createErrorDialog(talnolorContext, new NavigateAction(talnolorContext, returnTo, returnTo, 9), 0));
            return;
        }

        // decode response if it is encoded
        try
        {
            // If decoding fails the raw response is parsed as it is.
            res = ResponseDecoder.decode(res);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The parser fills the result page, which is only pushed if parsing succeeds.
        MatchResultPage resultPage = new MatchResultPage(talnolorContext, returnTo);
        MatchParser matchParser = new MatchParser(resultPage);
        try
        {
            matchParser.parse(res);
        }
        catch (Exception e)
        {
            talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_ERROR"),
                    MessageStrings.get("MATCH_ERR"), new NavigateAction(talnolorContext, returnTo, returnTo, 9), 0));
            return;
        }
        talnolorContext.getTalnolorApp().showScreen(resultPage, returnTo, 7);
    }

    /**
     * Builds the URL of the match request from the train name and, if enabled,
     * the GPS trace.
     * 
     * @return the URL for the request, or null if the trace is to be sent but none is available
     */
    public String buildMatchUrl()
    {
        UrlBuilder url = new UrlBuilder(talnolorContext.getMainContext().getProperty("URL_MATCHME_SERVER"), talnolorContext.getMainContext().getProperty("URL_MATCHME_DOCUMENT"));
        String params = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<ReqC ver=\"" + AppConfig.getVersion(talnolorContext) + "\" prod=\"androidversion\" lang=\"DE\">";
        params += "<MatchReq ";
        // The train name becomes a search attribute only when the field holds a non-empty value,
        // escaped for the double-quoted attribute.
        if (trainNameField.hasValue() && trainNameField.getValue() != null && ((String) trainNameField.getValue()).length() != 0)
            params += "searchString=\"" + escapeXmlAttribute((String) trainNameField.getValue()) + "\"";
        params += ">";

        if (withTrace)
        {
            // The trace is built twice; a null result aborts the whole request.
            if (buildTraceParams() == null)
                return null;
            params += buildTraceParams();
        }

        params += "</MatchReq></ReqC>";
        // The XML request is appended to the URL after "?" as is, without URL encoding.
        return url.buildUrl() + "?" + params;
    }

    /**
     * Encodes a text as the value of a double-quoted XML attribute.
     * @param text the text to encode
     * @return the encoded text
     */
    private static String escapeXmlAttribute(String text)
    {
        // For example, a text of a"b becomes a&quot;b.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the TracePoint elements from the trace of the GPS manager. If no usable
     * trace is available, null is returned.
     * @return the TracePoint elements, or null
     */
    public String buildTraceParams()
    {
        String ret = "";
        Vector trace = gpsManager.getTrace();
        // An empty trace or GPS mode 0 or 3 gives no trace.
        if (trace == null || trace.size() == 0 || gpsManager.getMode() == 0 || gpsManager.getMode() == 3)
            return null;
        for (int i = 0; i < trace.size(); i++)
        {
            String tracePoint = (String) trace.elementAt(i);
            String[] params = BoardFormat.split(tracePoint, "#");
            // In case no coordinates were delivered for this trace.
            if (params.length != 7)
                continue;
            ret += "<TracePoint x='" + params[0] + "' y='" + params[1] + "' z='0' " + "type='WGS84' deviation='" + params[2] + "' timeStart='" + params[3] + "' dateStart='" + params[4] + "' timeStop='" + params[5] + "' dateStop='" + params[6] + "'/>\n";
        }
        // If every entry is skipped, the empty string is returned and the request is sent without
        // trace points.
        return ret;
    }
}
