package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.FormScreen;
import de.talnolor.framework.GpsManager;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuCommand;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.Screen;
import de.talnolor.framework.TextInputItem;

import java.util.Timer;

/**
 * Waits for a GPS fix while showing its status and a growing row of dots. Once a fix exists, it
 * offers Accept, which hands a Location to the callback or shows a hint.
 */
public class GpsLocationScreen extends FormScreen implements MenuHandler, BoardListener, ActionListener {

    private Timer refreshTimer;
    private BoardActions resultCallback = null;
    private GpsManager gpsReceiver = null;
    private final String okKey = "ok";
    private final String nameKey = "name";
    private final int maxDotCount = 20;
    private int dotCount = 0;
    private boolean useNameInput = false;
    private MenuCommand acceptItem = new MenuCommand(MessageStrings.get("ACCEPT"), MenuCommand.OK, 1);
    private Screen parentScreen;
    private int resultCode;
    private int requestCode;

    private JourneyStop nameField;
    private JourneyStop gpsStatusField;
    private JourneyStop dotsField;
    private JourneyStop acceptButton;

    public GpsLocationScreen(TalnolorContext app, Screen parentScreen,
                             BoardActions resultCallback, int resultCode, int requestCode,
                             boolean useNameInput) {
        super(app);
        gpsReceiver = GpsManager.getInstance(context);
        // Reconfigures the shared receiver instance, so this affects every other user of it.
        gpsReceiver.configure(-1L, 0L);

        this.parentScreen = parentScreen;
        this.resultCallback = resultCallback;
        this.resultCode = resultCode;
        this.requestCode = requestCode;
        this.useNameInput = useNameInput;

        initScreen();

        addCommand(backCommand);

        TextInputItem textInput = new TextInputItem(context, MessageStrings.get("GPS_NAME"), nameKey, "",
                0, 20, this);
        textInput.setVisible(false);
        nameField = textInput;

        setMenuHandler((MenuHandler) this);
        setHeader(new JourneyStop(context, TalnolorApp.currentInstance,
                MessageStrings.get("CMD_GPS")));

        gpsStatusField = new JourneyStop(context, gpsReceiver.getStatusText());
        gpsStatusField.setReadOnly(true);
        gpsStatusField.setId("no select");

        dotsField = new JourneyStop(context, " ");
        dotsField.setReadOnly(true);
        dotsField.setId("no select");

        acceptButton = new JourneyStop(context, MessageStrings.get("ACCEPT"));
        acceptButton.setStyle("TA_NEXT");
        acceptButton.setId(okKey);
        acceptButton.setVisible(false);

        setItems(new JourneyStop[]{
                gpsStatusField,
                dotsField,
                nameField,
                acceptButton
        });
    }

    private synchronized void updateStatus() {
        gpsStatusField.setText(gpsReceiver.getStatusText());

        String dots = " ";
        // dotCount dots. The initial " " is trimmed away on the first pass, so zero dots shows a
        // single space.
        for (int i = 1; i <= dotCount; i++) dots = dots.trim() + ".";
        dotsField.setText(dots);

        // A position of exactly (0,0) counts as "no fix yet" throughout this class.
        if ((gpsReceiver.getY() == 0) && (gpsReceiver.getX() == 0)) {
            removeCommand(acceptItem);
        } else {
            if (resultCallback != null && useNameInput) nameField.setVisible(true);
            acceptButton.setVisible(true);
            dotsField.setVisible(false);
            addCommand(acceptItem);
            addCommand(selectCommand);
        }

        refresh();
    }

    @Override
    public void handleMenuItem(MenuEntry menuEntry, TalnolorFragment menuScreen) {
        JourneyStop si = getSelectedItem();

        if (menuEntry == backCommand) {
            // Receivers of type 2 are left running when leaving. All others are stopped.
            if ((gpsReceiver != null) && (gpsReceiver.getType() != 2)) {
                gpsReceiver.stop();
            }

            context.getTalnolorApp().showPage(parentScreen, this, 9);
        } else if (menuEntry == acceptItem ||
                (menuEntry == selectCommand && si.getId().equals(okKey))) {
            // Ignored until a fix exists. The Accept command is only added once one does.
            if ((gpsReceiver.getY() != 0) || (gpsReceiver.getX() != 0)) {
                gpsReceiver.stop();

                // refreshTimer is set in onShow. Accepting before the screen was shown would
                // dereference null.
                refreshTimer.cancel();

                if (resultCallback != null) {
                    String locationName = AppConfig.getCoordinateName(context,
                            gpsReceiver.getY(), gpsReceiver.getX());

                    if (useNameInput) {
                        String tmpStr = ((String) nameField.getValue()).
                                replace('\n', ' ').trim();
                        if (!tmpStr.equals("")) {
                            // A typed name is prefixed: "Home" with coordinate name "N" gives
                            // "Home-N". Newlines become spaces first.
                            locationName = tmpStr + "-" + locationName;
                        }
                    }

                    if (gpsReceiver != null) {
                        Location loc = new Location(locationName,
                                "A=2@O=" + locationName + "@X=" + gpsReceiver.getX() + "@Y=" + gpsReceiver.getY());
                        loc.setCoordX(gpsReceiver.getX());
                        loc.setCoordY(gpsReceiver.getY());
                        loc.setLocType(2);
                        // Locations without name input are marked as favourites.
                        loc.setFavourite(useNameInput ? false : true);

                        resultCallback.setLocation(loc, resultCode);
                    }
                } else {
                    TalnolorContext appContext = context;
                    // This local hides the parentScreen field. The dialog reports back to this
                    // screen.
                    final GpsLocationScreen parentScreen = this;

                    MessageDialog hint = new MessageDialog(appContext,
                            MessageStrings.get("CAP_INFO"),
                            MessageStrings.get("GPS_TYPE_SAVE"),
                            parentScreen, 1);
                    appContext.getTalnolorApp().postAction(hint);
                }
            }
        }
    }

    @Override
    public void trigger(int timerID) {
        if (timerID == 1) {
            // The dot count grows each tick while there is no fix and resets after reaching 20 or
            // once a fix exists.
            if ((gpsReceiver.getY() == 0) && (gpsReceiver.getX() == 0) &&
                    dotCount != maxDotCount) {
                dotCount++;
            } else {
                dotCount = 0;
            }

            // Receiver type 0 shows the status in a dialog on every tick instead of updating the
            // form.
            if (gpsReceiver.getType() == 0) {
                TalnolorContext appContext = context;

                appContext.getTalnolorApp().postAction(new MessageDialog(appContext,
                        MessageStrings.get("CMD_GPS"),
                        gpsReceiver.getStatusText(),
                        this, 1));
            } else {
                updateStatus();
            }
        } else {
            super.onTimer(timerID);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        DelayedTask task = new DelayedTask(context,
                this,
                1);

        // The timer ticks every second from the start and is cancelled in onHide. A new timer is
        // made on every show.
        refreshTimer = new Timer();
        refreshTimer.schedule(task, 0L, 1000L);
    }

    @Override
    public void onHide() {
        super.onHide();

        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = null;
    }

    @Override
    public void onAction(int info) {
        // Result 0 stays on this screen. Result 1 returns to the parent.
        switch (info) {
            case 0:
                context.getTalnolorApp().showPage(this, this, 9);
                break;

            case 1:
                context.getTalnolorApp().showPage(parentScreen, this, 9);
                break;
        }
    }
}
