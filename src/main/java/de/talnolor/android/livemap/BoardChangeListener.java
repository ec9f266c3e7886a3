/*
 * On any board change the screen refreshes its stops; the new board number itself is not used.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.BoardListener;

class BoardChangeListener implements BoardListener {
	final MapScreen screen;
	
	BoardChangeListener(MapScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void trigger(int newBoard) {
		screen.refreshStops();
	}
}
