package de.talnolor.main;

import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * The user's settings page (offline mode, hiding realtime, access to the address book) and
 * the static reads of these settings, kept in the PrefStore "relsettings".
 */
public class Capabilities extends StartScreen implements MenuHandler {
	private static final String STORE = "relsettings";
	/**
	 * KEYS and LABELS are parallel arrays and must stay the same length and order.
	 */
	private static final String[] KEYS = { "offline", "nort", "addressaccess" };
	private static final String[] LABELS = { "SET_OFFLINE_MODE", "SET_HIDE_REALTIME", "SECURITY_ADDRESSACCESS" };
	private final CheckBoxArea[] boxes = new CheckBoxArea[KEYS.length];

	public Capabilities(TalnolorContext context, TalnolorFragment parent) {
		super(context);
		for (int i = 0; i < KEYS.length; i++) {
			boxes[i] = new CheckBoxArea(context, MessageStrings.get(LABELS[i]), KEYS[i], "");
			boxes[i].setSelected(isSet(context, KEYS[i]));
			addItem(boxes[i]);
		}
		addMenuItem(backCommand);
		setMenuHandler(this);
	}

	public void onCommand(MenuEntry item, TalnolorFragment origin) {
		// Any box change writes all three settings from the current boxes.
		if (item == CMD_CHECKBOX_CHANGED) {
			for (int i = 0; i < KEYS.length; i++)
				set(talnolorContext, KEYS[i], "1".equals(((String[]) boxes[i].getValue())[1]));
		} else if (item == backCommand) {
			// The argument 9 is passed to showScreen as given.
			talnolorContext.getTalnolorApp().showScreen(null, this, 9);
		}
	}

	private static boolean isSet(TalnolorContext ctx, String key) {
		// Only a stored "1" counts, so a missing key reads as off.
		return "1".equals(PrefStore.open(ctx, STORE).get(key));
	}

	private static void set(TalnolorContext ctx, String key, boolean on) {
		PrefStore.open(ctx, STORE).put(key, on ? "1" : "0");
	}

	/** The user chose to work offline (with the stored plan). */
	public static boolean isOfflineMode(TalnolorContext ctx) {
		// The OFFLINE_ONLY configuration value of "1" forces offline mode whatever the user chose.
		return isSet(ctx, "offline") || "1".equals(ctx.getMainContext().getValue("OFFLINE_ONLY"));
	}

	/** Offline plan data is configured and loaded. */
	public static boolean supportsOffline(TalnolorContext ctx) {
		return ctx.getMainContext().isOfflineAvailable();
	}

	public static boolean isRealtimeHidden(TalnolorContext ctx) {
		return isSet(ctx, "nort");
	}

	/** Access to the address book allowed (answer to SECURITY_ADDRESSACCESS). */
	public static void setEnabled(TalnolorContext ctx, boolean enabled) {
		set(ctx, "addressaccess", enabled);
	}
}
