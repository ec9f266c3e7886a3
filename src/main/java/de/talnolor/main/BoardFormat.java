package de.talnolor.main;

import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.Setup;
import de.talnolor.framework.TalnolorContext;

import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Text, byte and time helpers for answers and boards. Times are HHMM ints (+2400 per day).
 */
public final class BoardFormat {
	/**
	 * Key parts joined with this sign split back only when no part itself contains it; a part that
	 * does splits in two.
	 */
	private static final String KEY_SEPARATOR = "\u00A7";

	/**
	 * Splits at every occurrence of the separator string; empty parts are kept.
	 */
	public static String[] split(String s, String separator) {
		// Empty parts are kept. For example, "a,,b" split at "," gives {"a", "", "b"}, and ""
		// gives {""}.
		Vector<String> parts = new Vector<String>();
		int from = 0;
		for (int i; (i = s.indexOf(separator, from)) >= 0; from = i + separator.length())
			parts.addElement(s.substring(from, i));
		parts.addElement(s.substring(from));
		return parts.toArray(new String[parts.size()]);
	}

	public static String join(String[] parts, String separator) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				b.append(separator);
			b.append(parts[i]);
		}
		return b.toString();
	}

	/**
	 * Joins texts for a heading, e.g. "Start / Destination".
	 */
	public static String join(String[] parts) {
		return join(parts, " / ");
	}

	public static String joinKey(String[] parts) {
		return join(parts, KEY_SEPARATOR);
	}

	public static String[] splitKey(String key) {
		return split(key, KEY_SEPARATOR);
	}

	/** Text of a server answer (UTF-8). */
	public static String decode(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** ISO-8859-1 bytes, as URL parameters are encoded. */
	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String fromBytes(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/**
	 * A key/value answer: one "key=value" per line (UTF-8).
	 */
	public static Hashtable<String, String> parseTable(byte[] data) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		// Carriage returns are dropped so that CRLF answers split like LF answers.
		for (String line : split(decode(data).replace("\r", ""), "\n")) {
			int i = line.indexOf('=');
			// The key is cut at the first '=', so a value may contain '='. Lines without '=' or
			// with nothing before it are skipped. A repeated key keeps its last value.
			if (i > 0)
				h.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		return h;
	}

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Locale-aware order of names. */
	public static int compare(String a, String b) {
		// This uses the Collator of the default locale, fetched on every call.
		return Collator.getInstance().compare(a, b);
	}

	/** Collapses the blanks in a train name ("ICE   123" gives "ICE 123"). */
	public static String formatTrainName(String name) {
		// null passes through unchanged.
		return name == null ? null : name.trim().replaceAll("\\s+", " ");
	}

	/** The longest of the texts (sizes a column). */
	public static String longestText(String[] texts) {
		// Null entries are skipped. For a tie the first text is kept, and an empty array gives "".
		String r = "";
		for (String t : texts)
			if (t != null && t.length() > r.length())
				r = t;
		return r;
	}

	/** HHMM (+2400 per day) to minutes; negative values stay as they are. */
	public static int toMinutes(int time) {
		// For example, 2530 (01:30 on the next day) gives 1440 + 60 + 30 = 1530 minutes.
		return time < 0 ? time : time / 2400 * 1440 + time % 2400 / 100 * 60 + time % 100;
	}

	/** Minutes to HHMM (+2400 per day). */
	private static int toTime(int minutes) {
		// This is the reverse of toMinutes. For example, 1530 minutes gives 2400 + 100 + 30 =
		// 2530.
		return minutes / 1440 * 2400 + minutes % 1440 / 60 * 100 + minutes % 60;
	}

	/**
	 * Delay of a realtime against a scheduled time as HHMM; -1 without realtime.
	 */
	public static int delayOf(int realtime, int scheduled) {
		if (realtime < 0 || scheduled < 0)
			return -1;
		// For example, realtime 1005 against 955 is 605 - 595 = 10 minutes, returned as 10. A
		// 65-minute delay is returned as 105, and an early time gives a negative value.
		int d = toMinutes(realtime) - toMinutes(scheduled);
		return d < 0 ? -toTime(-d) : toTime(d);
	}

	/** A time plus a delay in minutes. */
	public static int addDelay(int time, int delayMinutes) {
		// A delay of 0, a negative delay, or Integer.MIN_VALUE returns the time unchanged. For
		// example, 2350 + 20 gives 2410, which is the next day.
		return delayMinutes <= 0 ? time : toTime(toMinutes(time) + delayMinutes);
	}

	/**
	 * A time as "HH:MM" with the delay "+n" behind it. With spec set the column spec (sample
	 * text) for this format is returned.
	 */
	public static String formatDelayTime(int time, int delay, boolean spec, boolean approximate) {
		if (spec)
			return "00:00 +00";
		// The day part is cut off, so 2410 prints as "00:10". The day is shown by formatRealtime's
		// dayOffset.
		String t = (approximate ? "ca. " : "") + (time % 2400 / 100 < 10 ? "0" : "") + time % 2400 / 100 + ":"
				+ (time % 100 < 10 ? "0" : "") + time % 100;
		// A delay of 0 or less adds no suffix, so an early time and an unknown delay print like a
		// punctual one.
		return delay > 0 ? t + " +" + delay : t;
	}

	/**
	 * Text colour of a delay in minutes: late above 0, punctual at 0, default when unknown
	 * (negative).
	 */
	public static int delayColor(int delay) {
		if (delay < 0)
			return Setup.COLOR_DEFAULT;
		return delay > 0 ? Setup.COLOR_DELAY : Setup.COLOR_PUNCTUAL;
	}

	/**
	 * Minutes of a delay text "+5", "5" or "-2"; Integer.MIN_VALUE for none (empty, "cancel").
	 */
	public static int parseTime(String delay) {
		try {
			// A null text throws a NullPointerException, which is caught here as well and gives
			// Integer.MIN_VALUE.
			return Integer.parseInt(delay.trim().startsWith("+") ? delay.trim().substring(1) : delay.trim());
		} catch (RuntimeException e) {
			return Integer.MIN_VALUE;
		}
	}

	/** A parsed delay as minutes; none stays Integer.MIN_VALUE (addDelay adds nothing for it). */
	public static int toDelay(int delay) {
		return delay;
	}

	/** Scheduled time with the delay of the realtime behind it. */
	public static String formatDelayedTime(int realtime, int scheduled) {
		// delayOf gives HHMM, so it is turned back into minutes. For example, realtime 1100
		// against 955 gives 105, which is 65 minutes, so the text is "09:55 +65". Without a
		// realtime, -1 stays -1 and no suffix is added.
		return formatDelayTime(scheduled, toMinutes(delayOf(realtime, scheduled)), false, false);
	}

	/** A time with its delay, and "(+n)" for a following day. */
	public static String formatRealtime(int time, int delay, boolean spec, int dayOffset) {
		return formatDelayTime(time, delay, spec, false) + (dayOffset > 0 ? " (+" + dayOffset + ")" : "");
	}

	/** Style flag of a delay column: changed when late. */
	public static int getDelayStyle(int delay) {
		return delay > 0 ? Setup.CHANGED : Setup.DEFAULT_STYLE;
	}

	private static final String[] LOC_ICONS = { "all", "station", "address", "poi" };

	/** Icon of a location by its type (haf_loc_station, haf_loc_address, ...). */
	public static ImageButtonDef getLocationIcon(TalnolorContext ctx, Location loc) {
		int t = loc.getLocType();
		// A type outside the table falls back to "all".
		return new ImageButtonDef(ctx, "haf_loc", LOC_ICONS[t >= 0 && t < LOC_ICONS.length ? t : 0]);
	}

	/** Product class of a section ("0" when unknown). */
	public static String getProductClass(TalnolorContext ctx, Connection con, int section) {
		String c = con.getProductClass(section);
		return c == null ? "0" : c;
	}

	/** Icon of the product of a section (haf_prod_<class>). */
	public static ImageButtonDef getProductIcon(TalnolorContext ctx, Connection con, int section) {
		// Section type 1 takes the walk icon, whatever its product class.
		return new ImageButtonDef(ctx, "haf_prod", con.getSectionType(section) == 1 ? "walk" : getProductClass(ctx, con, section));
	}

	/** Product name of a section: the first word of its line name ("ICE 123" gives "ICE"). */
	public static String getProductName(TalnolorContext ctx, Connection con, int section) {
		String n = con.getLineName(section);
		if (n == null)
			return "";
		n = n.trim();
		// The name is trimmed first, so leading blanks do not make the first word empty.
		return n.indexOf(' ') > 0 ? n.substring(0, n.indexOf(' ')) : n;
	}

	/** A line name that is only the product name carries nothing to show. */
	public static boolean hideLineName(TalnolorContext ctx, Connection con, int section) {
		String n = con.getLineName(section);
		// For example, a line name of "ICE" is hidden, while "ICE 123" is shown.
		return n == null || n.trim().length() == 0 || n.trim().equals(getProductName(ctx, con, section));
	}

	/** Button of a footway row, for one without a map. */
	public static ImageButtonDef getFootwayButton(TalnolorContext ctx) {
		return new ImageButtonDef(ctx, "haf_buttons", "FOOTWAY");
	}

	public static ImageButtonDef getFootwayIcon(TalnolorContext ctx) {
		return new ImageButtonDef(ctx, "haf_prod", "walk");
	}

	/** Colour of a section on a map: trains in the info colour, walks secondary. */
	public static int getRouteColor(TalnolorContext ctx, Connection con, int section) {
		return con.getSectionType(section) == 2 ? Setup.COLOR_INFO : Setup.COLOR_SECONDARY;
	}

	/** Realtime state icon of a section (haf_rt_rt or haf_rt_nort). */
	public static ImageButtonDef getRealtimeButton(TalnolorContext ctx, Connection con, int section) {
		return new ImageButtonDef(ctx, "haf_rt", con.hasRealtime(section) ? "rt" : "nort");
	}

	/** A stop without any time is hidden when HIDE_STOPS_WITH_NO_TIMES is set. */
	public static boolean isHiddenStop(TalnolorContext ctx, Connection con, int section) {
		// A stop is hidden only when both of its times are negative.
		return ctx.getMainContext().hideStopsWithoutTimes() && con.getDepartureTime(section) < 0 && con.getArrivalTime(section) < 0;
	}

	/** "train: departure - arrival" */
	public static String buildTooltip(TalnolorContext ctx, Connection con, int section) {
		return con.getTrainName(section) + ": " + con.getDepartureName(section) + " - " + con.getArrivalName(section);
	}
}
