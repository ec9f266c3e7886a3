package de.talnolor.main;

import java.util.Vector;

/**
 * The entries of loaded offline channel data that are shown: the connections from the last handled
 * time on. Entries are single times (width 2: date, time) or departure/arrival pairs (width 4).
 */
public class ChannelView implements ConnectionResult {

	/**
	 * All entries of the data, in its order; the shown ones start at index start.
	 */
	private final ByteReader data;
	private final Vector<Connection> all;
	private final int width;
	private int start;
	private TimeOfDay requestTime;

	public ChannelView(ByteReader data, int width) {
		this.data = data;
		this.all = data.getConnections();
		this.width = width;
	}

	/**
	 * Shows the entries from the first one departing at or after t; false when the data holds none,
	 * so it must be reloaded for t.
	 */
	public boolean addEntry(TimeOfDay t) {
		return addEntryPair(t, null);
	}

	/**
	 * Like addEntry for a departure/arrival pair: with pair entries the first entry must also
	 * arrive at or after b.
	 */
	public boolean addEntryPair(TimeOfDay a, TimeOfDay b) {
		// On false, start and requestTime keep their values, so the earlier view stays shown.
		for (int i = 0; i < all.size(); i++) {
			Connection c = all.elementAt(i);
			if (minutes(c, true) < a.getTotalMinutes()) {
				continue;
			}
			if (width == 4 && b != null && minutes(c, false) < b.getTotalMinutes()) {
				continue;
			}
			start = i;
			requestTime = a;
			return true;
		}
		return false;
	}

	private static int minutes(Connection c, boolean departure) {
		// Departure is that of the first section and arrival that of the last, so a pair spans the
		// whole connection.
		int last = c.getSectionCount() - 1;
		return TimeOfDay.of(c.getDate(), departure ? c.getDepartureTime(0) : c.getArrivalTime(last)).getTotalMinutes();
	}

	public Connection getConnection(int idx) {
		// idx counts from the first shown entry, not from the start of the data.
		return all.elementAt(start + idx);
	}

	public int getConnectionCount() {
		// Until addEntry succeeds, start is 0 and all entries are shown.
		return all.size() - start;
	}

	public TimeOfDay getFirstTime() {
		if (getConnectionCount() == 0) {
			return null;
		}
		Connection c = getConnection(0);
		return TimeOfDay.of(c.getDate(), c.getDepartureTime(0));
	}

	public TimeOfDay getLastTime() {
		if (getConnectionCount() == 0) {
			return null;
		}
		Connection c = getConnection(getConnectionCount() - 1);
		// This is the departure of the last entry, not its arrival.
		return TimeOfDay.of(c.getDate(), c.getDepartureTime(0));
	}

	/** Offline channel data carries no request of its own. */
	public SearchRequest getSearchRequest() {
		return null;
	}

	public TimeOfDay getRequestTime() {
		return requestTime;
	}

	public void setTime(TimeOfDay time) {
		requestTime = time;
	}

	public boolean hasTime(TimeOfDay time) {
		TimeOfDay first = getFirstTime();
		TimeOfDay last = getLastTime();
		// last is non-null whenever first is, since both come from the same count.
		return first != null && time.getTotalMinutes() >= first.getTotalMinutes()
				&& time.getTotalMinutes() <= last.getTotalMinutes();
	}

	public DirectRequestResult getResult() {
		return data;
	}
}
