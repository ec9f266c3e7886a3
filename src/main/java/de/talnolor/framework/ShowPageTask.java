package de.talnolor.framework;

import android.os.Looper;

/**
 * Shows the pending page on the UI thread (on tablets: updates the columns) and makes it the
 * current page, with the main menu in its options menu.
 */
class ShowPageTask implements Runnable {
	final TalnolorBaseApp app;
	final int flags;

	ShowPageTask(TalnolorBaseApp app, boolean startAsReplacement, int flags) {
		this.app = app;
		this.flags = flags;
	}

	@Override
	public void run() {
		// Off the main thread the task reruns itself on the UI thread and waits, so the page is
		// shown by the time the caller continues.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			app.runOnUiThreadAndWait(this);
			return;
		}
		if (Screen.tablet) {
			app.updateColumns(flags);
		} else {
			app.showCurrentPage();
		}
		// pendingPage becomes current only after the views have been updated.
		app.currentPage = app.pendingPage;
		// the page shown replaces an overlay page
		app.overlayPage = null;
		// the main menu's entries and its quit entry in the options menu of the page shown
		app.getTalnolorApp().getMainMenu().addItems(app.currentPage);
		app.currentPage.addMenuItem(app.getTalnolorApp().getMainMenu().quitItem);
		app.updateTitle();
		// The options menu is rebuilt so the entries just added appear.
		app.supportInvalidateOptionsMenu();
	}
}
