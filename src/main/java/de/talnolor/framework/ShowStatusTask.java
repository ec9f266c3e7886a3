package de.talnolor.framework;

import android.widget.Toast;

/**
 * Switches the progress indicator and shows a status text, if there is one.
 */
class ShowStatusTask implements Runnable {
	final TalnolorBaseApp app;
	final String status;
	final boolean showProgressBar;

	ShowStatusTask(TalnolorBaseApp app, String status, boolean showProgressBar) {
		this.app = app;
		this.status = status;
		this.showProgressBar = showProgressBar;
	}

	@Override
	public void run() {
		// The indicator is set every time; a null or empty status only switches the indicator,
		// without a toast.
		app.setProgressBarIndeterminateVisibility(showProgressBar);
		if (status != null && status.length() > 0) {
			Toast.makeText(app, status, Toast.LENGTH_LONG).show();
		}
	}
}
