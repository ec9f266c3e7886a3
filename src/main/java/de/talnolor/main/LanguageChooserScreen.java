/*
 * Lists the choices stored for one location and opens the chosen one as an image sequence. The
 * constructor probes storedData with keys built from the location name, a running index and a
 * language key, and stops at the first missing index. Each index is stored as its item's key.
 * Selecting an item loads the image with that number on a worker thread; if loading fails, a hint
 * dialog with a navigate action is shown instead.
 */
package de.talnolor.main;

import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;

import java.util.Hashtable;
import java.util.Vector;

public class LanguageChooserScreen extends de.talnolor.framework.StartScreen implements MenuHandler {
    private de.talnolor.framework.TalnolorFragment callback;
    private Location location;

    public LanguageChooserScreen(de.talnolor.framework.TalnolorContext ctx, Location toCheck,
            Hashtable storedData, de.talnolor.framework.TalnolorFragment backScreen) {
        super(ctx);
        callback = backScreen;

        addMenuItem(selectCommand);
        addMenuItem(backCommand);
        setMenuHandler(this);

        location = toCheck;
        setHeader(new JourneyStop(this.talnolorContext, TalnolorApp.currentInstance, MessageStrings.get("CMD_CHOOSE")));

        Vector diagramLinks = new Vector();
        String diagramURL;
        int index = 0;
        // Example: for a location named "Main", the keys Main_0_<lang>, Main_1_<lang> and so on
        // are tried until one is absent, so a gap ends the list even if later indexes exist.
        while ((diagramURL = (String) storedData.get(location.getName() + "_" + index
                + "_" + MessageStrings.get("CNF_LANG_KEY2"))) != null) {
            JourneyStop navbt = new JourneyStop(this.talnolorContext, diagramURL);
            // onCommand parses this key back to an int to choose which image to load.
            navbt.setKey(index + "");
            diagramLinks.addElement(navbt);
            index++;
        }

        JourneyStop[] menuItems = new JourneyStop[diagramLinks.size()];
        diagramLinks.copyInto(menuItems);
        setItems(menuItems);
    }

    @Override
    public void onCommand(de.talnolor.framework.MenuEntry entry, de.talnolor.framework.TalnolorFragment ctx) {
        // Back returns to the screen given at construction.
        if (entry == backCommand)
            this.talnolorContext.getTalnolorApp().showScreen(callback, null, 9);
        else if (entry == selectCommand) {
            JourneyStop button = getSelectedItem();
            // A plan may be a web address, so it loads on a worker thread and not on the UI thread.
            new Thread(() -> {
                de.talnolor.framework.ImageSequence s = de.talnolor.framework.ImageSequence.create(
                        this.talnolorContext, this);
                s.setLocation(location);
                if (s.loadImage(Integer.parseInt(button.getKey())))
                    this.talnolorContext.getTalnolorApp().showScreen(s, null, 7);
                else
                    this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_HINT"),
                            MessageStrings.get("LAGEPLAN_NOT_AVAIL"),
                            new NavigateAction(this.talnolorContext, this, null, 9), 0));
            }).start();
        }
    }

}
