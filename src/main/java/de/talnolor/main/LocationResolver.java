package de.talnolor.main;

import de.talnolor.framework.PrefStore;
import de.talnolor.framework.TalnolorContext;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The locations known to the user (chosen or saved before), by name, with how often each was
 * used. Kept in the PrefStores "locations" (name to Location.serialize) and "locationusage".
 */
public class LocationResolver {
	private static final String STORE = "locations";
	private static final String USAGE = "locationusage";
	/**
	 * Static and set at class load, so it is never 0 and is shared by all users of the class.
	 */
	private static long modificationTime = System.currentTimeMillis();

	/** Starts an empty store (first start of the app). */
	public LocationResolver(TalnolorContext ctx) {
		// Constructing a resolver empties both stores.
		PrefStore.open(ctx, STORE).clear();
		PrefStore.open(ctx, USAGE).clear();
		modificationTime = System.currentTimeMillis();
	}

	/** The known location of that name, or null. */
	public static Location resolve(TalnolorContext ctx, String name) {
		if (name == null)
			return null;
		String s = PrefStore.open(ctx, STORE).get(name);
		// The location is stored under its name, and the name is passed back in when parsing.
		return s == null ? null : Location.parse(name, s);
	}

	public static Location findByName(TalnolorContext ctx, String name) {
		return resolve(ctx, name);
	}

	/** Completes a location with the stored params and coordinates of its name. */
	public static void resolve(TalnolorContext ctx, Location location) {
		Location known = resolve(ctx, location.getName());
		if (known != null) {
			// Only params, type and coordinates are copied; the location's own name stays.
			location.setRequestParams(known.getRequestParams());
			location.setLocType(known.getLocType());
			location.setCoordX(known.getCoordX());
			location.setCoordY(known.getCoordY());
		}
	}

	public static boolean exists(TalnolorContext ctx, String name) {
		return PrefStore.open(ctx, STORE).contains(name);
	}

	/** Stores the location and counts one more use of it. */
	public static void rememberLocation(TalnolorContext ctx, Location location) {
		// Unnamed locations and those of type 98 are neither stored nor counted.
		if (location == null || location.getName() == null || location.getLocType() == 98)
			return;
		PrefStore.open(ctx, STORE).put(location.getName(), location.serialize());
		PrefStore usage = PrefStore.open(ctx, USAGE);
		// The count is kept as a decimal string; the first use stores "1".
		usage.put(location.getName(), "" + (getUsageRank(ctx, location.getName()) + 1));
		modificationTime = System.currentTimeMillis();
	}

	public static int getUsageRank(TalnolorContext ctx, String name) {
		String n = PrefStore.open(ctx, USAGE).get(name);
		// A name never used counts 0.
		return n == null ? 0 : Integer.parseInt(n);
	}

	public static void delete(TalnolorContext ctx, Location location) {
		PrefStore.open(ctx, STORE).remove(location.getName());
		PrefStore.open(ctx, USAGE).remove(location.getName());
		modificationTime = System.currentTimeMillis();
	}

	public static void deleteAll(TalnolorContext ctx) {
		PrefStore.open(ctx, STORE).clear();
		PrefStore.open(ctx, USAGE).clear();
		modificationTime = System.currentTimeMillis();
	}

	public static void rename(TalnolorContext ctx, String oldName, String newName) {
		Location l = resolve(ctx, oldName);
		if (l != null) {
			l.setName(newName);
			PrefStore.open(ctx, STORE).put(newName, l.serialize());
			// The new name takes over the old name's use count.
			PrefStore.open(ctx, USAGE).put(newName, "" + getUsageRank(ctx, oldName));
			modificationTime = System.currentTimeMillis();
		}
	}

	/**
	 * The known locations whose type is one of types (all with null).
	 */
	public static Vector<Location> getLocations(TalnolorContext ctx, int[] types) {
		Vector<Location> v = new Vector<Location>();
		for (Enumeration e = PrefStore.open(ctx, STORE).keys(); e.hasMoreElements();) {
			Location l = resolve(ctx, (String) e.nextElement());
			// With types null every stored location matches.
			boolean match = types == null;
			for (int i = 0; types != null && i < types.length; i++)
				match |= types[i] == l.getLocType();
			if (match)
				v.addElement(l);
		}
		return v;
	}

	/** Time of the last change of the store. */
	public static long getModificationTime(boolean stations) {
		// Changes only when a store method here writes, so callers can compare it with a time they
		// kept.
		return modificationTime;
	}
}
