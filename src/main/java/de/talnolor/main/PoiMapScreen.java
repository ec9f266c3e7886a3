package de.talnolor.main;

import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

import java.util.Vector;

/**
 * The POI categories around a location, from the config keys POI1, POI2, ... ("title|filter" or
 * just the filter). Choosing one searches the POIs of that category near the location; the chosen
 * POI goes to the target.
 */
public class PoiMapScreen extends StartScreen implements MenuHandler {

	private final TalnolorFragment back;
	private final BoardActions target;
	private final int targetIndex;
	private final Location location;
	/**
	 * Holds one filter per row, in row order, so the selected row index is also the filter index.
	 */
	private final Vector<String> filters = new Vector<String>();
	private boolean ownPosition;
	private boolean map;

	public PoiMapScreen(TalnolorContext context, TalnolorFragment back, BoardActions target, int targetIndex, Location location) {
		super(context);
		this.back = back;
		this.target = target;
		this.targetIndex = targetIndex;
		this.location = location;
		setTitle(MessageStrings.get("GPS_NEAR"));
		addMenuItem(backCommand);
		addMenuItem(selectCommand);
		setMenuHandler(this);
		Vector<JourneyStop> rows = new Vector<JourneyStop>();
		// Reads POI1, POI2, ... and stops at the first missing key, so POI3 is never read when
		// POI2 is absent.
		for (int i = 1; context.getMainContext().hasKey("POI" + i); i++) {
			String[] parts = BoardFormat.split(context.getMainContext().getValue("POI" + i), "|");
			// The filter is the last part and the title the first: "Stations|S" gives the title
			// "Stations" and the filter "S". A value without "|" serves as both title and filter.
			filters.addElement(parts[parts.length - 1]);
			rows.addElement(new JourneyStop(context, parts[0]));
		}
		JourneyStop[] items = new JourneyStop[rows.size()];
		rows.copyInto(items);
		setItems(items);
	}

	/** Whether the location is the device's own position. */
	public void setOwnPosition(boolean ownPosition) {
		this.ownPosition = ownPosition;
	}

	/** Shows the found POIs on the map instead of as a list. */
	public void showMap() {
		this.map = true;
	}

	public void onCommand(MenuEntry item, TalnolorFragment origin) {
		if (item == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(back, this, 9);
		} else if (item == selectCommand && getSelectedIndex() >= 0) {
			// A selection is required, because its index reads the filter added for that row.
			SearchResultList list = new SearchResultList(talnolorContext, location, target, targetIndex, this, 2,
					filters.elementAt(getSelectedIndex()));
			// Whether the search centre is the device's own position is passed on as the list's
			// fromMap flag.
			list.setFromMap(ownPosition);
			if (map) {
				// In map mode the list is only marked; it is still opened as a screen below.
				list.markMapPending();
			}
			talnolorContext.getTalnolorApp().showScreen(list, this, 7);
		}
	}
}
