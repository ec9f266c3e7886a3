/*
 * Lists the stops of one section of a connection as styled rows with an optional icon and info
 * text, followed by a separator and, on phones, a map button. onCommand opens a MapScreen for that
 * section, returns to parentScreen, or shows one stop's text and info in a ConnectionTask dialog,
 * and onAction handles that dialog's two outcomes. On tablets the button and menu entry are left
 * out, and run() opens the map instead.
 */
package de.talnolor.main;

import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.Screen;
import de.talnolor.framework.StartScreen;
import de.talnolor.android.livemap.MapScreen;

import java.util.Vector;

public class JourneyMapScreen extends StartScreen implements MenuHandler, ActionListener, Runnable {
    /**
     * The two entries share a label and differ only in their last argument. They lead to
     * showJourney calls that differ only in the fifth argument, true for mapCommand.
     */
    private MenuEntry mapCommand = new MenuEntry(MessageStrings.get("MAP_MAP"), MenuEntry.TYPE_SCREEN, 1);
    private MenuEntry detailCommand = new MenuEntry(MessageStrings.get("MAP_MAP"), MenuEntry.TYPE_SCREEN, 2);
    private ConnectionList mapHost;
    private Connection journey;
    private Location stop;
    private int stopIndex;
    private TalnolorFragment parentScreen;
    private JourneyStop mapButton;

    public JourneyMapScreen(TalnolorContext talnolorContext, ConnectionList connectionList, Connection connection, int i, Location location, TalnolorFragment talnolorFragment) {
        super(talnolorContext);
        this.mapHost = connectionList;
        this.journey = connection;
        this.stop = location;
        this.stopIndex = i;
        this.parentScreen = talnolorFragment;
        // The map menu entry is added only when a location was given and the device is not a
        // tablet.
        if (location != null && !Screen.tablet) {
            addMenuItem(this.mapCommand);
            de.talnolor.framework.AppConfig.setIcon(this.mapCommand, new ImageButtonDef(this.talnolorContext, "haf_options", "MAP"));
        }
        addMenuItem(backCommand);
        setMenuHandler(this);
        this.mapButton = new JourneyStop(this.talnolorContext, new ImageButtonDef(this.talnolorContext, "haf_buttons", "MAP"), MessageStrings.get("DET_SHOW_MAP"));
        setHeader(new JourneyStop(this.talnolorContext, TalnolorApp.currentInstance, connection.getSectionTitle(i)));
        Vector vector = new Vector();
        // One row per stop of section i. If the icon is empty, or if building it throws
        // NumberFormatException, the row has no icon.
        int stopCount = connection.getStopCount(i);
        int i2 = 0;
        while (i2 < stopCount) {
            ImageButtonDef imageButtonDef;
            try {
                imageButtonDef = new ImageButtonDef(this.talnolorContext, "haf_map", connection.getStopIcon(i, i2));
                if (imageButtonDef.isEmpty()) {
                    imageButtonDef = null;
                }
            } catch (NumberFormatException e) {
                imageButtonDef = null;
            }
            String text = connection.getStopText(i, i2);
            // A text of " m" is shown as empty. Info that is null, empty or "---" is blanked,
            // since "---" marks a missing value here.
            if (text.equals(" m")) {
                text = "";
            }
            String info = connection.getStopInfo(i, i2);
            if (info == null || info.length() == 0 || info.equals("---")) {
                info = "";
            }
            JourneyStop journeyStop = new JourneyStop(this.talnolorContext, imageButtonDef, text, info);
            // The first row is TA_GROUP_TOP, the last TA_GROUP_LAST, and the rest TA_GROUP_MEMBER.
            // A single stop gets only TOP.
            if (i2 == 0) {
                journeyStop.setStyle("TA_GROUP_TOP");
            } else if (i2 == stopCount - 1) {
                journeyStop.setStyle("TA_GROUP_LAST");
            } else {
                journeyStop.setStyle("TA_GROUP_MEMBER");
            }
            vector.addElement(journeyStop);
            i2++;
        }
        // The separator cannot be selected, so selection indices below it map directly to stop
        // indices.
        JourneyStop journeyStop2 = new JourneyStop(this.talnolorContext, "");
        journeyStop2.setSelectMode("no select");
        journeyStop2.setStyle("TA_SEPARATOR");
        vector.addElement(journeyStop2);
        if (!Screen.tablet) {
            this.mapButton.setStyle("TA_NEXT");
            vector.addElement(this.mapButton);
        }
        JourneyStop[] journeyStopArr = new JourneyStop[vector.size()];
        vector.copyInto(journeyStopArr);
        setItems(journeyStopArr);
    }

    @Override
    public void onCommand(MenuEntry menuEntry, TalnolorFragment talnolorFragment) {
        // Selecting the map button acts the same as the map menu entry.
        if (menuEntry.equals(this.mapCommand) || (menuEntry.equals(selectCommand) && getSelectedItem() == this.mapButton)) {
            MapScreen mapScreen = MapScreen.create(this.talnolorContext, this.parentScreen);
            mapScreen.showJourney(this.mapHost, this.journey, null, this.stopIndex, true, false, false);
            this.talnolorContext.getTalnolorApp().showScreen(mapScreen, this, 7);
        } else if (menuEntry.equals(this.detailCommand)) {
            MapScreen mapScreen2 = MapScreen.create(this.talnolorContext, this.parentScreen);
            mapScreen2.showJourney(this.mapHost, this.journey, null, this.stopIndex, false, false, false);
            this.talnolorContext.getTalnolorApp().showScreen(mapScreen2, this, 7);
        } else if (menuEntry.equals(backCommand)) {
            this.talnolorContext.getTalnolorApp().showScreen(this.parentScreen, this, 9);
        } else if (menuEntry.equals(selectCommand)) {
            // The selected row index is used as the stop index within the section. Info is
            // appended after a blank line unless it is null or "---".
            String text = this.journey.getStopText(this.stopIndex, getSelectedIndex());
            String info = this.journey.getStopInfo(this.stopIndex, getSelectedIndex());
            if (info != null && !info.equals("---")) {
                text = new StringBuffer().append(text).append("\n\n").append(info).toString();
            }
            this.talnolorContext.getTalnolorApp().show(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_INFO"), text, this, 0));
        }
    }

    @Override
    public void onResumeContent() {
        // On tablets the title is cleared on every resume.
        super.onResumeContent();
        if (Screen.tablet) {
            this.setTitle("");
        }
    }

    @Override
    public void onAction(int i) {
        switch (i) {
            case 0:
                this.talnolorContext.getTalnolorApp().showScreen(this, this, 9);
                return;
            case 1:
                this.talnolorContext.getTalnolorApp().showScreen(this.parentScreen, this, 9);
                return;
            default:
                return;
        }
    }

    @Override
    public void run() {
        if (Screen.tablet) {
            MapScreen mapScreen = MapScreen.create(this.talnolorContext, this.parentScreen);
            mapScreen.showJourney(this.mapHost, this.journey, null, this.stopIndex, false, false, false);
            this.talnolorContext.getTalnolorApp().showScreen(mapScreen, this, 7);
        }
    }
}
