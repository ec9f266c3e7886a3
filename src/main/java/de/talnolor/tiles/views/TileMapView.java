/*
 * Shows a tiled map page whose canvas draws the tiles that fall inside the view at the current
 * offset and zoom, and fetches missing tiles on background threads. onDraw reads tiles under the
 * map's lock and calls requestTile for any that are absent. The loader thread stores the result,
 * even null, and asks the view to redraw. Scroll and double-tap gestures change offsetX, offsetY
 * and zoom, which onDraw reads on its next pass.
 */
package de.talnolor.tiles.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.tiles.model.source.TileSource;

/**
 * Page showing a tiled map: drag to move, double tap to zoom in (after the last level it goes back
 * to the first). Tiles are loaded in the background and kept while the page lives. The overlay
 * text (a station's route data, or "nojson") is kept for the page.
 */
public class TileMapView extends TalnolorFragment {
	private final TileSource source;
	/**
	 * Keys are "zoom/x/y". A stored null marks a failed load, so containsKey in requestTile stops
	 * that tile from being requested again.
	 */
	private final HashMap<String, Bitmap> tiles = new HashMap<String, Bitmap>();
	/**
	 * Keys whose load is in progress. It is guarded by the tiles lock together with tiles.
	 */
	private final HashSet<String> loading = new HashSet<String>();
	private int zoom;
	/**
	 * Pixel position of the view's top-left corner within the map at the current zoom.
	 */
	private float offsetX, offsetY;
	private String overlayData = "nojson";
	private View view;

	public TileMapView(TalnolorContext ctx, TalnolorFragment parent, TileSource source) {
		super(ctx, parent);
		this.source = source;
		this.zoom = source.getMinZoom();
	}

	public void setOverlayData(String data) {
		overlayData = data;
	}

	public String getOverlayData() {
		return overlayData;
	}

	@Override
	public View getContentView() {
		if (view == null)
			view = new MapCanvas(talnolorContext.getContext());
		return view;
	}

	private void requestTile(final int z, final int x, final int y) {
		final String k = z + "/" + x + "/" + y;
		synchronized (tiles) {
			// add returns false when the key is already loading, so a tile starts at most one
			// thread at a time.
			if (tiles.containsKey(k) || !loading.add(k))
				return;
		}
		new Thread(new Runnable() {
			public void run() {
				Bitmap b = source.loadTile(talnolorContext, z, x, y);
				synchronized (tiles) {
					tiles.put(k, b);
					loading.remove(k);
				}
				// postInvalidate is used because this runs off the UI thread.
				if (view != null)
					view.postInvalidate();
			}
		}).start();
	}

	private class MapCanvas extends View {
		private final GestureDetector gestures;

		MapCanvas(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				public boolean onDown(MotionEvent e) {
					return true;
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					offsetX += dx;
					offsetY += dy;
					invalidate();
					return true;
				}

				public boolean onDoubleTap(MotionEvent e) {
					// The point under the finger stays in place when the map doubles.
					int next = zoom < source.getMaxZoom() ? zoom + 1 : source.getMinZoom();
					// Example: going from zoom 2 to 3 gives f = 8/4 = 2, so offset 100 with a tap
					// at x 50 becomes (100+50)*2-50 = 250, and map point 150 stays under the
					// finger. When zoom wraps back to minZoom, f is below 1.
					float f = (float) TileSource.tilesPerAxis(next) / TileSource.tilesPerAxis(zoom);
					offsetX = (offsetX + e.getX()) * f - e.getX();
					offsetY = (offsetY + e.getY()) * f - e.getY();
					zoom = next;
					invalidate();
					return true;
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return gestures.onTouchEvent(event);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int size = source.getTileSize();
			int n = TileSource.tilesPerAxis(zoom);
			// Starts at the tile holding the view's left edge, clamped at 0 because a negative
			// offset leaves blank space before tile 0.
			int firstX = Math.max(0, (int) Math.floor(offsetX / size));
			int firstY = Math.max(0, (int) Math.floor(offsetY / size));
			// Stops after the last tile or once a tile would begin past the view's right edge.
			for (int x = firstX; x < n && x * size - offsetX < getWidth(); x++) {
				for (int y = firstY; y < n && y * size - offsetY < getHeight(); y++) {
					Bitmap b;
					synchronized (tiles) {
						b = tiles.get(zoom + "/" + x + "/" + y);
					}
					if (b != null)
						canvas.drawBitmap(b, x * size - offsetX, y * size - offsetY, null);
					else
						requestTile(zoom, x, y);
				}
			}
		}
	}
}
