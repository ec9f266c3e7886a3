package de.talnolor.tiles.model.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.main.TalnolorError;

/**
 * Square map tiles of one map (key) on zoom levels minZoom..maxZoom; level z has 2^z tiles per
 * axis. The tiles come from the app's assets (tiles/key/z/x/y.png) or from a server
 * (url/key/z/x/y.png).
 */
public class TileSource {
	private final TalnolorContext assetContext;
	private final int minZoom, maxZoom, tileSize;
	private final String key, url;

	/** Tiles bundled in the app's assets. */
	public TileSource(TalnolorContext ctx, int minZoom, int maxZoom, int tileSize, String key) {
		this(ctx, minZoom, maxZoom, tileSize, key, null);
	}

	/** Tiles loaded from a server. */
	public TileSource(int minZoom, int maxZoom, int tileSize, String key, String url) {
		this(null, minZoom, maxZoom, tileSize, key, url);
	}

	private TileSource(TalnolorContext ctx, int minZoom, int maxZoom, int tileSize, String key, String url) {
		this.assetContext = ctx;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.tileSize = tileSize;
		this.key = key;
		this.url = url;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public int getTileSize() {
		return tileSize;
	}

	public static int tilesPerAxis(int zoom) {
		// Level 0 has one tile and level 3 has eight per axis. The zoom must stay below 31 or the
		// shift overflows the int.
		return 1 << zoom;
	}

	public String getTilePath(int zoom, int x, int y) {
		// Assets live under tiles/key/z/x/y.png. For a server, its URL takes the place of "tiles".
		return (url == null ? "tiles" : url) + "/" + key + "/" + zoom + "/" + x + "/" + y + ".png";
	}

	/** The tile, or null if it is outside the map or cannot be loaded. */
	public Bitmap loadTile(TalnolorContext ctx, int zoom, int x, int y) {
		int n = tilesPerAxis(zoom);
		// Indexes outside 0..n-1 on either axis are never fetched.
		if (x < 0 || y < 0 || x >= n || y >= n)
			return null;
		byte[] data;
		try {
			// Assets are read with the context given at construction, server requests with the
			// caller's context.
			data = url == null ? MessageStrings.readResource(assetContext, getTilePath(zoom, x, y))
					: new RequestContext(ctx).fetch(getTilePath(zoom, x, y));
		} catch (TalnolorError e) {
			// A failed read counts as a missing tile rather than an error.
			return null;
		}
		// decodeByteArray returns null for data it cannot decode, so broken tiles also yield null.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
