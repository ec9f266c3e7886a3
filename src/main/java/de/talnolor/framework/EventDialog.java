package de.talnolor.framework;

import de.talnolor.main.BoardActions;
import de.talnolor.main.Location;
import de.talnolor.main.SearchResultList;

/**
 * The station choice of the location hub: a name field whose search reports the chosen station
 * to the listener as onLocationResult(station, code). A known name is taken at once; any other is
 * searched for, with a list of the matches to choose from. Back returns to back.
 */
public class EventDialog extends LocationSelectPage {

	/**
	 * location is the hub's current location, which the chosen station replaces.
	 */
	public EventDialog(final TalnolorContext context, final TalnolorFragment back, final BoardActions listener,
			int code, Location location) {
		super(context, MessageStrings.get("SL_CHOOSESTATION"), new BoardActions() {
			public void onLocationResult(Location typed, int id) {
				// A location with isSelected() leads to the list of matches, returning to back.
				// Any other location goes to the listener at once.
				if (typed.isSelected()) {
					context.getTalnolorApp().showScreen(new SearchResultList(context, typed, listener, id, back), back, 7);
				} else {
					listener.onLocationResult(typed, id);
				}
			}
		}, back, code, null, new int[] { 1 }, false);
	}
}
