package de.talnolor.framework;

import android.app.Activity;
import android.content.Intent;

import de.talnolor.main.SearchRequest;

/**
 * Creates a home-screen shortcut that opens the app with a stored request: source 1 a board, 2 a
 * connection request. The shortcut is given back as the activity's result (for a launcher's
 * CREATE_SHORTCUT) and installed on the launcher.
 */
public class ShortcutScreen extends StartScreen implements MenuHandler {

	private final int source;
	private final SearchRequest request;
	private final String title;
	private final TalnolorFragment back;
	private final JourneyStop createRow;
	private int mode;

	public ShortcutScreen(TalnolorContext context, int source, SearchRequest request, String title, TalnolorFragment back) {
		super(context);
		this.source = source;
		this.request = request;
		this.title = title;
		this.back = back;
		setTitle(MessageStrings.get("CMD_SHORTCUT"));
		addMenuItem(backCommand);
		addMenuItem(selectCommand);
		setMenuHandler(this);
		JourneyStop name = new JourneyStop(context, title);
		// Only createRow triggers the creation; this title row carries the "no select" tag.
		name.setTag("no select");
		createRow = new JourneyStop(context, new ImageButtonDef(context, "haf_options", "SHORTTIMETABLE"), MessageStrings.get("CMD_SHORTCUT"));
		setItems(new JourneyStop[] { name, createRow });
	}

	/**
	 * mode -1: the app was started by a launcher to create a shortcut, so it closes once the
	 * shortcut is made or the choice is cancelled.
	 */
	public ShortcutScreen(TalnolorContext context, int source, SearchRequest request, String title, TalnolorFragment back,
			int mode) {
		this(context, source, request, title, back);
		this.mode = mode;
	}

	/**
	 * Ends the shortcut creation: the activity closes with the result set so far.
	 */
	public void finish() {
		talnolorContext.getTalnolorApp().finish();
	}

	public void onCommand(MenuEntry item, TalnolorFragment origin) {
		if (item == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(back, this, 9);
		} else if (item == selectCommand && getSelectedItem() == createRow) {
			Activity app = talnolorContext.getTalnolorApp();
			Intent launch = new Intent(app, app.getClass());
			launch.setAction(Intent.ACTION_MAIN);
			launch.putExtra("de.talnolor.android.source", source);
			// The request travels serialized in the launch intent; source tells how to read it (1
			// board, 2 connection request).
			launch.putExtra("de.talnolor.android.requestdata", request.serialize());
			launch.putExtra("de.talnolor.android.time", true);
			launch.putExtra("de.talnolor.android.search", true);
			Intent shortcut = new Intent();
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(app, app.getApplicationInfo().icon));
			// The result is set before any finish, so a launcher that asked through
			// CREATE_SHORTCUT receives it.
			app.setResult(Activity.RESULT_OK, shortcut);
			Intent install = new Intent(shortcut);
			// The same extras are also broadcast for launchers that install shortcuts on request.
			install.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			app.sendBroadcast(install);
			// When a launcher started the app, it closes with the result instead of going back.
			if (mode == -1) {
				finish();
				return;
			}
			talnolorContext.getTalnolorApp().showScreen(back, this, 9);
		}
	}
}
