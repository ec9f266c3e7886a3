/*
 * On click, zooms the map out, then has the screen update its zoom buttons.
 */
package de.talnolor.android.livemap;

import android.view.View;

class ZoomOutClickListener implements View.OnClickListener {
	final MapScreen screen;
	
	ZoomOutClickListener(MapScreen screen) {
		this.screen = screen;
	}
	
	public void onClick(View v) {
		screen.mapView.zoomOut();
		screen.updateZoomButtons();
	}
}
