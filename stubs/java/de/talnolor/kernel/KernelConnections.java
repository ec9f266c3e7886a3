// Stand-in for the native kernel's nearby-station search (stations around a point with walk times).
package de.talnolor.kernel;

import java.util.Vector;

public class KernelConnections {
	private static final Vector<KernelLocation> hits = new Vector<KernelLocation>();
	private static final Vector<Integer> walkTimes = new Vector<Integer>();

	/** Stations within radius (metres) of x/y; false when none (a plan without data has no stations). */
	public static boolean search(int x, int y, int radius) {
		clear();
		return hits.size() > 0;
	}

	public static int getCount() {
		return hits.size();
	}

	public static KernelLocation getLocation(int i) {
		return hits.get(i);
	}

	public static int getWalkTime(int i) {
		return walkTimes.get(i);
	}

	public static void clear() {
		hits.clear();
		walkTimes.clear();
	}
}
