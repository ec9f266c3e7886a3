/*
 * On click, calls the screen's selectStop with a null stop and 0.
 */
package de.talnolor.android.livemap;

import android.view.View;

class SelectStopClickListener implements View.OnClickListener {
	final MapScreen screen;
	
	SelectStopClickListener(MapScreen screen) {
		this.screen = screen;
	}
	
	public void onClick(View v) {
		screen.selectStop(null, 0);
	}
}
