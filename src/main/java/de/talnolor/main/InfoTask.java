package de.talnolor.main;

import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.MessageStrings;

/**
 * This is an alternative destination for links inside certain pages - if the
 * url matches it will be called instead of opening a new screen
 */
class InfoTask implements Runnable {
    final MainMenuController owner;
    final String infoText;

    InfoTask(MainMenuController owner, String infoText) {
        this.owner = owner;
        this.infoText = infoText;
    }

    @Override
    public void run() {
        // The return target is taken from the current screen at the time the link runs.
        ConnectionTask task = new ConnectionTask(owner.context, MessageStrings.get("REQ_INFO"),
                infoText, new NavigateAction(owner.context, owner.context.getTalnolorApp().getVisiblePage(true), null, 9), 0);
        owner.context.getTalnolorApp().showDialog(task);
    }
}
