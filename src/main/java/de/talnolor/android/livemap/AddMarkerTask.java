/*
 * Runnable that adds one location marker with the given bitmap to the screen's map view, passing
 * false as the third argument.
 */
package de.talnolor.android.livemap;

import android.graphics.Bitmap;

import de.talnolor.main.Location;

class AddMarkerTask implements Runnable {
	final Location location;
	final Bitmap bitmap;
	final MapScreen screen;
	
	AddMarkerTask(final MapScreen screen, final Location loc, final Bitmap bitmap) {
		this.screen = screen;
		this.location = loc;
		this.bitmap = bitmap;
	}
	
	public void run() {
		screen.mapView.addLocation(location, bitmap, false);
	}
}
