package de.talnolor.framework;

import de.talnolor.main.BoardActions;
import de.talnolor.main.Location;
import de.talnolor.main.LocationResolver;

/**
 * A page for entering one location. The entered name is taken as a known location if it resolves,
 * otherwise as a location still to be searched for (selected), and is handed to the listener with
 * the page's id.
 */
public class LocationSelectPage extends FormScreen implements MenuHandler {
	private final BoardActions listener;
	private final TalnolorFragment parent;
	private final int id;
	private final LocationField field;
	private final JourneyStop searchButton;

	public LocationSelectPage(TalnolorContext context, String title, BoardActions listener, TalnolorFragment parent,
			int id, Location initial, int[] types, boolean option) {
		this(context, title, listener, parent, id, initial, types, option, false);
	}

	/**
	 * The two options are passed as false by every caller and change nothing here.
	 */
	public LocationSelectPage(TalnolorContext context, String title, BoardActions listener, TalnolorFragment parent,
			int id, Location initial, int[] types, boolean option1, boolean option2) {
		super(context);
		this.listener = listener;
		this.parent = parent;
		this.id = id;
		setTitle(title);
		// Keyed "locItem", three lines high, starting with the initial location's name or empty.
		field = new LocationField(context, title, "locItem", initial == null ? "" : initial.getName(), 3, 0, this);
		if (types != null) {
			field.setLocationTypes(types);
		}
		searchButton = new JourneyStop(context, MessageStrings.get("CR_SEARCH"));
		searchButton.setStyle("TA_SHOW");
		setItems(new JourneyStop[] { field, searchButton });
		addMenuItem(backCommand);
		setMenuHandler(this);
	}

	@Override
	public void onCommand(MenuEntry entry, TalnolorFragment origin) {
		if (entry == backCommand) {
			// Back shows the parent page again.
			talnolorContext.getTalnolorApp().showScreen(parent, parent, 9);
		} else if (entry == selectCommand && getSelectedItem() == searchButton) {
			String name = (String) field.getValue();
			// An empty name is ignored, so the listener never gets a location without a name.
			if (name == null || name.length() == 0) {
				return;
			}
			Location location = LocationResolver.resolve(talnolorContext, name);
			// An unknown name becomes a new location, typed from the field when it takes one type,
			// and marked selected so it is still searched for.
			if (location == null) {
				location = field.applyLocationTypes(new Location(name));
				location.setSelected(true);
			}
			// The page id tells the listener which location this is.
			listener.onLocationResult(location, id);
		}
	}
}
