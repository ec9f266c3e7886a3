package de.talnolor.framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import de.talnolor.main.TimeOfDay;

/**
 * The app's text tables. Tables are the assets "<name>.properties"; the message texts are the table
 * "haf_strings" (a "haf_strings_<language>" table first), overlaid by the texts kept in the
 * PrefStore "i18n". A key without a text is returned as it is.
 */
public class MessageStrings {
	/**
	 * Starts empty, so before load every key is returned as itself.
	 */
	private static Hashtable<String, String> strings = new Hashtable<String, String>();

	public static Hashtable loadTable(TalnolorContext ctx, String name) {
		byte[] data = readResource(ctx, name + ".properties");
		if (data == null)
			return null;
		try {
			Properties p = new Properties();
			// Read as UTF-8; Properties.load on a plain stream would read ISO-8859-1.
			p.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
			return new Hashtable<Object, Object>(p);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean load(TalnolorContext ctx) {
		// The language table, e.g. haf_strings_de, wins outright; the plain table is only a
		// fallback, and the two are not merged.
		Hashtable table = loadTable(ctx, "haf_strings_" + Locale.getDefault().getLanguage());
		if (table == null) {
			table = loadTable(ctx, "haf_strings");
		}
		if (table == null) {
			// On failure the previous texts stay in place.
			return false;
		}
		Hashtable<String, String> loaded = new Hashtable<String, String>(table);
		PrefStore i18n = PrefStore.open(ctx, "i18n");
		for (Enumeration e = i18n.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Texts from the i18n store override the shipped ones key by key.
			loaded.put(key, i18n.get(key));
		}
		// The new table is built completely before it replaces the old one.
		strings = loaded;
		return true;
	}

	public static String get(String key) {
		String s = strings.get(key);
		return s != null ? s : key;
	}

	public static String getText(String key) {
		return get(key);
	}

	public static String getMessage(String key) {
		return get(key);
	}

	public static String getString(String key) {
		return get(key);
	}

	/**
	 * The text of key with "{0}", "{1}", ... replaced by the arguments.
	 */
	public static String format(String key, String[] args) {
		String s = get(key);
		for (int i = 0; args != null && i < args.length; i++) {
			// Each placeholder is replaced wherever it occurs; a null argument becomes empty.
			// Example: "{0} to {1}" with [A, B] gives "A to B".
			s = s.replace("{" + i + "}", args[i] == null ? "" : args[i]);
		}
		return s;
	}

	/**
	 * A time HHMM (values past midnight, e.g. 2415, wrap) as "HH:mm".
	 */
	public static String formatTime(int time) {
		// Example: 2415 gives "00:15"; 930 gives "09:30".
		return String.format(Locale.ROOT, "%02d:%02d", time % 2400 / 100, time % 100);
	}

	/**
	 * A duration in minutes as "h:mm", or with units ("2 h 05 min") when withUnits is set.
	 */
	public static String formatDuration(int minutes, boolean withUnits) {
		// Example: 125 gives "2:05", or "2 h 05 min" with units; 45 gives "0:45", or "45 min" with
		// units.
		int h = minutes / 60;
		int m = minutes % 60;
		if (withUnits) {
			return (h > 0 ? h + " h " + (m < 10 ? "0" : "") : "") + m + " min";
		}
		return h + ":" + (m < 10 ? "0" : "") + m;
	}

	public static String formatTime(TimeOfDay time) {
		return formatTime(time.getTime());
	}

	/**
	 * The date as dd.MM.yyyy, or the text CAL_HEUTE for today.
	 */
	public static String formatDate(TalnolorContext ctx, TimeOfDay time) {
		// Only a date equal to that of a new TimeOfDay shows the today text.
		return time.getDate() == new TimeOfDay().getDate() ? get("CAL_HEUTE") : time.format(ctx);
	}

	/**
	 * The date and, unless it is midnight (a day such as the date of a connection), the time.
	 */
	public static String formatDateTime(TalnolorContext ctx, TimeOfDay time) {
		return formatDate(ctx, time) + (time.getTime() == 0 ? "" : " " + formatTime(time));
	}

	/**
	 * The bytes of the asset at path (a leading "/" is dropped), or null if there is none.
	 */
	public static byte[] readResource(TalnolorContext ctx, String path) {
		InputStream in = null;
		try {
			in = ctx.getContext().getAssets().open(path.startsWith("/") ? path.substring(1) : path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Stops at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			// A missing asset throws a FileNotFoundException, which is an IOException and so
			// yields null.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
