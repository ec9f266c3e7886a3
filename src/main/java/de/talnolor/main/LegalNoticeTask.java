package de.talnolor.main;

import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.MessageStrings;

/**
 * This is an alternative destination for links inside certain pages - if the
 * url matches it will be called instead of opening a new screen
 */
class LegalNoticeTask implements Runnable {
    final MainMenuController owner;
    final String licenseText;

    LegalNoticeTask(MainMenuController owner, String licenseNotices) {
        this.owner = owner;
        this.licenseText = licenseNotices;
    }

    @Override
    public void run() {
        // The dialog returns to whichever screen is current when the link is run, not when the
        // task was created.
        ConnectionTask task = new ConnectionTask(owner.context, MessageStrings
                .get("LEGAL"), licenseText, new NavigateAction(owner.context,
                owner.context.getTalnolorApp().getVisiblePage(true), null, 9), 0);
        owner.context.getTalnolorApp().showDialog(task);
    }
}
