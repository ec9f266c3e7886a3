/*
 * Resets the map view, then rebuilds it through the screen; with debugging on, it also dumps the
 * debug log when one exists.
 */
package de.talnolor.android.livemap;

import de.talnolor.framework.AppConfig;

class RefreshMapTask implements Runnable {
	final MapScreen screen;
	
	RefreshMapTask(MapScreen screen) {
		this.screen = screen;
	}
	
	public void run() {
		screen.mapView.reset();
		screen.refreshMap();
		
		if (AppConfig.debugEnabled && screen.debugLog != null) {
			screen.debugLog.dump();
		}
	};
}
