package de.talnolor.main;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The connections shown for a request: an online result or offline channel data, with the
 * results already loaded per request type (REQTYPE groups).
 */
public class ConnectionList {
	private final SearchRequest request;
	private ConnectionResult source;
	private ChannelData channelData;
	private final Object context;
	private Vector<Connection> connections;
	private final Hashtable<String, ConnectionResult> groups = new Hashtable<String, ConnectionResult>();
	private String requestType = "";
	private boolean offline, completed, valid = true;
	private TimeOfDay earliestTime, rangeStart, rangeEnd;
	private TimeOfDay calcTime;

	public ConnectionList(SearchRequest request, ConnectionResult source, ChannelData channelData, Object context) {
		this.request = request;
		this.context = context;
		// Channel data is set first, so a given source replaces its entries as the shown source.
		if (channelData != null)
			setChannelData(channelData);
		if (source != null)
			setResultSource(source);
	}

	public SearchRequest getRequest() {
		return request;
	}

	public ConnectionResult getSource() {
		return source;
	}

	/** The connection that is a single walk, if the result has one. */
	public Connection getFootpath() {
		for (int i = 0; i < size(); i++) {
			Connection c = get(i);
			if (c.getSectionCount() == 1 && c.getSectionType(0) == 1) {
				return c;
			}
		}
		return null;
	}

	public void setResultSource(ConnectionResult source) {
		this.source = source;
		// Explicit connections are dropped so that get and size read the new source.
		this.connections = null;
		calcTime = new TimeOfDay();
		// The source is stored under the current request type; a later setRequestType does not
		// move it.
		groups.put(requestType, source);
	}

	/**
	 * Offline data: its entries become the source.
	 */
	public void setChannelData(ChannelData channelData) {
		this.channelData = channelData;
		setResultSource(channelData.getEntries());
	}

	/**
	 * The stored offline data, with its message and creation date.
	 */
	public ByteReader getOfflineData() {
		return channelData == null ? null : channelData.data;
	}

	public void setConnections(Vector<Connection> connections) {
		this.connections = connections;
	}

	public Connection get(int i) {
		// Explicit connections take precedence over the source.
		return connections != null ? connections.elementAt(i) : source.getConnection(i);
	}

	public Connection getConnection(int i) {
		return get(i);
	}

	public int size() {
		if (connections != null)
			return connections.size();
		return source == null ? 0 : source.getConnectionCount();
	}

	/**
	 * Index of the first connection departing at or after time; size() if none does.
	 */
	public int indexOf(TimeOfDay time) {
		int minutes = time.getTotalMinutes();
		for (int i = 0; i < size(); i++) {
			Connection c = get(i);
			if (TimeOfDay.of(c.getDate(), c.getDepartureTime(0)).getTotalMinutes() >= minutes)
				return i;
		}
		return size();
	}

	public DirectRequestResult getResult() {
		return source == null ? null : source.getResult();
	}

	/** When the shown result was received; null while there is none. */
	public TimeOfDay getCalcTime() {
		return getResult() == null ? null : calcTime;
	}

	/** Shown channel data starts at this time. */
	public void setEarliestTime(TimeOfDay time) {
		earliestTime = time;
		// Only a ChannelView source is repositioned; other sources just keep the time.
		if (source instanceof ChannelView && time != null)
			show(time);
	}

	public void setTimeRange(TimeOfDay start, TimeOfDay end) {
		rangeStart = start;
		rangeEnd = end;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String type) {
		requestType = type;
	}

	public boolean isLoaded(String type) {
		return groups.containsKey(type);
	}

	/**
	 * The request of a request type group.
	 */
	public SearchRequest getGroup(String type) {
		// The copy leaves the shown request's own type unchanged.
		SearchRequest sr = request.copy();
		sr.setRequestType(type);
		return sr;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	/** Shows a loaded server answer: not an offline plan, nor the channel data's view. */
	public boolean isOnline() {
		// This reads as: connections set, or a source that is not a ChannelView.
		return !offline && (connections != null || source != null && !(source instanceof ChannelView));
	}

	/** A result saved by the user (request state 2). */
	public boolean isStored() {
		return request.getState() == 2;
	}

	/** Shows offline data from a download or sync. */
	public boolean isSynced() {
		return channelData != null;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Offline paging: loads the channel data after the last connection. False when there is
	 * none.
	 */
	public boolean loadLater() {
		if (channelData == null || size() == 0)
			return false;
		Connection last = get(size() - 1);
		TimeOfDay t = TimeOfDay.of(last.getDate(), last.getDepartureTime(0));
		// One minute later, since show finds entries at or after t; without it the last shown
		// entry would come again.
		t.add(java.util.Calendar.MINUTE, 1);
		return show(t);
	}

	/**
	 * Shows the channel data from the connection before the first one on. False when the first
	 * is the earliest.
	 */
	public boolean loadEarlier() {
		if (channelData == null || size() == 0)
			return false;
		// The first shown connection is looked up in the data's own list; -1 when it is not there
		// gives false.
		int i = channelData.data.getConnections().indexOf(get(0));
		if (i <= 0)
			return false;
		Connection before = channelData.data.getConnections().elementAt(i - 1);
		return show(TimeOfDay.of(before.getDate(), before.getDepartureTime(0)));
	}

	/** Shows the channel data from t on (reloading it if needed); false when it holds none. */
	private boolean show(TimeOfDay t) {
		// The source is reset even when nothing is found, so explicit connections are cleared
		// either way.
		boolean found = channelData.handleEntry(t);
		setResultSource(channelData.getEntries());
		return found;
	}
}
