package de.talnolor.android.livemap;

import android.view.KeyEvent;
import android.view.View;

/**
 * Resets the map only once the screen is initialised, and always goes back.
 */
class BackClickListener implements View.OnClickListener {
	final MapScreen screen;
	
	BackClickListener(MapScreen screen) {
		this.screen = screen;
	}
	
	public void onClick(View v) {
		if(screen.isInitialized()) {
			screen.reset();
		}
		
		screen.talnolorContext.getTalnolorApp().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
