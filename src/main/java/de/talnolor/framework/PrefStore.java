/*
 * Each named store is its own SharedPreferences file "ps_<name>". open adds the name to the
 * "names" set of the index file "ps__index" before returning the store, so clearAll can later
 * empty every store ever opened. All writes use commit, so they are stored before the call
 * returns.
 */
package de.talnolor.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * A named key/value store over SharedPreferences; byte values are kept as ISO-8859-1 text. The
 * names of all stores opened so far are kept in an index, so that clearAll can empty every one.
 */
public class PrefStore {
	private static final String PREFIX = "ps_";
	private static final String INDEX = "ps__index";

	private final SharedPreferences prefs;

	private PrefStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public static PrefStore open(TalnolorContext ctx, String name) {
		Context c = ctx.getContext();
		SharedPreferences index = c.getSharedPreferences(INDEX, Context.MODE_PRIVATE);
		Set<String> names = index.getStringSet("names", new HashSet<String>());
		if (!names.contains(name)) {
			// The set returned by getStringSet must not be changed in place, so the new name goes
			// into a copy that replaces it.
			Set<String> copy = new HashSet<String>(names);
			copy.add(name);
			index.edit().putStringSet("names", copy).commit();
		}
		return new PrefStore(c.getSharedPreferences(PREFIX + name, Context.MODE_PRIVATE));
	}

	public static void delete(TalnolorContext ctx, String name) {
		// Only empties the store; its name stays in the index.
		ctx.getContext().getSharedPreferences(PREFIX + name, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void clearAll(TalnolorContext ctx) {
		Context c = ctx.getContext();
		Set<String> names = c.getSharedPreferences(INDEX, Context.MODE_PRIVATE).getStringSet("names", new HashSet<String>());
		for (String name : names) {
			c.getSharedPreferences(PREFIX + name, Context.MODE_PRIVATE).edit().clear().commit();
		}
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public byte[] getBytes(String key) {
		String s = prefs.getString(key, null);
		// ISO-8859-1 maps each byte value 0 to 255 to exactly one char and back, so bytes
		// round-trip unchanged through the string. For example, byte 0xE9 is stored as char U+00E9
		// and read back as 0xE9.
		return s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public void put(String key, byte[] value) {
		put(key, new String(value, StandardCharsets.ISO_8859_1));
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public void remove(String key) {
		prefs.edit().remove(key).commit();
	}

	public int size() {
		return prefs.getAll().size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public void clear() {
		prefs.edit().clear().commit();
	}

	public Enumeration keys() {
		// Works on a copy of the key set, so the enumeration shows the keys as they were at the
		// time of the call.
		return new Vector<String>(prefs.getAll().keySet()).elements();
	}
}
