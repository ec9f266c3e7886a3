/*
 * Shows a station's photo as the only row of a list screen titled with the station name. Back is
 * its one command and returns to the fragment given at construction.
 */
package de.talnolor.main;

import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * The photo of a station: the image "haf_photo_<station id>" shipped with the app.
 */
public class PhotoScreen extends StartScreen implements MenuHandler {

	private final TalnolorFragment back;

	public PhotoScreen(TalnolorContext context, TalnolorFragment back, Location location) {
		super(context);
		this.back = back;
		setTitle(location.getName());
		addMenuItem(backCommand);
		setMenuHandler(this);
		// The image is looked up by the prefix "haf_photo" and the decimal text of
		// location.parseId().
		ImageButtonDef photo = new ImageButtonDef(context, "haf_photo", String.valueOf(location.parseId()));
		// When no image is found, the row falls back to the localized PHOTO_ITEM text instead of
		// the picture.
		JourneyStop row = photo.isEmpty() ? new JourneyStop(context, MessageStrings.get("PHOTO_ITEM"))
				: new JourneyStop(context, photo, location.getName());
		row.setTag("no select");
		setItems(new JourneyStop[] { row });
	}

	public void onCommand(MenuEntry item, TalnolorFragment origin) {
		if (item == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(back, this, 9);
		}
	}
}
