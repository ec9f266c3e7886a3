package de.talnolor.main;

import de.talnolor.framework.PrefStore;
import de.talnolor.framework.TalnolorContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Offline channel data (ByteReader format) stored per start/destination pair in the files
 * "plandata<n>"; the PrefStore "plandata" maps the pair key to its file (saved trips have "offlinepln").
 */
public final class DataLoader {
	private static final String STORE = "plandata";
	/**
	 * This is 0 until the first save or removal in this process.
	 */
	private static long lastUpdate = 0;

	private static String key(Location from, Location to) {
		// The key is built from names only, and a null location gives "". Pairs whose names are
		// equal share one file.
		return BoardFormat.joinKey(new String[] { from == null ? "" : from.getName(), to == null ? "" : to.getName() });
	}

	private static File file(TalnolorContext ctx, String name) {
		// A leading "/" is dropped, so stored names like "/plandata3" resolve inside the files
		// directory.
		return new File(ctx.getContext().getFilesDir(), name.startsWith("/") ? name.substring(1) : name);
	}

	public static boolean hasChannelData(TalnolorContext ctx, SearchRequest sr, TimeOfDay time) {
		// The time is not used: any stored data for the pair counts.
		return PrefStore.open(ctx, STORE).contains(key(sr.getStart(), sr.getDestination()));
	}

	/**
	 * Stored data may have been replaced (by a sync) since it was read: read it again when
	 * there is any.
	 */
	public static boolean needsReload(TalnolorContext ctx, SearchRequest sr, TimeOfDay time) {
		return hasChannelData(ctx, sr, time);
	}

	/**
	 * The stored data of the pair; throws IOException when there is none.
	 */
	public static byte[] load(TalnolorContext ctx, Location from, Location to, TimeOfDay time) throws IOException {
		String name = PrefStore.open(ctx, STORE).get(key(from, to));
		if (name == null)
			throw new IOException("no data " + key(from, to));
		File f = file(ctx, name);
		// The file is read until the buffer is full or the stream ends; if it ends early, the rest
		// stays zero.
		byte[] data = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		try {
			for (int n = 0, r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; n += r)
				;
		} finally {
			in.close();
		}
		return data;
	}

	public static void save(TalnolorContext ctx, Location from, Location to, byte[] data) throws IOException {
		PrefStore store = PrefStore.open(ctx, STORE);
		String name = store.get(key(from, to));
		if (name == null) {
			// A new pair takes the first free number, while a known pair overwrites its own file.
			int n = 1;
			while (file(ctx, "/plandata" + n).exists())
				n++;
			name = "/plandata" + n;
		}
		FileOutputStream out = new FileOutputStream(file(ctx, name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
		// The key is stored only after the write succeeded.
		store.put(key(from, to), name);
		lastUpdate = System.currentTimeMillis();
	}

	public static void removeEntries(TalnolorContext ctx, Location from, Location to, TimeOfDay time) {
		PrefStore store = PrefStore.open(ctx, STORE);
		String name = store.get(key(from, to));
		if (name != null) {
			removeFile(ctx, name);
			// The key is removed whether or not the file could be deleted.
			store.remove(key(from, to));
			lastUpdate = System.currentTimeMillis();
		}
	}

	/** Some stored pair starts or ends at the station. */
	public static boolean isReferenced(TalnolorContext ctx, Location station) {
		for (Enumeration e = PrefStore.open(ctx, STORE).keys(); e.hasMoreElements();) {
			// pair[0] is the start and pair[1] the destination, as key() joins them.
			String[] pair = BoardFormat.splitKey((String) e.nextElement());
			if (pair[0].equals(station.getName()) || pair[1].equals(station.getName()))
				return true;
		}
		return false;
	}

	/** Completes start and destination with what the location store knows of them. */
	public static void prefetchLocations(TalnolorContext ctx, Location from, Location to) {
		if (from != null)
			LocationResolver.resolve(ctx, from);
		if (to != null)
			LocationResolver.resolve(ctx, to);
	}

	public static long getLastUpdateTime() {
		return lastUpdate;
	}

	/** Deletes a data file; false if there was none. */
	public static boolean removeFile(TalnolorContext ctx, String name) {
		return file(ctx, name).delete();
	}
}
