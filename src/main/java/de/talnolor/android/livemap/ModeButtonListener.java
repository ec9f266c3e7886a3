/*
 * Each click steps the screen state: 0 goes to 1; 1 goes to 2 and pauses a running tracker,
 * otherwise back to 0; 2 stops the tracker and returns to 0. The button then shows the pause icon
 * only in state 1.
 */
package de.talnolor.android.livemap;

import android.view.View;

class ModeButtonListener implements View.OnClickListener {
	final MapScreen screen;
	
	ModeButtonListener(MapScreen screen) {
		this.screen = screen;
	}
	
	public void onClick(View v) {
		if(screen.getState() == 2){
			screen.tracker.stop();
			screen.setState(0);
		} else if(screen.getState() == 0) {
			screen.setState(1);
		} else if(screen.getState() == 1) {
			if (screen.tracker.isRunning()) {
				screen.setState(2);
				screen.tracker.pause();
			} else {
				screen.setState(0);
			}
		}
		(screen.modeButton).setImageBitmap(screen.getState() == 1 ? MapScreen.ICON_PAUSE : MapScreen.ICON_PLAY);
	}
}
