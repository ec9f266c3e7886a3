package de.talnolor.main;

import java.util.Vector;

/**
 * One entry of a station board: a train at the station, as a connection of one section from
 * the station towards its direction.
 */
public class Departure implements Connection {
	/**
	 * Optional texts may be null or "---"; the getters below treat both the same.
	 */
	private final String station, direction, trainName, platform, rtPlatform, remark, info, productClass;
	private final String journeyName, operator, directionId;
	private String journeyId;
	private final int date, depTime, arrTime, delay, journeyDate, journeyTime;
	private final boolean cancelled;
	private final Vector<String[]> attributes;
	/**
	 * All zero until setIds; getId reads id 0 as "no ids set".
	 */
	private int id, cycle, pool;

	/**
	 * date yyyyMMdd; times HHMM (-1 none); delay in minutes (Integer.MIN_VALUE unknown); texts
	 * "---" or null when absent; attributes code/text pairs.
	 */
	public Departure(String station, String direction, String trainName, String platform, int date, int depTime,
			int arrTime, String rtPlatform, int delay, String remark, String info, Vector<String[]> attributes,
			String productClass, String journeyName, String journeyId, int journeyDate, int journeyTime, String operator,
			String link, String directionId, boolean cancelled) {
		this.station = station;
		this.direction = direction;
		this.trainName = trainName;
		this.platform = platform;
		this.date = date;
		this.depTime = depTime;
		this.arrTime = arrTime;
		this.rtPlatform = rtPlatform;
		this.delay = delay;
		this.remark = remark;
		this.info = info;
		// A null list becomes an empty one, so addAttribute and getAttributes never meet null.
		this.attributes = attributes != null ? attributes : new Vector<String[]>();
		this.productClass = productClass;
		this.journeyName = journeyName;
		this.journeyId = journeyId;
		this.journeyDate = journeyDate;
		this.journeyTime = journeyTime;
		this.operator = operator;
		this.directionId = directionId;
		this.cancelled = cancelled;
	}

	/**
	 * Both null and "---" mean the text is missing.
	 */
	private static boolean absent(String s) {
		return s == null || s.equals("---");
	}

	private final Stops stops = new Stops();

	public Stops getLoadedStops() { return stops; }
	/**
	 * A board entry is a single section, from the station to its direction.
	 */
	public int getSectionCount() { return 1; }
	/**
	 * 2 is the type HciConnection gives a journey section, so the entry counts as a train ride.
	 */
	public int getSectionType(int s) { return 2; }
	public int getDate() { return date; }
	public int getDepartureTime(int s) { return depTime; }
	public int getArrivalTime(int s) { return arrTime; }
	/**
	 * Falls back to the arrival time when the entry has no departure (-1).
	 */
	public int getTime(int s) { return depTime >= 0 ? depTime : arrTime; }
	public String getDepartureName(int s) { return station; }
	public String getArrivalName(int s) { return direction; }
	public String getTrainName(int s) { return trainName; }
	/**
	 * A missing platform is always returned as "---", unlike operator, remark and info, which come
	 * back as null.
	 */
	public String getDeparturePlatform(int s) { return absent(platform) ? "---" : platform; }
	/**
	 * There is only one station, so arrival and departure share the platform.
	 */
	public String getArrivalPlatform(int s) { return getDeparturePlatform(s); }
	public String getOperator(int s) { return absent(operator) ? null : operator; }
	public String getJourneyId(int s) { return journeyId; }
	public void setJourneyId(String jid, int s) { journeyId = jid; }
	public String getRemark() { return absent(remark) ? null : remark; }
	public String getInfo() { return absent(info) ? null : info; }
	public String getProductClass(int s) { return productClass; }
	public boolean isCancelled() { return cancelled; }

	public String getRealtimePlatform(int s, boolean departure) {
		// Without a realtime platform the planned one is shown.
		return absent(rtPlatform) ? getDeparturePlatform(s) : rtPlatform;
	}

	public boolean hasRealtime() {
		// Only Integer.MIN_VALUE means unknown; a delay of 0 still counts as realtime.
		return delay != Integer.MIN_VALUE;
	}

	/** Realtime time (HHMM) of the departure or arrival at the station, -1 without realtime. */
	public int getRealtime(int s, boolean departure) {
		int t = departure ? depTime : arrTime;
		// -1 both without realtime and when the requested time itself is -1.
		return !hasRealtime() || t < 0 ? -1 : BoardFormat.addDelay(t, delay);
	}

	public void addAttribute(String code, String text) {
		attributes.addElement(new String[] { code, text });
	}

	public Vector<String[]> getAttributes() {
		return attributes;
	}

	/** The entry names the train run it belongs to (name, date and time of that run). */
	public boolean hasJourneyReference() {
		// journeyDate 0 marks an entry without a run reference.
		return journeyName != null && journeyDate != 0;
	}

	public String getJourneyName() { return journeyName; }
	public int getJourneyDate() { return journeyDate; }
	public int getJourneyTime() { return journeyTime; }

	/** Ids of the train run in the train search answer. */
	public void setIds(int id, int cycle, int pool) {
		this.id = id;
		this.cycle = cycle;
		this.pool = pool;
	}

	public String getId() {
		// For example ids 5, 2, 1 give "5/2/1"; with id 0 the interface's own id is used.
		return id != 0 ? id + "/" + cycle + "/" + pool : Connection.super.getId();
	}



}
