package de.talnolor.framework;

import android.os.Looper;

/**
 * Shows the pending page on the UI thread (on tablets: updates the columns) and makes it the
 * current page.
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
		if (Looper.myLooper() != Looper.getMainLooper()) {
			app.runOnUiThreadAndWait(this);
			return;
		}
		if (Screen.tablet) {
			app.updateColumns(flags);
		} else {
			app.showCurrentPage();
		}
		app.currentPage = app.pendingPage;
		app.updateTitle();
		app.supportInvalidateOptionsMenu();
	}
}
