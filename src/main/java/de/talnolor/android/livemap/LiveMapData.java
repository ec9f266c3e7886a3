package de.talnolor.android.livemap;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.main.Location;

/**
 * The live map's network, read once at start from two bundled tables: the stations
 * ("id;name;x;y" per line) and the real track between neighbouring stations
 * ("fromId;toId;x1;y1;x2;y2;..."). Coordinates are WGS84 * 10^6.
 */
public class LiveMapData {
	/**
	 * One instance per process; the first caller's context is kept.
	 */
	private static LiveMapData instance;

	private final TalnolorContext context;
	private final Vector<Location> stations = new Vector<Location>();
	private final Vector<MapLayer> tracks = new Vector<MapLayer>();

	private LiveMapData(TalnolorContext context) {
		this.context = context;
	}

	public static synchronized LiveMapData getInstance(TalnolorContext context) {
		if (instance == null)
			instance = new LiveMapData(context);
		return instance;
	}

	/** Reads both tables; a missing table leaves its part empty, a bad line is skipped. */
	public synchronized void load(String stationFile, String graphFile) {
		// Clearing first makes a second load replace the data instead of adding to it.
		stations.clear();
		tracks.clear();
		for (String line : lines(stationFile)) {
			String[] f = line.split(";");
			try {
				// Field 0 is the id, 1 the name, 2 x and 3 y. Too few fields or a non-number
				// throws, and the line is skipped.
				stations.add(new Location(f[1], Integer.parseInt(f[0].trim()), Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim())));
			} catch (RuntimeException e) {
				// not a station line
			}
		}
		for (String line : lines(graphFile)) {
			String[] f = line.split(";");
			try {
				// Coordinate pairs follow the two ids; an odd trailing value is ignored. 8 fields
				// give 3 points.
				final MapItem[] points = new MapItem[(f.length - 2) / 2];
				for (int i = 0; i < points.length; i++)
					points[i] = new MapItem(Integer.parseInt(f[3 + 2 * i].trim()), Integer.parseInt(f[2 + 2 * i].trim()), 0, null, null);
				// A single point draws no line, so such tracks are dropped.
				if (points.length > 1)
					tracks.add(new MapLayer() {
						public MapItem[] getItems() {
							return points;
						}
					});
			} catch (RuntimeException e) {
				// not a track line
			}
		}
	}

	private String[] lines(String file) {
		byte[] data = MessageStrings.readResource(context, file);
		// Splits on both \r\n and \n. A missing resource gives no lines.
		return data == null ? new String[0] : new String(data, StandardCharsets.UTF_8).split("\r?\n");
	}

	public synchronized Vector<Location> getStations() {
		// Returns copies, so callers can iterate while a load runs.
		return new Vector<Location>(stations);
	}

	public synchronized Vector<MapLayer> getTracks() {
		return new Vector<MapLayer>(tracks);
	}
}
