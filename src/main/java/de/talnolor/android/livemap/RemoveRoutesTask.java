/*
 * Runnable that removes each element of the given Vector as a layer from the map view; elements
 * must be RouteData.
 */
package de.talnolor.android.livemap;

import java.util.Vector;

class RemoveRoutesTask implements Runnable {
	final Vector routes;
	final MapScreen screen;
	
	RemoveRoutesTask(final MapScreen screen, final Vector routes) {
		this.screen = screen;
		this.routes = routes;
	}
	
	public void run() {
		for(Object route : routes) {
			screen.mapView.removeLayer((RouteData) route);
		}
	}
}
