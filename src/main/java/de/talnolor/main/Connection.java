package de.talnolor.main;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A connection (or a train's run, or a board entry) of sections. Section types: 1 walk, 2 train,
 * 3/4 other transfers. Dates are yyyyMMdd, times HHMM (+2400 per day, -1 unknown), coordinates
 * int[]{x, y} in WGS84 * 10^6. The defaults stand for data a kind of connection does not carry.
 */
public interface Connection {
	int getSectionCount();

	int getSectionType(int section);

	int getDate();

	int getDepartureTime(int section);

	int getArrivalTime(int section);

	String getDepartureName(int section);

	String getArrivalName(int section);

	String getTrainName(int section);

	/** Time at the board station (departure, or arrival on arrival boards). */
	default int getTime(int section) {
		return getDepartureTime(section);
	}

	/** Day offset of the section's departure relative to getDate(). */
	default int getDayOffset(int section) {
		// Unknown (-1) is taken as 0. For example, 2515 / 2400 gives 1, the next day.
		return Math.max(getDepartureTime(section), 0) / 2400;
	}

	/** Minutes from the first departure to the last arrival. */
	default int getDuration() {
		// Both ends use getDate(), so an arrival after midnight must be given as more than 2400.
		// For example, 2350 to 2410 gives 20.
		int last = getSectionCount() - 1;
		return TimeOfDay.of(getDate(), getArrivalTime(last)).getTotalMinutes()
				- TimeOfDay.of(getDate(), getDepartureTime(0)).getTotalMinutes();
	}

	/** Minutes of one section. */
	default int getDuration(int section) {
		return TimeOfDay.of(getDate(), getArrivalTime(section)).getTotalMinutes()
				- TimeOfDay.of(getDate(), getDepartureTime(section)).getTotalMinutes();
	}

	default int getChangeCount() {
		int n = 0;
		for (int i = 0; i < getSectionCount(); i++)
			if (getSectionType(i) == 2)
				n++;
		// Only train sections count. Walk, train, walk, train gives 1, and a connection with no
		// train gives 0, not -1.
		return Math.max(0, n - 1);
	}

	default int getDepartureId(int section) {
		return 0;
	}

	default int getArrivalId(int section) {
		return 0;
	}

	default int[] getDepartureCoordinates(int section) {
		return null;
	}

	default int[] getArrivalCoordinates(int section) {
		return null;
	}

	default String getDeparturePlatform(int section) {
		return null;
	}

	default String getArrivalPlatform(int section) {
		return null;
	}

	/** Realtime platform of the departure (or arrival), or the planned one without realtime. */
	default String getRealtimePlatform(int section, boolean departure) {
		return departure ? getDeparturePlatform(section) : getArrivalPlatform(section);
	}

	default boolean isPlatformChanged(int section, boolean departure) {
		String p = getRealtimePlatform(section, departure);
		// A null realtime platform counts as unchanged. By default the realtime platform is the
		// planned one, so this is false.
		return p != null && !p.equals(departure ? getDeparturePlatform(section) : getArrivalPlatform(section));
	}

	default String getDirection(int section) {
		return getArrivalName(section);
	}

	default String getLineName(int section) {
		return getTrainName(section);
	}

	default String getOperator(int section) {
		return null;
	}

	default String getJourneyId(int section) {
		return null;
	}

	default String getTrainKey(int section) {
		return getTrainName(section);
	}

	default String getSectionTitle(int section) {
		return getSectionType(section) == 2 ? getTrainName(section) : getDepartureName(section) + " - " + getArrivalName(section);
	}

	default int getSectionFlags(int section) {
		return 0;
	}

	default Hashtable getSectionAttributes(int section) {
		return new Hashtable();
	}

	// realtime
	default boolean hasRealtime() {
		return false;
	}

	/** Realtime departure (or arrival) time, -1 without realtime. */
	default int getRealtime(int section, boolean departure) {
		return -1;
	}

	default int getRealtimeStatus() {
		return 0;
	}

	default int getCancelledSection() {
		return -1;
	}

	// stops between departure and arrival of a section
	default int getStopCount(int section) {
		return 0;
	}

	default String getStopName(int section, int stop) {
		return null;
	}

	default int[] getStopCoordinates(int section, int stop) {
		return null;
	}

	/** Time at a stop: realtime or scheduled, departure or arrival; -1 unknown. */
	default int getStopTime(int section, int stop, boolean realtime, boolean departure) {
		return -1;
	}

	default int getStopFlags(int section, int stop, boolean departure) {
		return 0;
	}

	default boolean hasStopData() {
		// This checks the table, not the rows: a section stored with an empty Vector still counts
		// as data.
		return !getLoadedStops().rows.isEmpty();
	}

	default boolean hasAllStops() {
		return hasStopData();
	}

	// identity
	default String getId() {
		// Connections with the same date, first departure and end stations get the same id.
		// getChecksum, getRequestKey and getCorrespondenceId default to it.
		return getDate() + "_" + getDepartureTime(0) + "_" + getDepartureName(0) + "_" + getArrivalName(getSectionCount() - 1);
	}

	default String getChecksum() {
		return getId();
	}

	default String getRequestKey(int section) {
		return getId();
	}

	default int getStatus() {
		return 0;
	}

	// messages (HIM): numbered from 1; nextMessage gives the one after start, 0 when none is left
	default int nextMessage(int start, boolean section) {
		return 0;
	}

	/** Section a message belongs to, -1 for the whole connection. */
	default int getMessageSection(int message) {
		return -1;
	}

	default String getMessageHeader(int message) {
		return null;
	}

	default String getMessageText(int message) {
		return null;
	}

	default void markMessageShown(int message) {
		// The set keeps a message number once, however often it is shown.
		getLoadedStops().shownMessages.add(message);
	}

	// route geometry: loaded by a RouteDataLoader, else the loaded polyline
	default int getRoutePointCount(int section) {
		RouteDataLoader loader = getLoadedStops().routes.get(section);
		Vector points = getRoutePoints(section, false);
		// A loader takes precedence over the polyline. The polyline count leaves out its trailing
		// pair.
		return loader != null ? loader.getCoordinateCount() : points != null ? points.size() : 0;
	}

	default int[] getSegmentCoord(int section, int point) {
		RouteDataLoader loader = getLoadedStops().routes.get(section);
		// point must be below getRoutePointCount(section).
		return loader != null ? loader.getCoordinate(point) : (int[]) getRoutePoints(section, false).elementAt(point);
	}

	default void setRoute(RouteDataLoader loader, int section) {
		getLoadedStops().routes.put(section, loader);
	}

	/** Route geometry was loaded for a section. */
	default boolean isExpanded() {
		return !getLoadedStops().routes.isEmpty();
	}

	default String getServiceDays() {
		return null;
	}


	// attributes (codes/texts of a train's features) of a section
	default int getAttributeCount(int section) {
		return 0;
	}

	default String getAttribute(int section, int i) {
		return null;
	}

	/** Date (dd.MM.yyyy) on which the section departs, as the export texts show it. */
	default String getDepartureDate(int section) {
		return TimeOfDay.of(getDate(), getDepartureTime(section)).format(null);
	}

	/** First and last section that an export or a ticket covers: from the first to the last train. */
	default int[] getExportRange() {
		int first = 0, last = getSectionCount() - 1;
		// For types walk, train, walk, train, walk this gives {1, 3}. With no train at all, both
		// ends meet at the last section.
		while (first < last && getSectionType(first) != 2)
			first++;
		while (last > first && getSectionType(last) != 2)
			last--;
		return new int[] { first, last };
	}

	/** Key shared by connections that are the same trip in other results (e.g. SOT). */
	default String getCorrespondenceId() {
		return getChecksum();
	}

	/** 1 when a connection guarantee applies. */
	default int getGuaranteeType() {
		return 0;
	}

	default String getJourneyReference(int section) {
		return getJourneyId(section);
	}

	default String getMessageId(int message) {
		return null;
	}

	default String getMessageIcon(int message) {
		return null;
	}

	/** Links of a message: {text, url} pairs. */
	default String[][] getMessageLinks(int message) {
		return new String[0][];
	}

	/** Length in metres of the route of a section (0 unknown). */
	default int getRouteLength(int section) {
		return 0;
	}

	default Object getTariffData() {
		return null;
	}

	/** The tariffs of the connection, or null when its tariff data is not a TariffInfo. */
	default TariffInfo getTariffInfo(boolean parse) {
		Object data = getTariffData();
		return data instanceof TariffInfo ? (TariffInfo) data : null;
	}

	/** Realtime data of the connection; null when it carries none. */
	default Object getRealtimeData() {
		return null;
	}

	/** Name of the index-th stop counted over all sections, or "" when there is no such stop. */
	default String getStopName(int index) {
		for (int s = 0; s < getSectionCount(); s++) {
			// index counts over all sections. With stop counts 3 and 2, index 4 is stop 1 of
			// section 1.
			if (index < getStopCount(s)) {
				return getStopName(s, index);
			}
			index -= getStopCount(s);
		}
		return "";
	}

	/** The stops shown are fixed (no further stops can be loaded). */
	default boolean hasFixedStopovers() {
		return hasStopData();
	}

	/** A train run with stops can be loaded for this entry. */
	default boolean hasJourneyDetails() {
		// Only section 0 is checked.
		return getJourneyId(0) != null;
	}

	default boolean hasRealtimeMessage() {
		return getRealtimeStatus() != 0;
	}

	/** A ticket can be bought for the connection found by the request. */
	default boolean isOrderable(SearchRequest request) {
		return false;
	}

	default boolean isTimeApproximate(int section) {
		return false;
	}

	/** 0 public transport, other values for footway or car connections. */
	default int getConnectionType() {
		return 0;
	}

	/** The number in the train name ("ICE 123" gives "123"). */
	default String getTrainNumber(int section) {
		String name = getTrainName(section);
		// A null name gives null, and a name without a space is returned whole.
		int i = name == null ? -1 : name.lastIndexOf(' ');
		return i < 0 ? name : name.substring(i + 1);
	}

	/** A delay text that marks a cancelled stop. */
	static boolean isCancelled(String delay) {
		// The constant comes first, so a null delay gives false.
		return "cancel".equals(delay);
	}

	default String getRemark() {
		return null;
	}

	/** Remark of a section (the entry's remark by default). */
	default String getRemark(int section) {
		return getRemark();
	}

	default boolean isIgnored(int section) {
		return false;
	}

	default int getFirstStopover(int section) {
		return 0;
	}

	default int getLastStopover(int section) {
		// This is -1 when the section has no stops.
		return getStopCount(section) - 1;
	}

	/** Realtime data for one section. */
	default boolean hasRealtime(int section) {
		// A realtime value of -1 means none, so 0 (midnight) still counts as realtime.
		return getRealtime(section, true) >= 0 || getRealtime(section, false) >= 0;
	}


	/** Product class of a section (as the server gives it), null when unknown. */
	default String getProductClass(int section) {
		return null;
	}

	// HIM (operator) messages of the sections
	default String[] getHimTexts(int section) {
		return new String[0];
	}



	// footway route description of a section
	default int getRouteStepCount(int section) {
		return 0;
	}

	default String getRouteStepName(int section, int step) {
		return null;
	}

	default String getRouteStepText(int section, int step) {
		return null;
	}

	default String getRouteStepIcon(int section, int step) {
		return null;
	}

	/** Distance of a route step in metres, as text. */
	default String getRouteStepDistance(int section, int step) {
		return null;
	}

	/** Replacement services of a section (line, from, to), null past the last. */
	default String getReplacementLine(int section, int i) {
		return null;
	}

	default String getReplacementFrom(int section, int i) {
		return null;
	}

	default String getReplacementTo(int section, int i) {
		return null;
	}

	/** The text after the line name ("line / suffix"), or null if it has none. */
	default String getLineSuffix(int section) {
		return null;
	}

	default String getInfoText(int section) {
		return null;
	}


	/** Other runs of a train (days or variants), by name. */
	default int getRunCount() {
		return 0;
	}

	default String getRunName(int run) {
		return null;
	}

	default String getRunsText(int section) {
		String days = getLoadedStops().serviceDays.get(section);
		return days != null ? days : getServiceDays();
	}

	/** Realtime state of the run: -2 when it ends early at getStatusIndex(). */
	default int getStatusCode() {
		return getRealtimeStatus();
	}

	default int getStatusIndex() {
		return getCancelledSection();
	}

	default String getStopLabel(int section, int stop) {
		return getStopName(section, stop);
	}

	/** Text of a stop: realtime or planned platform of its departure or arrival. */
	default String getStopNote(int section, int stop, boolean realtime, boolean departure) {
		return "";
	}

	default int getStopState(int section, int stop, boolean departure) {
		return getStopFlags(section, stop, departure);
	}

	default int getStopIndex(int section, int stop) {
		return stop;
	}

	default String getStopText(int section, int stop) {
		return getStopName(section, stop);
	}

	default String getStopInfo(int section, int stop) {
		int t = getStopTime(section, stop, false, true);
		return t < 0 ? "" : BoardFormat.formatDelayTime(t, 0, false, false);
	}

	default String getStopIcon(int section, int stop) {
		return "stop";
	}

	/**
	 * The train run loaded for a section (by a stopover or journey details request): its stop
	 * rows, their coordinates, the indexes of the section's own departure and arrival stop, its
	 * polyline and service days.
	 */
	final class Stops {
		/**
		 * All tables are keyed by section number. getLoadedStops() must return the same Stops each
		 * time, or the data stored by the setters is lost.
		 */
		final Hashtable<Integer, Vector> rows = new Hashtable<Integer, Vector>();
		final Hashtable<Integer, Vector> coordinates = new Hashtable<Integer, Vector>();
		final Hashtable<Integer, int[]> indexes = new Hashtable<Integer, int[]>();
		final Hashtable<Integer, Vector<int[]>> polylines = new Hashtable<Integer, Vector<int[]>>();
		final Hashtable<Integer, String> serviceDays = new Hashtable<Integer, String>();
		final Hashtable<Integer, RouteDataLoader> routes = new Hashtable<Integer, RouteDataLoader>();
		final java.util.HashSet<Integer> shownMessages = new java.util.HashSet<Integer>();

		int[] indexes(int section) {
			// A missing entry is created as {-1, -1}, so reading an index also stores one.
			if (!indexes.containsKey(section))
				indexes.put(section, new int[] { -1, -1 });
			return indexes.get(section);
		}
	}

	/** The holder of the loaded train runs of this connection. */
	Stops getLoadedStops();

	default void setStops(Vector rows, Vector coordinates, int section) {
		// Rows and coordinates are replaced together. setStopList replaces only the coordinates.
		getLoadedStops().rows.put(section, rows);
		getLoadedStops().coordinates.put(section, coordinates);
	}

	default void setOriginIndex(int index, int section) {
		getLoadedStops().indexes(section)[0] = index;
	}

	default void setDestinationIndex(int index, int section) {
		getLoadedStops().indexes(section)[1] = index;
	}

	/** Stores the coordinates of the stops of a section (without stop rows). */
	default void setStopList(Vector<int[]> coordinates, int section) {
		getLoadedStops().coordinates.put(section, coordinates);
	}

	default void setPolyline(Vector<int[]> polyline, int section) {
		getLoadedStops().polylines.put(section, polyline);
	}

	default void setServiceDays(int section, String days) {
		getLoadedStops().serviceDays.put(section, days);
	}

	default void clearJourneyDetails() {
		// Service days, route loaders and shown messages are kept.
		Stops s = getLoadedStops();
		s.rows.clear();
		s.coordinates.clear();
		s.indexes.clear();
		s.polylines.clear();
	}

	/** The loaded stop rows of a section, null before loading. */
	default Vector getStops(int section) {
		return getLoadedStops().rows.get(section);
	}

	default boolean hasStops(int section) {
		Vector v = getStops(section);
		return v != null && v.size() > 0;
	}

	/** Coordinates (int[], null when unknown) of the loaded stops of a section. */
	default Vector getStopCoordinates(int section) {
		return getLoadedStops().coordinates.get(section);
	}

	/** Index of the section's departure stop in its loaded run, -1 unknown. */
	default int getFirstStopIndex(int section) {
		return getLoadedStops().indexes(section)[0];
	}

	default int getLastStopIndex(int section) {
		return getLoadedStops().indexes(section)[1];
	}

	/** The loaded polyline of a section; with the trailing {0, last} pair only when withEnd. */
	default Vector getRoutePoints(int section, boolean withEnd) {
		Vector<int[]> p = getLoadedStops().polylines.get(section);
		// The stored Vector itself is returned when withEnd is set or it is empty. Otherwise a
		// copy is returned, so the stored polyline keeps its trailing pair.
		if (p == null || withEnd || p.isEmpty())
			return p;
		Vector<int[]> v = new Vector<int[]>(p);
		v.removeElementAt(v.size() - 1);
		return v;
	}

	/** Types of the HIM texts of a section, index by index ("QualityText", ...). */
	default String[] getHimTypes(int section) {
		// This has as many entries as getHimTexts, all null by default.
		return new String[getHimTexts(section).length];
	}

	/** Station notices of the connection and their types ("GrossSt", "StreckenSt"). */
	default String[] getNoticeTexts() {
		return new String[0];
	}

	default String[] getNoticeTypes() {
		return new String[getNoticeTexts().length];
	}

	/** Type of an attribute code (0..2 are shown elsewhere), -1 for other codes. */
	default int getAttributeType(String code) {
		return -1;
	}

	/** The section that is reached too late (realtime status 5). */
	default int getLateSectionIndex() {
		return getCancelledSection();
	}

	/** Name of the board group of an entry (null: its line name). */
	default String getGroupName() {
		return null;
	}

	/** Reachability image key of a board entry, null without. */
	default String getReachability() {
		return null;
	}

	/** Product class of a section as a number (0 when unknown). */
	default int getCategoryId(int section) {
		String c = getProductClass(section);
		// Only plain digits are parsed, so "-1" or "12a" gives 0.
		return c == null || !c.matches("\\d+") ? 0 : Integer.parseInt(c);
	}

	/** Delay in minutes at the departure of a section, -1 without realtime. */
	default int getStartDelay(int section) {
		return BoardFormat.toMinutes(BoardFormat.delayOf(getRealtime(section, true), getDepartureTime(section)));
	}

	default int getEndDelay(int section) {
		return BoardFormat.toMinutes(BoardFormat.delayOf(getRealtime(section, false), getArrivalTime(section)));
	}

	// live map (RouteData): state of a section's ends (cancelled flag, 0 normal), the stop at a
	// route point, and the section's route kept as its polyline
	default int getStartState(int section) {
		// The result is the flag bit itself or 0, not 1 or 0.
		return getSectionFlags(section) & DepartureExtra.CANCELLED_DEPARTURE;
	}

	default int getEndState(int section) {
		return getSectionFlags(section) & DepartureExtra.CANCELLED_ARRIVAL;
	}

	/** The stop of a section at the route point that has a time, -1 if there is none. */
	default int findIndex(int section, int point, boolean realtime, boolean departure) {
		int[] p = getSegmentCoord(section, point);
		// Coordinates must match exactly. A null point gives -1.
		for (int i = 0; p != null && i < getStopCount(section); i++) {
			int[] c = getStopCoordinates(section, i);
			if (c != null && c[0] == p[0] && c[1] == p[1] && getStopTime(section, i, realtime, departure) >= 0)
				return i;
		}
		return -1;
	}

	default void prepareSection(int section) {
		RouteDataLoader loader = getLoadedStops().routes.get(section);
		// The loader's points are copied only once; an existing polyline for the section is kept.
		if (loader != null && !getLoadedStops().polylines.containsKey(section)) {
			Vector<int[]> points = new Vector<int[]>();
			for (int i = 0; i < loader.getCoordinateCount(); i++)
				points.addElement(loader.getCoordinate(i));
			setPolyline(points, section);
		}
	}
}
