// Stand-in for the native kernel's departure-board query (station, via, products, time range).
package de.talnolor.kernel;

import java.util.BitSet;

public class KernelQueryBuilder {
	KernelLocation start, via;
	boolean useVia, departure = true, useExtensions;
	final BitSet flags = new BitSet();
	KernelCoords date;
	KernelTime time;
	int minutes;
	KernelFilter filter;

	void clear() {
		start = via = null;
		useVia = useExtensions = false;
		departure = true;
		flags.clear();
		date = null;
		time = null;
		minutes = 0;
		filter = null;
	}

	public void setStart(KernelLocation l) {
		start = l;
	}

	public void setVia(KernelLocation l) {
		via = l;
	}

	public void setUseVia(boolean b) {
		useVia = b;
	}

	public void setDeparture(boolean b) {
		departure = b;
	}

	public void setFlag(int idx, boolean b) {
		flags.set(idx, b);
	}

	public void setUseExtensions(boolean b) {
		useExtensions = b;
	}

	public void setTimeRange(KernelCoords date, KernelTime time, int minutes) {
		this.date = date;
		this.time = time;
		this.minutes = minutes;
	}

	public void setFilter(KernelFilter f, KernelCoords date, KernelTime time) {
		filter = f;
		this.date = date;
		this.time = time;
	}
}
