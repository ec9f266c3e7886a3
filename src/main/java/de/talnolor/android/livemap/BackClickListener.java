package de.talnolor.android.livemap;

import android.view.View;

/**
 * Resets navigation only once the screen is initialised, and always goes back.
 */
class BackClickListener implements View.OnClickListener {
	final MapScreen screen;
	
	BackClickListener(MapScreen screen) {
		this.screen = screen;
	}
	
	public void onClick(View v) {
		if(screen.isInitialized()) {
			screen.talnolorContext.getTalnolorApp().getNavigation().reset();
		}
		
		screen.talnolorContext.getTalnolorApp().goBack();
	}
}
