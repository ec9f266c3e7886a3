/*
 * On click, asks the map view to recenter; the tapped view is ignored.
 */
package de.talnolor.android.livemap;

import android.view.View;

class LocateClickListener implements View.OnClickListener {
	final MapScreen screen;
	
	LocateClickListener(MapScreen screen) {
		this.screen = screen;
	}
	
	public void onClick(View v) {
		screen.mapView.recenter();
	}
}
