package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;

import java.util.Calendar;

/**
 * A point in local time. Dates are ints yyyyMMdd, times are ints HHMM plus 2400 per following
 * day (1d08:15 = 3215).
 */
public class TimeOfDay {
	/**
	 * The Calendar uses the default time zone, so every field read or set below is local time.
	 */
	private final Calendar cal = Calendar.getInstance();

	public TimeOfDay() {
		// Seconds and milliseconds are zeroed so that two values for the same minute compare equal
		// in equals().
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	public TimeOfDay(TimeOfDay other) {
		// The copy gets its own Calendar holding the same instant, so later changes to either side
		// do not affect the other.
		cal.setTimeInMillis(other.getValue());
	}

	public static TimeOfDay of(int date) {
		return of(date, 0);
	}

	public static TimeOfDay of(int date, int time) {
		TimeOfDay t = new TimeOfDay();
		// Calendar months are 0-based, hence the -1 on the MM part.
		t.cal.set(date / 10000, date / 100 % 100 - 1, date % 100, 0, 0, 0);
		// The day overflow is added first, then hour and minute are set. 3215 adds one day and
		// sets 08:15.
		t.cal.add(Calendar.DAY_OF_MONTH, time / 2400);
		t.cal.set(Calendar.HOUR_OF_DAY, time % 2400 / 100);
		t.cal.set(Calendar.MINUTE, time % 100);
		return t;
	}

	public static TimeOfDay at(int date, int time) {
		return of(date, time);
	}

	public static TimeOfDay create(int date, int time) {
		return of(date, time);
	}

	public static TimeOfDay ofDateTime(int date, int time) {
		return of(date, time);
	}

	/**
	 * The time given as HHMM (with days) added to an absolute minute count.
	 */
	public static TimeOfDay plusMinutes(int totalMinutes, int time) {
		TimeOfDay t = new TimeOfDay();
		// The time is converted from HHMM-with-days to minutes. 2530 becomes 1440 + 60 + 30 = 1530
		// minutes.
		t.setValue((totalMinutes + time / 2400 * 1440 + time % 2400 / 100 * 60 + time % 100) * 60000L);
		return t;
	}

	/**
	 * Reads "yyyyMMdd[HHmm]" (see toStorageString) or "dd.MM.yyyy[ HH:mm]".
	 */
	public static TimeOfDay parse(String s) {
		s = s.trim();
		// A dot must come after the first character for the dotted form to be used.
		if (s.indexOf('.') > 0) {
			// Splitting on dots, spaces and colons gives day, month, year and, when a time is
			// present, hour and minute. With only three parts the time is 0.
			String[] p = s.split("[. :]+");
			int time = p.length >= 5 ? Integer.parseInt(p[3]) * 100 + Integer.parseInt(p[4]) : 0;
			return of(Integer.parseInt(p[2]) * 10000 + Integer.parseInt(p[1]) * 100 + Integer.parseInt(p[0]), time);
		}
		// In the storage form, the first 8 characters are the date and characters 8..11 are the
		// time, when present.
		return of(Integer.parseInt(s.substring(0, 8)), s.length() >= 12 ? Integer.parseInt(s.substring(8, 12)) : 0);
	}

	public long getValue() {
		return cal.getTimeInMillis();
	}

	/** The local date and time counted as if it were UTC (10:00 local gives 10:00 UTC). */
	public long getLocalMillis() {
		// At UTC+1 with summer time, 10:00 local is stored as 08:00 UTC, and adding the 1 h zone
		// offset and 1 h DST offset gives 10:00 again.
		return cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
	}

	public void setValue(long millis) {
		cal.setTimeInMillis(millis);
	}

	public int get(int field) {
		return cal.get(field);
	}

	public void set(int field, int value) {
		cal.set(field, value);
	}

	public void add(int field, int amount) {
		cal.add(field, amount);
	}

	public int getDate() {
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	public int getTime() {
		return cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
	}

	/**
	 * Minute of the day, 0..1439.
	 */
	public int getMinutes() {
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}

	/**
	 * Minutes since the epoch, for differences across days.
	 */
	public int getTotalMinutes() {
		// Minutes since the epoch fit in an int for about 4000 years.
		return (int) (getValue() / 60000L);
	}

	private static String two(int i) {
		return i < 10 ? "0" + i : "" + i;
	}

	/**
	 * Date as dd.MM.yyyy, as the servers take it.
	 */
	public String format(TalnolorContext context) {
		// The context is not read here, which is why format() can pass null.
		return two(cal.get(Calendar.DAY_OF_MONTH)) + "." + two(cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
	}

	public String format() {
		return format(null) + " " + toTimeString();
	}

	public String toTimeString() {
		return two(cal.get(Calendar.HOUR_OF_DAY)) + ":" + two(cal.get(Calendar.MINUTE));
	}

	/**
	 * yyyyMMdd (HCI)
	 */
	public String formatDate() {
		return "" + getDate();
	}

	/**
	 * HHmmss (HCI)
	 */
	public String formatTime() {
		// Seconds are always written as 00.
		return two(cal.get(Calendar.HOUR_OF_DAY)) + two(cal.get(Calendar.MINUTE)) + "00";
	}

	public String toStorageString() {
		return getDate() + two(cal.get(Calendar.HOUR_OF_DAY)) + two(cal.get(Calendar.MINUTE));
	}

	public boolean equals(Object o) {
		return o instanceof TimeOfDay && ((TimeOfDay) o).getValue() == getValue();
	}

	public int hashCode() {
		return (int) (getValue() ^ (getValue() >>> 32));
	}

	public String toString() {
		return format();
	}
}
