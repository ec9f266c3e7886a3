package de.talnolor.framework;

import de.talnolor.main.ActionListener;
import de.talnolor.main.Location;

/**
 * The station infobox opened as a page: name, kind and position of a location. Back reports
 * code to the listener.
 */
public class EventDialog extends StartScreen implements MenuHandler {

	private final TalnolorFragment back;
	private final ActionListener listener;
	private final int code;

	public EventDialog(TalnolorContext context, TalnolorFragment back, ActionListener listener, int code, Location location) {
		super(context);
		this.back = back;
		this.listener = listener;
		this.code = code;
		setTitle(location.getName());
		addMenuItem(backCommand);
		setMenuHandler(this);
		JourneyStop name = new JourneyStop(context, location.getName());
		name.setStyles(new String[] { "BL" });
		name.setTag("no select");
		int type = location.getLocType();
		JourneyStop kind = new JourneyStop(context, type >= 0 && type < Location.LOC_TYPES.length
				? MessageStrings.get(Location.LOC_TYPES[type]) : "");
		kind.setTag("no select");
		JourneyStop position = new JourneyStop(context, location.getCoordX() == 0 && location.getCoordY() == 0 ? ""
				: AppConfig.getCoordinateName(context, location.getCoordY(), location.getCoordX()));
		position.setTag("no select");
		setItems(new JourneyStop[] { name, kind, position });
	}

	public void onCommand(MenuEntry item, TalnolorFragment origin) {
		if (item == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(back, this, 9);
			listener.onAction(code);
		}
	}
}
