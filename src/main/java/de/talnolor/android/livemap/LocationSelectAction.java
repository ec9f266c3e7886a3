/*
 * Board action callback that forwards each location result to the screen's selectLocation,
 * ignoring the result type.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.BoardActions;
import de.talnolor.main.Location;

class LocationSelectAction implements BoardActions {
	final MapScreen screen;
	
	LocationSelectAction(MapScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void onLocationResult(Location location, int type) {
		screen.selectLocation(location);
	}
}
