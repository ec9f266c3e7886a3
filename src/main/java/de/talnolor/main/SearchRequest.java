package de.talnolor.main;

import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.TalnolorContext;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * A request: connection (type 0), station board (1) or train (2), with its places, time and
 * options. serialize() writes "key=value" lines that the String constructor reads back.
 */
public class SearchRequest {
	private int type = 0;
	private Location start, destination;
	private Location[] vias = new Location[0];
	private Location[] stops;
	private TimeOfDay time;
	private boolean departure = true;
	private String period, direction, train, fromName, products, clientId, profileKey;
	private String uicFilter, adminFilter, referenceTrain, referenceNumber, journeyName;
	private int referenceStop, journeyDate, journeyTime;
	private TimeOfDay referenceTime;
	private String requestType, rekey, sotData, connectionKey, selectedTrips, storageKey;
	private boolean bicycle, directOnly, fastDisabled, wheelchair, nightTrains, avoidChanges, unsharp;
	private boolean sot, correction, applied, enabled = true, editable = true, notify, loadPrevious = true, failed, backward, offline;
	private int maxChanges = -1, minChangeTime = 0, baimLevel = -1, state = 0, mode = 0;
	private int ctxId, ctxC, ctxD;
	private String ctxText;
	private Location ctxLocation;
	private TimeOfDay ctxTime;

	public SearchRequest(Location start, Location destination, TimeOfDay time) {
		this.start = start;
		this.destination = destination;
		this.time = time;
	}

	/**
	 * A station board (type 1); period is the label shown instead of the start name. A board's
	 * destination is its station, by name (getHomeStationName).
	 */
	public SearchRequest(Location start, String period, TimeOfDay time) {
		this.type = 1;
		this.start = start;
		this.destination = new Location(getHomeStationName(null));
		this.period = period;
		this.time = time;
	}

	public SearchRequest(String serialized) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		for (String line : BoardFormat.split(serialized, "\n")) {
			int i = line.indexOf('=');
			if (i > 0)
				h.put(line.substring(0, i), unescape(line.substring(i + 1)));
		}
		type = num(h, "type", 0);
		start = loc(h, "start");
		destination = loc(h, "dest");
		vias = new Location[num(h, "vias", 0)];
		for (int i = 0; i < vias.length; i++)
			vias[i] = loc(h, "via" + i);
		if (h.containsKey("stops")) {
			stops = new Location[num(h, "stops", 0)];
			for (int i = 0; i < stops.length; i++)
				stops[i] = loc(h, "stop" + i);
		}
		if (h.containsKey("time")) {
			time = new TimeOfDay();
			time.setValue(Long.parseLong(h.get("time")));
		}
		departure = !"0".equals(h.get("dep"));
		period = h.get("period");
		direction = h.get("direction");
		train = h.get("train");
		products = h.get("products");
		clientId = h.get("client");
		profileKey = h.get("profile");
		rekey = h.get("rekey");
		requestType = h.get("reqtype");
		state = num(h, "state", 0);
		mode = num(h, "mode", 0);
		storageKey = h.get("storage");
		setOptions(h.get("options"));
	}

	public SearchRequest(byte[] data) {
		this(new String(data, java.nio.charset.StandardCharsets.UTF_8));
	}

	/** Reverses put's escaping of backslash and newline. */
	private static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
				c = s.charAt(++i) == 'n' ? '\n' : s.charAt(i);
			b.append(c);
		}
		return b.toString();
	}

	private static int num(Hashtable<String, String> h, String key, int def) {
		return h.containsKey(key) ? Integer.parseInt(h.get(key)) : def;
	}

	private static Location loc(Hashtable<String, String> h, String key) {
		return h.containsKey(key) ? Location.parse(h.get(key + ".name"), h.get(key)) : null;
	}

	private static void put(StringBuffer b, String key, Object value) {
		if (value != null)
			b.append(key).append('=').append(value.toString().replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
	}

	private static void putLoc(StringBuffer b, String key, Location l) {
		if (l != null) {
			put(b, key, l.serialize());
			put(b, key + ".name", l.getName());
		}
	}

	public String serialize() {
		StringBuffer b = new StringBuffer();
		put(b, "type", type);
		putLoc(b, "start", start);
		putLoc(b, "dest", destination);
		put(b, "vias", vias.length);
		for (int i = 0; i < vias.length; i++)
			putLoc(b, "via" + i, vias[i]);
		if (stops != null) {
			put(b, "stops", stops.length);
			for (int i = 0; i < stops.length; i++)
				putLoc(b, "stop" + i, stops[i]);
		}
		put(b, "time", time == null ? null : "" + time.getValue());
		put(b, "dep", departure ? "1" : "0");
		put(b, "period", period);
		put(b, "direction", direction);
		put(b, "train", train);
		put(b, "products", products);
		put(b, "client", clientId);
		put(b, "profile", profileKey);
		put(b, "rekey", rekey);
		put(b, "reqtype", requestType);
		put(b, "state", state);
		put(b, "mode", mode);
		put(b, "storage", storageKey);
		put(b, "options", getOptions());
		return b.toString();
	}

	public byte[] getBytes() {
		try {
			return serialize().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public SearchRequest copy() {
		return new SearchRequest(serialize());
	}

	/**
	 * The places and time of the request, without its options (see getOptions).
	 */
	public String getContext() {
		SearchRequest r = copy();
		r.setOptions(new SearchRequest((Location) null, (Location) null, null).getOptions());
		return r.serialize();
	}

	/**
	 * The search options as one text: bicycle, direct, fast, wheelchair, night, avoid, unsharp,
	 * max changes, min change time, BAIM level, separated by ';'.
	 */
	public String getOptions() {
		return (bicycle ? 1 : 0) + ";" + (directOnly ? 1 : 0) + ";" + (fastDisabled ? 1 : 0) + ";" + (wheelchair ? 1 : 0) + ";"
				+ (nightTrains ? 1 : 0) + ";" + (avoidChanges ? 1 : 0) + ";" + (unsharp ? 1 : 0) + ";" + maxChanges + ";"
				+ minChangeTime + ";" + baimLevel;
	}

	public void setOptions(String options) {
		if (options == null)
			return;
		String[] o = BoardFormat.split(options, ";");
		bicycle = "1".equals(o[0]);
		directOnly = "1".equals(o[1]);
		fastDisabled = "1".equals(o[2]);
		wheelchair = "1".equals(o[3]);
		nightTrains = "1".equals(o[4]);
		avoidChanges = "1".equals(o[5]);
		unsharp = "1".equals(o[6]);
		maxChanges = Integer.parseInt(o[7]);
		minChangeTime = Integer.parseInt(o[8]);
		baimLevel = Integer.parseInt(o[9]);
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public Location getStart() { return start; }
	public Location getDeparture() { return getStart(); }
	public Location getStation() { return getStart(); }
	public Location getOrigin() { return getStart(); }
	public void setStart(Location l) { start = l; }
	public Location getDestination() { return destination; }
	public void setDestination(Location l) { destination = l; }

	public Location getVia(int i) {
		return i < vias.length ? vias[i] : null;
	}

	public void setVia(int i, Location l) {
		if (i >= vias.length) {
			Location[] n = new Location[i + 1];
			System.arraycopy(vias, 0, n, 0, vias.length);
			vias = n;
		}
		vias[i] = l;
	}

	/**
	 * The set vias, without gaps.
	 */
	public Location[] getViaLocations() {
		int n = 0;
		for (Location l : vias)
			if (l != null)
				n++;
		Location[] r = new Location[n];
		n = 0;
		for (Location l : vias)
			if (l != null)
				r[n++] = l;
		return r;
	}

	/** Board direction filters. */
	public Location[] getStops() { return stops; }
	public void setStops(Location[] stops) { this.stops = stops; }
	public String getDirection() { return direction; }
	public void setDirection(String d) { direction = d; }
	public String getPeriod() { return period; }
	public TimeOfDay getTime() { return time; }
	public void setTime(TimeOfDay t) { time = t; }

	/**
	 * Copies the request time into t, if the request has one; otherwise t keeps its value.
	 */
	public void fillTime(TimeOfDay t) {
		if (time != null)
			t.setValue(time.getValue());
	}

	/** The request day lies before today (a search for now, or earlier today, is inside the period). */
	public boolean isOutsidePeriod() {
		return time != null && time.getDate() < new TimeOfDay().getDate();
	}

	public boolean isDeparture() { return departure; }
	public void setDeparture(boolean d) { departure = d; }
	public void setBackward(boolean b) { backward = b; }
	public String getProducts() { return products; }
	public void setProducts(String p) { products = p; }
	public boolean isBicycle() { return bicycle; }
	public void setBicycle(boolean b) { bicycle = b; }
	public boolean isDirectOnly() { return directOnly; }
	public void setDirectOnly(boolean b) { directOnly = b; }
	public int getMaxChanges() { return directOnly ? 0 : maxChanges; }
	public void setMaxChanges(int n) { maxChanges = n; }
	public int getMinChangeTime() { return minChangeTime; }
	public void setMinChangeTime(int m) { minChangeTime = m; }
	public boolean isFastDisabled() { return fastDisabled; }
	public void setFastDisabled(boolean b) { fastDisabled = b; }
	public int getBaimLevel() { return baimLevel; }
	public void setBaimLevel(int b) { baimLevel = b; }
	public boolean isWheelchair() { return wheelchair; }
	public void setWheelchair(boolean b) { wheelchair = b; }
	public void setNightTrains(boolean b) { nightTrains = b; }
	public void setAvoidChanges(boolean b) { avoidChanges = b; }
	public boolean isUnsharp() { return unsharp; }
	public void setUnsharp(boolean b) { unsharp = b; }

	/** 0 search, 1 only synchronise the route at the P2W server, 2 synchronise and search (set by setSyncState). */
	public int getState() { return state; }
	/** Answered from local data (offline plan, synced channel data) instead of the server. */
	public boolean isOffline() { return offline; }
	public void setOffline(boolean b) { offline = b; }
	public boolean isRealtime() { return !offline; }
	public String getRequestType() { return requestType; }
	public void setRequestType(String t) { requestType = t; }
	public int getMode() { return mode; }
	public void setMode(int m) { mode = m; }
	public void setSyncState(int s) { state = s; }
	public boolean isSyncable() { return type != 2 && state == 0; }
	public boolean isPushSupported() { return type == 0 && !isOffline(); }
	public void setEditable(boolean b) { editable = b; }
	public void setNotify(boolean b) { notify = b; }
	public String getStorageKey() { return storageKey; }
	public void setStorageKey(String k) { storageKey = k; }
	public String getClientId() { return clientId; }
	public String getProfileKey() { return profileKey; }
	public String getTrain() { return train; }
	public void setTrain(String t) { train = t; }
	/** The board's download row: its sync state (1 only synchronises the station table). */
	public void setTableType(int t) { setSyncState(t); }
	public void setFailed(boolean b) { failed = b; }

	/** A board of a station without its own place list only shows times. */
	public boolean isTimeOnly() { return stops == null || stops.length == 0; }
	public boolean isApplied() { return applied; }
	public void setApplied(boolean b) { applied = b; }
	public void setEnabled(boolean b) { enabled = b; }
	public void setFromName(String n) { fromName = n; }
	public void setLocations(Location[] l) { stops = l; }

	/** Text filter of a board: the name of the first stop filter. */
	public String getFilterStop() {
		return stops != null && stops.length > 0 && stops[0] != null ? stops[0].getName() : null;
	}

	/** The station of a board, which is also its destination. */
	public String getHomeStationName(TalnolorContext ctx) {
		return start == null ? "" : start.getName();
	}

	/** Readable summary: start, destination and options. */
	public String getDescription(TalnolorContext ctx) {
		StringBuffer b = new StringBuffer();
		if (directOnly)
			b.append(MessageStrings.get("OPT_DIRECT")).append(' ');
		if (bicycle)
			b.append(MessageStrings.get("OPT_BICYCLE")).append(' ');
		if (products != null)
			b.append(AnabEditor.productNames(products));
		return b.toString().trim();
	}

	/**
	 * Header of a board: the station, and whether it shows departures or arrivals unless tabs
	 * show that.
	 */
	public String buildHeaderText(TalnolorContext ctx, boolean tabs) {
		String name = start == null ? "" : start.getName();
		return tabs ? name : name + " - " + MessageStrings.get(departure ? "AN_AB_ABFAHRTEN" : "AN_AB_ANKUNFT");
	}

	/** Key of the options for favourites: products and options. */
	public String getOptionsKey(TalnolorContext ctx) {
		return (products == null ? "" : products) + "#" + getOptions();
	}

	public String getKeyPart(TalnolorContext ctx) {
		StringBuffer b = new StringBuffer();
		for (Location l : getViaLocations())
			b.append(l.getName());
		return b.append(getOptionsKey(ctx)).toString();
	}

	// search on trip (SOT) and preset connections
	public boolean isSot() { return sot; }
	public void setSot(boolean b) { sot = b; }
	public String getSotData() { return sotData; }
	public String getRekey() { return rekey; }
	public boolean isCorrection() { return correction; }
	public void setLoadPrevious(boolean b) { loadPrevious = b; }

	public void setConnectionKey(String key, boolean correction) {
		this.rekey = key;
		this.correction = correction;
	}

	public void setSelectedTrips(String trips, boolean sot) {
		this.selectedTrips = trips;
		this.sot = sot;
	}

	/**
	 * SOT context: train id, its c/d values, train name, current location and time.
	 */
	public void setSotContext(int id, int c, int d, String trainName, Location loc, TimeOfDay time) {
		ctxId = id;
		ctxC = c;
		ctxD = d;
		ctxText = trainName;
		ctxLocation = loc;
		ctxTime = time;
		sot = true;
		sotData = id + "$" + c + "$" + d + "$" + trainName;
	}

	/**
	 * SOT from a train that may be reached at any of the given stations.
	 */
	public void setSotStations(String trainName, Location[] stations) {
		ctxText = trainName;
		stops = stations;
		sot = true;
	}

	/** An SOT on planned times; a correction request works on the actual times. */
	public boolean isPlannedSot() { return !correction; }

	/**
	 * Park and ride at start and destination and the car's total distance: no option of the app
	 * asks for them, so a request never does.
	 */
	public boolean isPrDepEnabled() { return false; }

	public boolean isCarTotalEnabled() { return false; }

	/** The app's own link to the trips of this request (read back by ConnectionRequest.parseConnection). */
	public String getUrl() {
		return selectedTrips == null ? null : "dbnavigator://conrec?VH=" + java.net.URLEncoder.encode(selectedTrips);
	}

	public int getCtxId() { return ctxId; }
	public int getCtxC() { return ctxC; }
	public int getCtxD() { return ctxD; }
	public Location getCtxLocation() { return ctxLocation; }
	public TimeOfDay getCtxTime() { return ctxTime; }

	// train search filters
	public String getUicFilter() { return uicFilter; }
	public void setUicFilter(String f) { uicFilter = f; }
	public String getAdminFilter() { return adminFilter; }
	public void setAdminFilter(String f) { adminFilter = f; }

	// Offline kernel (PlanManager): search-on-trip, corrected and reconstructed requests need the
	// server; booked sections, a search window and excluded trains are not part of a request
	// made in the app.
	public boolean isOnlineOnly() { return sot || correction || rekey != null; }
	public Location[] getBookings() { return null; }
	public int getDuration() { return 0; }
	public String getExcludeFilter() { return null; }

	/** Connection requests ask the server for the attribute list of the trains. */
	public boolean needsAttrInc() {
		return type == 0;
	}

	/** The P2W board server needs a station with a numeric id. */
	public boolean isP2wCapable() {
		return start != null && start.parseId() != 0;
	}

	/**
	 * A connection from a reference train: its name, departure time, number and stop id.
	 */
	public void setReferenceTrain(String name, TimeOfDay time, String number, int stopId) {
		referenceTrain = name;
		referenceTime = time;
		referenceNumber = number;
		referenceStop = stopId;
	}


	/** Name of the reference train, null when the request has none. */
	public String getReferenceTrain() {
		return referenceTrain;
	}

	/** The train run (name, date, time) a board entry belongs to. */
	public void setJourneyReference(String name, int date, int time) {
		journeyName = name;
		journeyDate = date;
		journeyTime = time;
	}
}
