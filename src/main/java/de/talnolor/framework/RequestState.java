package de.talnolor.framework;

/**
 * Usage statistics (config WEBBUG_USE_GA): counts how often each event happens, and keeps the id
 * of the request state the user is in, in the PrefStore "requeststate".
 */
public class RequestState {
	private static boolean enabled = false;
	private static boolean enabledBefore = false;

	public static void start() {
		enabled = true;
	}

	/** Turns statistics on and counts the app start as event 0. */
	public static void init(TalnolorContext ctx) {
		enabled = true;
		record(ctx, 0);
	}

	/** A short session of a context without the app (e.g. the widget), after its own config. */
	public static void begin(TalnolorContext ctx) {
		// The app's flag is saved for end(). A second begin before end overwrites the saved value.
		enabledBefore = enabled;
		enabled = "1".equals(ctx.getMainContext().getValue("WEBBUG_USE_GA"));
	}

	public static void end() {
		enabled = enabledBefore;
	}

	public static void reset(TalnolorContext ctx, int state) {
		PrefStore.open(ctx, "requeststate").put("state", String.valueOf(state));
	}

	public static void record(TalnolorContext ctx, int event) {
		if (enabled) {
			PrefStore ps = PrefStore.open(ctx, "requeststate");
			String n = ps.get("event" + event);
			// Counters are stored as decimal strings; the first occurrence of an event stores "1".
			ps.put("event" + event, String.valueOf(n == null ? 1 : Integer.parseInt(n) + 1));
		}
	}
}
