// Stand-in for the native kernel's trip-search setup (locations, products, date, time, options).
package de.talnolor.kernel;

import java.util.BitSet;

public class KernelPlanConfig {
	/** Location slots per kind: 0 section (booking) locations, 1 start/target, 2 vias. */
	private static final int[] LIMITS = { 4, 2, 2 };
	private static final int MAX_FLAG = 13;

	final KernelLocation[] locations = new KernelLocation[2];
	final KernelLocation[] sections = new KernelLocation[LIMITS[0]];
	final KernelLocation[] vias = new KernelLocation[LIMITS[2]];
	final BitSet options = new BitSet();
	final BitSet flags = new BitSet();
	final BitSet vicinity = new BitSet();
	int date, time, duration, direction;

	public static int getLocationLimit(int kind) {
		return LIMITS[kind];
	}

	public static int getMaxFlagIndex() {
		return MAX_FLAG;
	}

	/** Offset of a location within its pool entry; a plan without data has none. */
	public static int getLocationOffset(KernelLocation l) {
		return 0;
	}

	public void clear() {
		java.util.Arrays.fill(locations, null);
		java.util.Arrays.fill(sections, null);
		java.util.Arrays.fill(vias, null);
		options.clear();
		flags.clear();
		vicinity.clear();
		date = time = duration = direction = 0;
	}

	public void setLocationOption(int slot, int option, boolean on) {
		vicinity.set(slot * 8 + option, on);
	}

	public boolean setDate(KernelCoords d) {
		date = d.getDate();
		return date > 0;
	}

	public boolean setTime(KernelTime t) {
		time = t.getMinutes();
		return time >= 0 && time < 1440;
	}

	public boolean setDuration(int minutes) {
		duration = minutes;
		return minutes > 0;
	}

	/** Option 0 = direct connections only. */
	public boolean applyOption(int option) {
		options.set(option);
		return option == 0;
	}

	public void setSearchDirection(int dir) {
		direction = dir;
	}

	public void setFlag(int group, int idx, boolean on) {
		flags.set(group * (MAX_FLAG + 1) + idx, on);
	}

	public void resetLocation(int kind, int idx) {
		KernelLocation[] slots = kind == 0 ? sections : kind == 2 ? vias : locations;
		if (idx < slots.length)
			slots[idx] = null;
	}

	public void setLocation(int idx, KernelLocation l) {
		locations[idx] = l;
	}

	public void setSectionLocation(int kind, KernelLocation l, int offset, int sub) {
		if (sub < sections.length)
			sections[sub] = l;
	}

	public void setViaLocation(int kind, KernelLocation l, int sub) {
		if (sub < vias.length)
			vias[sub] = l;
	}
}
