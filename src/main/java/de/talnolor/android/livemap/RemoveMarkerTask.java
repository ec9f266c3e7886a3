/*
 * Runnable that removes the marker for one location from the screen's map view.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.Location;

class RemoveMarkerTask implements Runnable {
	final Location location;
	final MapScreen screen;
	
	RemoveMarkerTask(final MapScreen screen, final Location loc) {
		this.screen = screen;
		this.location = loc;
	}
	
	public void run() {
		screen.mapView.removeLocation(location);
	}
}
