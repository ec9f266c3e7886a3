package de.talnolor.android.livemap.impl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Vector;

import de.talnolor.android.livemap.GridPoint;
import de.talnolor.android.livemap.MapCallback;
import de.talnolor.android.livemap.MapItem;
import de.talnolor.android.livemap.MapLayer;
import de.talnolor.android.livemap.MapView;
import de.talnolor.android.livemap.options.MapOptions;
import de.talnolor.framework.DialogPage;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.Location;

/**
 * A map drawn on a plain view: grid coordinates (WGS84 * 10^6, x = longitude, y = latitude) are
 * projected linearly around the centre; zoom z shows 2^z * 256 pixels per 360 degrees. Locations
 * are drawn as their images, layers as coloured lines through their items.
 */
class DefaultMapView implements MapView {
	private static final float MIN_ZOOM = 2, MAX_ZOOM = 18;
	private static final int PICK_RADIUS = 40;

	private final FrameLayout root;
	private final Surface surface;
	private final LinkedHashMap<Location, MapItem> locations = new LinkedHashMap<Location, MapItem>();
	private final Vector<Location> highlighted = new Vector<Location>();
	private final Vector<MapLayer> layers = new Vector<MapLayer>();
	private final Vector<View> overlays = new Vector<View>();
	private final Vector<MapOptions> options = new Vector<MapOptions>();
	private MapCallback callback;
	/** The selected location; it stays selected while the map is refilled. */
	private Location selected;
	private int centerX = 10000000, centerY = 51000000;
	private float zoom = 6;
	private boolean interactive = true, zoomEnabled = true, scrollEnabled = true, animated, loading, paused;
	private int mode;
	/** A box to fit (x1, y1, x2, y2, padding) asked for before the view had its size. */
	private int[] pendingBounds;

	DefaultMapView(TalnolorContext ctx) {
		Context c = ctx.getContext();
		root = new FrameLayout(c);
		surface = new Surface(c);
		root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private double scale() {
		return 256 * Math.pow(2, zoom) / 360e6;
	}

	public Point toScreenPoint(int x, int y) {
		double s = scale();
		return new Point((int) ((x - centerX) * s + surface.getWidth() / 2), (int) ((centerY - y) * s + surface.getHeight() / 2));
	}

	public GridPoint toGridPoint(int x, int y) {
		double s = scale();
		return new GridPoint((int) (centerX + (x - surface.getWidth() / 2) / s), (int) (centerY - (y - surface.getHeight() / 2) / s));
	}

	public void setInteractive(boolean value) {
		interactive = value;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void addOverlayView(int width, int height, int offsetX, int offsetY, View content) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		lp.leftMargin = offsetX;
		lp.topMargin = offsetY;
		root.addView(content, lp);
		overlays.add(content);
	}

	public void clearOverlays() {
		for (View v : overlays)
			root.removeView(v);
		overlays.clear();
	}

	public void setMapCallback(MapCallback callback) {
		this.callback = callback;
	}

	/** Shows the box between the two corners (x1, y1) and (x2, y2). */
	public void setBounds(int x1, int y1, int x2, int y2) {
		setBoundsWithPadding(x1, y1, x2, y2, 0);
	}

	public void setBoundsWithPadding(int x1, int y1, int x2, int y2, int padding) {
		// before its first layout the view has no size: the box is fitted once it has one
		pendingBounds = surface.getWidth() == 0 ? new int[] { x1, y1, x2, y2, padding } : null;
		centerX = (x1 + x2) / 2;
		centerY = (y1 + y2) / 2;
		int w = Math.max(1, surface.getWidth() - 2 * padding), h = Math.max(1, surface.getHeight() - 2 * padding);
		double span = Math.max(Math.abs(x2 - x1) / (double) w, Math.abs(y2 - y1) / (double) h);
		setZoom(span == 0 ? zoom : (float) (Math.log(360e6 / 256 / span) / Math.log(2)));
	}

	private void setZoom(float z) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		if (callback != null)
			callback.onZoomChanged(zoom, MIN_ZOOM, MAX_ZOOM);
		invalidate();
	}

	public void setOptions(MapOptions o) {
		options.add(o);
		zoomEnabled = o.zoomEnabled;
		scrollEnabled = o.scrollEnabled;
	}

	public void setOptionsWithMode(MapOptions o, int mode) {
		setOptions(o);
		setMode(mode);
	}

	public void removeOptions(MapOptions o) {
		options.remove(o);
		zoomEnabled = options.isEmpty() || options.lastElement().zoomEnabled;
		scrollEnabled = options.isEmpty() || options.lastElement().scrollEnabled;
	}

	public void zoomTo(int x, int y, float zoom, boolean animate) {
		pendingBounds = null;
		centerX = x;
		centerY = y;
		setZoom(zoom);
	}

	public void zoomIn() {
		setZoom(zoom + 1);
	}

	public void zoomOut() {
		setZoom(zoom - 1);
	}

	public float getZoom() {
		return zoom;
	}

	public void invalidate() {
		surface.postInvalidate();
	}

	public void addLayer(MapLayer layer) {
		if (!layers.contains(layer))
			layers.add(layer);
		invalidate();
	}

	public void removeLayer(MapLayer layer) {
		layers.remove(layer);
		invalidate();
	}

	public Bundle createState(boolean animate) {
		Bundle b = new Bundle();
		saveState(b);
		return b;
	}

	public void saveState(Bundle out) {
		out.putInt("map.x", centerX);
		out.putInt("map.y", centerY);
		out.putFloat("map.zoom", zoom);
	}

	public void applyState(Bundle in) {
		restoreState(in);
	}

	public void restoreState(Bundle in) {
		if (in != null && in.containsKey("map.zoom"))
			zoomTo(in.getInt("map.x"), in.getInt("map.y"), in.getFloat("map.zoom"), false);
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	/** Moves are not animated, they jump. */
	public boolean isAnimating() {
		return false;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		invalidate();
	}

	public boolean isReady() {
		return !paused && surface.getWidth() > 0;
	}

	public void setTitle() {
		if (callback != null)
			callback.onTitleChanged(getTitleFor(null));
	}

	public String getTitleFor(TalnolorContext context) {
		return selected != null && selected.getName() != null ? selected.getName() : "";
	}

	/** Fits every location and layer item into the view. */
	public void zoomToFit() {
		MapItem[] items = getItems();
		if (items.length == 0)
			return;
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (MapItem i : items) {
			minX = Math.min(minX, i.x);
			maxX = Math.max(maxX, i.x);
			minY = Math.min(minY, i.y);
			maxY = Math.max(maxY, i.y);
		}
		setBoundsWithPadding(minX, minY, maxX, maxY, PICK_RADIUS);
	}

	/** Back to the view of everything on the map. */
	public void recenter() {
		zoomToFit();
	}

	/** Removes every location and layer; the selection is kept for when its location comes back. */
	public void reset() {
		locations.clear();
		highlighted.clear();
		layers.clear();
		invalidate();
	}

	public void clearSelection() {
		selected = null;
		invalidate();
	}

	public boolean hasSelection() {
		return selected != null;
	}

	public boolean containsLocation(Location loc) {
		return locations.containsKey(loc);
	}

	public void addLocation(Location loc, Bitmap image, boolean highlight) {
		MapItem item = new MapItem(loc);
		item.image = image;
		locations.put(loc, item);
		highlightLocation(loc, highlight);
	}

	public void removeLocation(Location loc) {
		locations.remove(loc);
		highlighted.remove(loc);
		invalidate();
	}

	public void highlightLocation(Location loc) {
		highlightLocation(loc, true);
	}

	private void highlightLocation(Location loc, boolean on) {
		highlighted.remove(loc);
		if (on)
			highlighted.add(loc);
		invalidate();
	}

	public void centerOn(Location loc, float zoom, boolean animated) {
		zoomTo(loc.getCoordX(), loc.getCoordY(), zoom, animated);
	}

	public void focusLocation(Location loc) {
		centerOn(loc, zoom, animated);
	}

	public void selectLocation(Location loc) {
		setLocationSelected(loc, true);
	}

	public void setLocationSelected(Location loc, boolean on) {
		if (on)
			selected = loc;
		else if (loc != null && loc.equals(selected))
			selected = null;
		if (callback != null)
			callback.onLocationSelected(loc, on);
		invalidate();
	}

	public Location getSelectedLocation() {
		return selected;
	}

	public MapItem getCurrentItem() {
		return selected != null ? locations.get(selected) : null;
	}

	public MapItem getFirstItem() {
		MapItem[] items = getItems();
		return items.length > 0 ? items[0] : null;
	}

	/** The locations, then the items of each layer. */
	public MapItem[] getItems() {
		Vector<MapItem> all = new Vector<MapItem>(locations.values());
		for (MapLayer l : layers)
			if (l.getItems() != null)
				for (MapItem i : l.getItems())
					all.add(i);
		MapItem[] a = new MapItem[all.size()];
		all.copyInto(a);
		return a;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		invalidate();
	}

	public View getMapView() {
		return root;
	}

	public DialogPage createMapDisplay(final TalnolorContext context, TalnolorFragment fragment) {
		return new DialogPage(context) {
			private Dialog dialog;

			public Dialog getDialog() {
				if (dialog == null) {
					dialog = new Dialog(context.getContext());
					if (root.getParent() != null)
						((FrameLayout) root.getParent()).removeView(root);
					dialog.setContentView(root);
				}
				return dialog;
			}
		};
	}

	/** The location nearest to the screen point within the pick radius, or null. */
	private MapItem itemAt(float px, float py) {
		MapItem best = null;
		double bestD = PICK_RADIUS * PICK_RADIUS;
		boolean stationsOnly = !options.isEmpty() && options.lastElement().pickStationsOnly;
		for (MapItem i : locations.values()) {
			if (stationsOnly && i.locType != 1)
				continue;
			Point p = toScreenPoint(i.x, i.y);
			double d = (p.x - px) * (p.x - px) + (p.y - py) * (p.y - py);
			if (d <= bestD) {
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	private class Surface extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final GestureDetector gestures;

		Surface(Context c) {
			super(c);
			setBackgroundColor(Color.rgb(240, 238, 230));
			gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
				public boolean onDown(MotionEvent e) {
					return interactive;
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					if (!scrollEnabled)
						return false;
					double s = scale();
					centerX += (int) (dx / s);
					centerY -= (int) (dy / s);
					if (callback != null)
						callback.onScrolled((int) dx, (int) dy);
					invalidate();
					return true;
				}

				public boolean onDoubleTap(MotionEvent e) {
					if (zoomEnabled)
						zoomIn();
					return zoomEnabled;
				}

				public boolean onSingleTapConfirmed(MotionEvent e) {
					MapItem item = itemAt(e.getX(), e.getY());
					if (item == null) {
						if (selected != null)
							setLocationSelected(selected, false);
					} else {
						setLocationSelected(item.toLocation(), true);
						if (callback != null)
							callback.onItemClicked(item.toLocation());
					}
					return true;
				}
			}, new Handler(Looper.getMainLooper())); // the map may be built on a worker thread
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (pendingBounds != null && w > 0)
				setBoundsWithPadding(pendingBounds[0], pendingBounds[1], pendingBounds[2], pendingBounds[3], pendingBounds[4]);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			return interactive && gestures.onTouchEvent(e);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setStrokeWidth(6);
			for (MapLayer l : layers) {
				MapItem[] items = l.getItems();
				for (int i = 0; items != null && i + 1 < items.length; i++) {
					Point a = toScreenPoint(items[i].x, items[i].y), b = toScreenPoint(items[i + 1].x, items[i + 1].y);
					paint.setColor(items[i].color != 0 ? items[i].color : Color.DKGRAY);
					canvas.drawLine(a.x, a.y, b.x, b.y, paint);
				}
				for (int i = 0; items != null && i < items.length; i++)
					drawItem(canvas, items[i], false);
			}
			for (MapItem i : locations.values())
				drawItem(canvas, i, highlighted.contains(i.location) || i.location.equals(selected));
			if (loading) {
				paint.setColor(Color.GRAY);
				canvas.drawCircle(getWidth() - 30, 30, 12, paint);
			}
		}

		private void drawItem(Canvas canvas, MapItem item, boolean highlight) {
			Point p = toScreenPoint(item.x, item.y);
			if (item.image != null) {
				canvas.drawBitmap(item.image, p.x - item.image.getWidth() / 2, p.y - item.image.getHeight() / 2, null);
			} else if (item.location != null || highlight) {
				paint.setColor(highlight ? Color.RED : Color.BLACK);
				canvas.drawCircle(p.x, p.y, highlight ? 10 : 7, paint);
			}
			if (highlight && item.name != null) {
				paint.setColor(Color.BLACK);
				paint.setTextSize(28);
				canvas.drawText(item.name, p.x + 14, p.y - 14, paint);
			}
		}
	}
}
