/*
 * Shows a GPS status form that polls a GpsManager once per second and lets the user accept the
 * current fix as a location. A timer started in onResumeContent drives trigger(1), which counts
 * progress dots and refreshes the form through updateStatus, or shows a status dialog while the
 * receiver type is 0. A fix counts as present when either coordinate is nonzero, and only then do
 * the accept button and menu item appear. Accepting stops the receiver and the timer. With a
 * callback it hands a type-2 Location to onLocationResult with resultCode; without one it shows an
 * info dialog.
 */
package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.FormScreen;
import de.talnolor.framework.GpsManager;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.TextInputField;

import java.util.Timer;

public class GpsLocationScreen extends FormScreen implements MenuHandler, BoardListener, ActionListener {

    private Timer refreshTimer;
    private BoardActions resultCallback = null;
    private GpsManager gpsReceiver = null;
    private final String okKey = "ok";
    private final String nameKey = "name";
    /**
     * While there is no fix, dotCount climbs to this limit and then wraps to 0, so at most 20 dots
     * show.
     */
    private final int maxDotCount = 20;
    private int dotCount = 0;
    private boolean useNameInput = false;
    private MenuEntry acceptItem = new MenuEntry(MessageStrings.getText("ACCEPT"), MenuEntry.OK, 1);
    private TalnolorFragment parentScreen;
    private int resultCode;
    private int requestCode;

    private JourneyStop nameField;
    private JourneyStop gpsStatusField;
    private JourneyStop dotsField;
    private JourneyStop acceptButton;

    public GpsLocationScreen(TalnolorContext app, TalnolorFragment parentScreen,
                             BoardActions resultCallback, int resultCode, int requestCode,
                             boolean useNameInput) {
        super(app);
        gpsReceiver = GpsManager.getInstance(talnolorContext);
        gpsReceiver.configure(-1L, 0L);

        this.parentScreen = parentScreen;
        this.resultCallback = resultCallback;
        this.resultCode = resultCode;
        this.requestCode = requestCode;
        this.useNameInput = useNameInput;

        clearMenuItems();

        addMenuItem(backCommand);

        TextInputField textInput = new TextInputField(talnolorContext, MessageStrings.getText("GPS_NAME"), nameKey, "",
                0, 20, this);
        // Hidden at first. updateStatus shows it only when a fix exists, a callback is set and
        // useNameInput is true.
        textInput.setVisible(false);
        nameField = textInput;

        setMenuHandler((MenuHandler) this);
        setHeader(new JourneyStop(talnolorContext, TalnolorApp.currentInstance,
                MessageStrings.getText("CMD_GPS")));

        gpsStatusField = new JourneyStop(talnolorContext, gpsReceiver.getStatusText());
        gpsStatusField.setEditable(false);
        // Rows tagged "no select" never match okKey in onCommand. Only acceptButton carries okKey,
        // so selecting it acts like the accept menu item.
        gpsStatusField.setTag("no select");

        dotsField = new JourneyStop(talnolorContext, " ");
        dotsField.setEditable(false);
        dotsField.setTag("no select");

        acceptButton = new JourneyStop(talnolorContext, MessageStrings.getText("ACCEPT"));
        acceptButton.setStyle("TA_NEXT");
        acceptButton.setTag(okKey);
        acceptButton.setVisible(false);

        setItems(new JourneyStop[]{
                gpsStatusField,
                dotsField,
                nameField,
                acceptButton
        });
    }

    private synchronized void updateStatus() {
        gpsStatusField.setDisplayText(gpsReceiver.getStatusText());

        String dots = " ";
        // Trimming before each append drops the starting space. A dotCount of 3 gives "..." and a
        // dotCount of 0 leaves one space, so the row is never empty.
        for (int i = 1; i <= dotCount; i++) dots = dots.trim() + ".";
        dotsField.setDisplayText(dots);

        // Both coordinates exactly 0 means no fix yet, and the accept item is removed. Any nonzero
        // coordinate reveals the accept controls and hides the dots.
        if ((gpsReceiver.getY() == 0) && (gpsReceiver.getX() == 0)) {
            removeMenuItem(acceptItem);
        } else {
            if (resultCallback != null && useNameInput) nameField.setVisible(true);
            acceptButton.setVisible(true);
            dotsField.setVisible(false);
            addMenuItem(acceptItem);
            addMenuItem(selectCommand);
        }

        refresh();
    }

    @Override
    public void onCommand(MenuEntry menuEntry, TalnolorFragment menuScreen) {
        JourneyStop si = getSelectedItem();

        if (menuEntry == backCommand) {
            // Back stops the receiver unless its type is 2, then returns to parentScreen.
            if ((gpsReceiver != null) && (gpsReceiver.getType() != 2)) {
                gpsReceiver.stop();
            }

            talnolorContext.getTalnolorApp().showScreen(parentScreen, this, 9);
        } else if (menuEntry == acceptItem ||
                (menuEntry == selectCommand && si.getTag().equals(okKey))) {
            // Accepting does nothing while both coordinates are 0.
            if ((gpsReceiver.getY() != 0) || (gpsReceiver.getX() != 0)) {
                gpsReceiver.stop();

                // refreshTimer is set in onResumeContent. Accepting before the screen was shown would
                // dereference null.
                refreshTimer.cancel();

                if (resultCallback != null) {
                    String locationName = AppConfig.getCoordinateName(talnolorContext,
                            gpsReceiver.getY(), gpsReceiver.getX());

                    if (useNameInput) {
                        // Newlines in the typed name become spaces. A non-blank name goes in front
                        // with a hyphen: "Home" gives "Home-" followed by the coordinate name.
                        String tmpStr = ((String) nameField.getValue()).
                                replace('\n', ' ').trim();
                        if (!tmpStr.equals("")) {
                            locationName = tmpStr + "-" + locationName;
                        }
                    }

                    if (gpsReceiver != null) {
                        // The id string packs type 2, the name and the raw coordinates as
                        // "A=2@O=<name>@X=<x>@Y=<y>", and the same values are set as fields. The
                        // location is a favourite only when no name was asked for.
                        Location loc = new Location(locationName,
                                "A=2@O=" + locationName + "@X=" + gpsReceiver.getX() + "@Y=" + gpsReceiver.getY());
                        loc.setCoordX(gpsReceiver.getX());
                        loc.setCoordY(gpsReceiver.getY());
                        loc.setLocType(2);
                        loc.setFavourite(useNameInput ? false : true);

                        resultCallback.onLocationResult(loc, resultCode);
                    }
                } else {
                    TalnolorContext appContext = talnolorContext;
                    final GpsLocationScreen parentScreen = this;

                    // Without a callback the fix is not passed on. Instead an info dialog with the
                    // GPS_TYPE_SAVE text is shown, given this screen and 1.
                    ConnectionTask hint = new ConnectionTask(appContext,
                            MessageStrings.getText("CAP_INFO"),
                            MessageStrings.getText("GPS_TYPE_SAVE"),
                            parentScreen, 1);
                    appContext.getTalnolorApp().showDialog(hint);
                }
            }
        }
    }

    @Override
    public void trigger(int timerID) {
        if (timerID == 1) {
            // With no fix the count runs from 0 to 20 and then starts again. Once a fix exists it
            // stays at 0.
            if ((gpsReceiver.getY() == 0) && (gpsReceiver.getX() == 0) &&
                    dotCount != maxDotCount) {
                dotCount++;
            } else {
                dotCount = 0;
            }

            // While the receiver type is 0, each tick shows a dialog with the status text, and the
            // form is not refreshed.
            if (gpsReceiver.getType() == 0) {
                TalnolorContext appContext = talnolorContext;

                appContext.getTalnolorApp().showDialog(new ConnectionTask(appContext,
                        MessageStrings.getText("CMD_GPS"),
                        gpsReceiver.getStatusText(),
                        this, 1));
            } else {
                updateStatus();
            }
        }
    }

    @Override
    public void onResumeContent() {
        super.onResumeContent();

        DelayedTask task = new DelayedTask(talnolorContext,
                this,
                1);

        // The timer ticks every second from the start and is cancelled in onPauseContent. A new timer is
        // made on every show.
        refreshTimer = new Timer();
        refreshTimer.schedule(task, 0L, 1000L);
    }

    @Override
    public void onPauseContent() {
        super.onPauseContent();

        // The null check makes a pause with no running timer harmless. Clearing the field leaves
        // onResumeContent to start a fresh timer.
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = null;
    }

    @Override
    public void onAction(int info) {
        // 0 shows this screen again, 1 goes back to parentScreen, and any other value is ignored.
        switch (info) {
            case 0:
                talnolorContext.getTalnolorApp().showScreen(this, this, 9);
                break;

            case 1:
                talnolorContext.getTalnolorApp().showScreen(parentScreen, this, 9);
                break;
        }
    }
}
