package de.talnolor.main;

import java.util.Vector;

/**
 * The connections of a TALNOLOR answer (ByteReader), the counterpart of TripResultList.
 */
public class ResultBuilder implements ConnectionResult {
	private final SearchRequest request;
	private final ByteReader result;
	private final Vector<Connection> connections;
	private TimeOfDay time;

	public ResultBuilder(SearchRequest request, DirectRequestResult result, TimeOfDay time) {
		this.request = request;
		// The result must be a ByteReader, otherwise the cast throws ClassCastException.
		this.result = (ByteReader) result;
		this.connections = this.result.getConnections();
		this.time = time;
	}

	/**
	 * Connections found otherwise (e.g. trains of a train search, a train with its stops).
	 */
	public ResultBuilder(SearchRequest request, Vector connections) {
		this.request = request;
		this.result = null;
		// time stays null here, so getTime falls back to the first departure, and getResult
		// returns null.
		this.connections = connections;
	}

	public Vector<Connection> getConnections() {
		return connections;
	}

	public Connection getConnection(int idx) {
		return connections.elementAt(idx);
	}

	public int getConnectionCount() {
		return connections.size();
	}

	private TimeOfDay timeOf(int idx) {
		Connection c = getConnection(idx);
		// A connection's time is its date with the departure at its first section.
		return TimeOfDay.of(c.getDate(), c.getDepartureTime(0));
	}

	public TimeOfDay getFirstTime() {
		return getConnectionCount() == 0 ? null : timeOf(0);
	}

	public TimeOfDay getLastTime() {
		// First and last are taken by position, which assumes the connections are in time order;
		// hasTime relies on this too.
		return getConnectionCount() == 0 ? null : timeOf(getConnectionCount() - 1);
	}

	/**
	 * The time the connections start from: the set time, else the first departure.
	 */
	public TimeOfDay getTime() {
		return time != null ? time : getFirstTime();
	}

	public void setTime(TimeOfDay time) {
		this.time = time;
	}

	public TimeOfDay getEndTime() {
		return getLastTime();
	}

	public SearchRequest getSearchRequest() {
		return request;
	}

	public TimeOfDay getRequestTime() {
		// Unlike getTime, this gives only the set time, which may be null.
		return time;
	}

	public boolean hasTime(TimeOfDay t) {
		// Inclusive range in total minutes. An empty list never has the time, and t must not be
		// null.
		int m = t.getTotalMinutes();
		return getConnectionCount() > 0 && getFirstTime().getTotalMinutes() <= m && m <= getLastTime().getTotalMinutes();
	}

	public DirectRequestResult getResult() {
		return result;
	}
}
