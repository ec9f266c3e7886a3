/*
 * Runnable that removes the map marker of each element in the given Vector; every element must be
 * a MarkerData.
 */
package de.talnolor.android.livemap;

import java.util.Vector;

class RemoveMarkersTask implements Runnable {
	final Vector markers;
	final MapScreen screen;
	
	RemoveMarkersTask(final MapScreen screen, final Vector markers) {
		this.screen = screen;
		this.markers = markers;
	}
	
	public void run() {
		for(Object marker : markers) {
			screen.mapView.removeLocation(((MarkerData) marker).location);
		}
	}
}
