package de.talnolor.framework;

import android.support.v7.app.ActionBar;

import de.talnolor.android.livemap.MapViewFactory;

/**
 * Creates the app's shared views.
 */
public class ViewFactory {

	/**
	 * Creates the map view factory once, on the UI thread, before any page asks for a map.
	 */
	public static void initialize() {
		MapViewFactory.getInstance();
	}

	/**
	 * The licence notices of the map data and libraries the app shows (asset "licenses.txt"), or
	 * an empty text when it has none.
	 */
	public static String getLicenseNotices(TalnolorContext ctx) {
		byte[] data = MessageStrings.readResource(ctx, "licenses.txt");
		if (data == null) {
			return "";
		}
		try {
			// Java always supports UTF-8, so the catch branch does not run in practice.
			return new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Cached for the process once loaded. While a load returns null, plans stays null and the next
	 * call reads the table again.
	 */
	private static java.util.Hashtable plans;

	/**
	 * A station plan exists for the location (table "haf_lageplan": key "<name>_0_<CNF_LANG_KEY2>").
	 * The table is read on the first call; a null location only reads it.
	 */
	public static boolean hasPlan(TalnolorContext ctx, de.talnolor.main.Location loc) {
		if (plans == null) {
			plans = MessageStrings.loadTable(ctx, "haf_lageplan");
		}
		// For example, the name "Hbf" with language key "en" looks up "Hbf_0_en". A null location
		// returns false after the table is read.
		return plans != null && loc != null
				&& plans.containsKey(loc.getName() + "_0_" + MessageStrings.get("CNF_LANG_KEY2"));
	}

	/**
	 * The action bar of the app, shown now that the start is over.
	 */
	public static ActionBar createActionBar(TalnolorContext ctx, TalnolorFragment page) {
		ActionBar bar = ctx.getTalnolorApp().getSupportActionBar();
		bar.show();
		return bar;
	}
}
