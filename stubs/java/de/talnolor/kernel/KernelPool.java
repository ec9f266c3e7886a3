// Stand-in for the native kernel's station pool search (by name or id).
package de.talnolor.kernel;

import java.util.Vector;

public class KernelPool {
	private static final Vector<KernelLocation> hits = new Vector<KernelLocation>();

	/** Fuzzy name search; false when nothing matched (a plan without data has no stations). */
	public static boolean searchFuzzy(KernelVersion text, int step) {
		search(text, step);
		return hits.size() > 0;
	}

	public static void search(KernelVersion text, int step) {
		hits.clear();
	}

	public static long getCount() {
		return hits.size();
	}

	public static KernelLocation getLocation(int i) {
		return hits.get(i);
	}
}
