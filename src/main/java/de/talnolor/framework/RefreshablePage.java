/*
 * Runs onRefreshContent on the main thread every 60 seconds: resumeRefresh schedules the first
 * run, each run schedules the next, and pauseRefresh cancels the pending one.
 */
package de.talnolor.framework;

import android.os.Handler;
import android.os.Looper;

/**
 * A page that refreshes its content every minute while it is shown.
 */
public abstract class RefreshablePage extends TalnolorFragment implements Runnable {
	private static final long INTERVAL = 60000;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public RefreshablePage(TalnolorContext talnolorContext) {
		super(talnolorContext);
	}

	public void resumeRefresh() {
		// Removing first keeps repeated resume calls from starting several refresh chains.
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL);
	}

	public void pauseRefresh() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		onRefreshContent();
		handler.postDelayed(this, INTERVAL);
	}
}
