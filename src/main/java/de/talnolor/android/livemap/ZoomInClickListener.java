/*
 * On click, zooms the map in, then has the screen update its zoom buttons.
 */
package de.talnolor.android.livemap;

import android.view.View;

class ZoomInClickListener implements View.OnClickListener {
	final MapScreen screen;
	
	ZoomInClickListener(MapScreen screen) {
		this.screen = screen;
	}
	
	public void onClick(View v) {
		screen.mapView.zoomIn();
		screen.updateZoomButtons();
	}
}
