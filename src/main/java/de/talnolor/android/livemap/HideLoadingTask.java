/*
 * Runnable that sets the screen's loading view to GONE, removing it from layout.
 */
package de.talnolor.android.livemap;

import android.view.View;

class HideLoadingTask implements Runnable {
	final MapScreen screen;
	
	HideLoadingTask(MapScreen screen) {
		this.screen = screen;
	}
	
	public void run() {
		screen.loadingView.setVisibility(View.GONE);
	};
}
