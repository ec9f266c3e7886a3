package de.talnolor.framework;

import de.talnolor.main.BoardActions;
import de.talnolor.main.Location;

/**
 * A page for entering the station to search near; the station goes to the listener with the id.
 */
public class StationSearchTask extends LocationSelectPage {

	public StationSearchTask(TalnolorContext context, BoardActions listener, TalnolorFragment parent, int id,
			Location initial) {
		// The initial location and id are passed on, and the page is titled SL_CHOOSESTATION.
		super(context, MessageStrings.get("SL_CHOOSESTATION"), listener, parent, id, initial, new int[] { 1 }, false,
				false);
	}
}
