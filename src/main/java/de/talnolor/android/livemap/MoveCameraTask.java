/*
 * Runnable that fits the map to a latitude/longitude box: a single point is zoomed to at level 12,
 * otherwise the bounds are set using the screen's padding.
 */
package de.talnolor.android.livemap;

class MoveCameraTask implements Runnable {
	final int lat1, lon1, lat2, lon2;
	final MapScreen screen;
	
	MoveCameraTask(final MapScreen screen, final int minLat, final int maxLat, final int minLon, final int maxLon) {
		this.screen = screen;
		this.lat1 = minLat;
		this.lon1 = minLon;
		this.lat2 = maxLat;
		this.lon2 = maxLon;
	}
	
	public void run() {
		if(lat1 == lat2 && lon1 == lon2) {
			screen.mapView.zoomTo(lon1, lat1, 12.0f, false);
		} else {
			// Longitude comes first and the maximum corner before the minimum, e.g. lat 10..20,
			// lon 30..40 gives (40, 20, 30, 10).
			screen.mapView.setBoundsWithPadding(lon2, lat2, lon1, lat1, screen.mapPadding);
		}
	}
}
