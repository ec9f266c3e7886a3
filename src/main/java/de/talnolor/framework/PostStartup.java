package de.talnolor.framework;

/**
 * The last step of the start: marks the first start as done, so the one-time work of the first
 * start is not repeated.
 */
public class PostStartup {

	public static void run(TalnolorContext ctx) {
		PrefStore ps = PrefStore.open(ctx, "firststart");
		// Only the first run stores a time; later runs keep the first start's time.
		if (!ps.contains("firststart")) {
			ps.put("firststart", String.valueOf(System.currentTimeMillis()));
		}
	}
}
