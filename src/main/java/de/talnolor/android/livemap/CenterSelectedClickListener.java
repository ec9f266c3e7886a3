/*
 * On click, zooms the map to the currently selected item at level 12 with the flag true; nothing
 * happens when no item is selected.
 */
package de.talnolor.android.livemap;

import android.view.View;

class CenterSelectedClickListener implements View.OnClickListener {
	final MapScreen screen;
	
	CenterSelectedClickListener(MapScreen screen) {
		this.screen = screen;
	}
	
	public void onClick(View v) {
		MapItem selected = screen.mapView.getCurrentItem();
		if(selected != null) {
			screen.mapView.zoomTo(selected.getX(), selected.getY(), 12.0f, true);
		}
	}
}
