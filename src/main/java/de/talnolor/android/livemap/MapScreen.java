package de.talnolor.android.livemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import de.talnolor.android.trains.TrainInfo;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.Connection;
import de.talnolor.main.ConnectionList;
import de.talnolor.main.Location;
import de.talnolor.main.TimeOfDay;

/**
 * The map page: markers, routes of journeys and, in live mode, the stations and tracks of the
 * live map, refreshed every 30 seconds while the mode button runs it (state 0 stopped, 1 running,
 * 2 paused). A selected stop counts as a sub view that BACK closes first; then BACK returns to the
 * page the map was opened from.
 */
public class MapScreen extends TalnolorFragment implements MapCallback, MenuHandler {
	static final Bitmap HIGHLIGHT_ICON = icon(0), ICON_PAUSE = icon(1), ICON_PLAY = icon(2);
	private static final long LIVE_INTERVAL = 30000;

	final MapView mapView;
	private final TalnolorFragment parent;
	final Vector<RouteData> routes = new Vector<RouteData>();
	final Vector<MarkerData> markers = new Vector<MarkerData>();
	final Vector<Location> highlighted = new Vector<Location>();
	/** The live map's trains on the map, by their markers' locations. */
	final Hashtable<Location, TrainInfo> trains = new Hashtable<Location, TrainInfo>();
	final PendingUpdate pendingUpdate = new PendingUpdate();
	final DebugLog debugLog = AppConfig.debugEnabled ? new DebugLog() : null;
	final LiveTracker tracker = new LiveTracker();
	RouteData currentRoute;
	ImageView modeButton;
	View loadingView;
	TextView loadingText;
	int mapPadding = 40;

	private FrameLayout root;
	private LinearLayout controls;
	private Button zoomInButton, zoomOutButton;
	private float minZoom, maxZoom = Float.MAX_VALUE;
	private int state;
	private boolean live, subView, mapOnly, updating;

	public MapScreen(TalnolorContext ctx, TalnolorFragment parent) {
		super(ctx, parent);
		this.parent = parent;
		mapView = MapViewFactory.getInstance().createView(ctx);
		mapView.setMapCallback(this);
		addMenuItem(StartScreen.backCommand);
		setMenuHandler(this);
	}

	@Override
	public void onCommand(MenuEntry entry, TalnolorFragment origin) {
		if (entry == StartScreen.backCommand) {
			talnolorContext.getTalnolorApp().showScreen(parent, parent, 9);
		}
	}

	public static MapScreen create(TalnolorContext ctx, TalnolorFragment parent) {
		return new MapScreen(ctx, parent);
	}

	/** Draws the small icons of the map: 0 highlight ring, 1 pause, 2 play. */
	private static Bitmap icon(int kind) {
		Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(kind == 0 ? Color.RED : Color.DKGRAY);
		if (kind == 0) {
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(5);
			c.drawCircle(16, 16, 12, p);
		} else if (kind == 1) {
			c.drawRect(7, 5, 13, 27, p);
			c.drawRect(19, 5, 25, 27, p);
		} else {
			Path t = new Path();
			t.moveTo(8, 5);
			t.lineTo(27, 16);
			t.lineTo(8, 27);
			t.close();
			c.drawPath(t, p);
		}
		return b;
	}

	@Override
	public View getContentView() {
		if (root == null) {
			Context c = talnolorContext.getContext();
			root = new FrameLayout(c);
			View map = mapView.getMapView();
			if (map.getParent() != null)
				((FrameLayout) map.getParent()).removeView(map);
			root.addView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			controls = new LinearLayout(c);
			controls.setOrientation(LinearLayout.VERTICAL);
			zoomInButton = button(c, "+", new ZoomInClickListener(this));
			zoomOutButton = button(c, "-", new ZoomOutClickListener(this));
			button(c, "o", new LocateClickListener(this));
			button(c, "[ ]", new CenterSelectedClickListener(this));
			button(c, "x", new SelectStopClickListener(this));
			button(c, "<", new BackClickListener(this));
			modeButton = new ImageView(c);
			modeButton.setImageBitmap(state == 1 ? ICON_PAUSE : ICON_PLAY);
			modeButton.setOnClickListener(new ModeButtonListener(this));
			modeButton.setVisibility(live ? View.VISIBLE : View.GONE);
			controls.addView(modeButton);
			controls.setVisibility(mapOnly ? View.GONE : View.VISIBLE);
			root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

			LinearLayout loading = new LinearLayout(c);
			loading.setBackgroundColor(0xCCFFFFFF);
			loading.addView(new ProgressBar(c));
			loadingText = new TextView(c);
			loading.addView(loadingText);
			loading.setVisibility(View.GONE);
			loadingView = loading;
			root.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			updateZoomButtons();
		}
		return root;
	}

	private Button button(Context c, String text, View.OnClickListener l) {
		Button b = new Button(c);
		b.setText(text);
		b.setOnClickListener(l);
		controls.addView(b);
		return b;
	}

	@Override
	public void onResumeContent() {
		mapView.resume();
		if (state == 2)
			setState(1);
	}

	@Override
	public void onPauseContent() {
		mapView.pause();
		if (tracker.isRunning()) {
			tracker.pause();
			state = 2;
		}
	}

	boolean isInitialized() {
		return root != null;
	}

	/** Prepares the map for a new use: the given location (may be null) selected, mode 1 live (shown and updated). */
	public void setup(Location focus, int mode) {
		setLiveMap(mode == 1);
		updateLiveMap();
		if (focus != null)
			showLocation(focus);
	}

	/** Without controls the map shows only itself. */
	public void setMapOnly(boolean mapOnly) {
		this.mapOnly = mapOnly;
		if (controls != null)
			controls.setVisibility(mapOnly ? View.GONE : View.VISIBLE);
	}

	public void setMapState(boolean visible, boolean interactive, boolean showControls) {
		mapView.setInteractive(interactive);
		if (root != null) {
			root.setVisibility(visible ? View.VISIBLE : View.GONE);
			controls.setVisibility(showControls && !mapOnly ? View.VISIBLE : View.GONE);
		}
	}

	// ---- live map

	public void setLiveMap(boolean on) {
		live = on;
		if (modeButton != null)
			modeButton.setVisibility(on ? View.VISIBLE : View.GONE);
		if (!on)
			stopLiveMap();
	}

	public void stopLiveMap() {
		tracker.stop();
		state = 0;
		if (modeButton != null)
			modeButton.setImageBitmap(ICON_PLAY);
	}

	/** Shows the live map's stations (the view fitted to them) and trains now and keeps them updated. */
	public void updateLiveMap() {
		if (live) {
			zoomTo(LiveMapData.getInstance(talnolorContext).getStations().toArray(new Location[0]));
			refreshStops();
			setState(1);
			if (modeButton != null)
				modeButton.setImageBitmap(ICON_PAUSE);
		}
	}

	int getState() {
		return state;
	}

	/** State 1 (re)starts the periodic update. */
	void setState(int state) {
		this.state = state;
		if (state == 1 && !tracker.isRunning())
			tracker.start();
	}

	/** Adds the live map's stations that are not yet markers, then redraws; the trains are asked for anew. */
	void refreshStops() {
		for (Location station : LiveMapData.getInstance(talnolorContext).getStations())
			if (!hasMarker(station))
				markers.add(new MarkerData(this, station, null, false));
		talnolorContext.getTalnolorApp().runOnUiThread(new RefreshMapTask(this));
		refreshTrains();
	}

	/** Asks for the trains in the visible area at the current time, once the map has its size. */
	void refreshTrains() {
		View map = mapView.getMapView();
		if (live && mapView.isReady())
			startUpdate(MessageStrings.get("LIVEMAP"), new LoadTrainsTask(this, new Request(mapView.toGridPoint(0, 0),
					mapView.toGridPoint(map.getWidth(), map.getHeight()), new TimeOfDay())));
	}

	/** Replaces the train markers by the trains given, then redraws (on the UI thread). */
	void setTrains(Hashtable<Location, TrainInfo> loaded) {
		for (Iterator<MarkerData> i = markers.iterator(); i.hasNext();)
			if (trains.containsKey(i.next().location))
				i.remove();
		trains.clear();
		trains.putAll(loaded);
		for (Location train : loaded.keySet())
			markers.add(new MarkerData(this, train, new ImageButtonDef(talnolorContext, "haf_prod", "0").getBitmap(), false));
		new RefreshMapTask(this).run();
	}

	/** Redraws tracks, routes and markers; an update asked for meanwhile runs afterwards. */
	void refreshMap() {
		if (updating) {
			pendingUpdate.setPending(true);
			return;
		}
		updating = true;
		if (live)
			for (MapLayer track : LiveMapData.getInstance(talnolorContext).getTracks())
				mapView.addLayer(track);
		if (debugLog != null)
			debugLog.add("refresh: " + routes.size() + " routes, " + markers.size() + " markers");
		new UpdateMapTask(this).run();
		updating = false;
	}

	boolean hasMarker(Location loc) {
		for (MarkerData m : markers)
			if (m.location.equals(loc))
				return true;
		return false;
	}

	// ---- markers, locations and journeys

	public void clearMarkers() {
		talnolorContext.getTalnolorApp().runOnUiThread(new RemoveMarkersTask(this, new Vector<MarkerData>(markers)));
		markers.clear();
	}

	public void addMarker(Location loc, ImageButtonDef icon, boolean highlight) {
		markers.add(new MarkerData(this, loc, icon.getBitmap(), highlight));
		talnolorContext.getTalnolorApp().runOnUiThread(new UpdateMapTask(this));
	}

	/** Shows all the given locations. */
	public void zoomTo(Location[] locations) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (Location l : locations) {
			minX = Math.min(minX, l.getCoordX());
			maxX = Math.max(maxX, l.getCoordX());
			minY = Math.min(minY, l.getCoordY());
			maxY = Math.max(maxY, l.getCoordY());
		}
		if (locations.length > 0)
			talnolorContext.getTalnolorApp().runOnUiThread(new MoveCameraTask(this, minY, maxY, minX, maxX));
	}

	public void showLocation(Location loc) {
		addMarker(loc, new ImageButtonDef(talnolorContext, "haf_location_start"), true);
		zoomTo(new Location[] { loc });
		selectLocation(loc);
	}

	/**
	 * Loads and shows the route of a connection (index -1: all sections) and zooms to it; a
	 * route already shown is only loaded again when forced.
	 */
	public void showJourney(final ConnectionList list, final Connection connection, final RequestContext reqc, final int index,
			final boolean partialSteps, final boolean preferClient, boolean force) {
		if (!force && routes.contains(new RouteData(connection, index, partialSteps)))
			return;
		new LoadTask(this, talnolorContext, MessageStrings.get("LOAD_ROUTE"), new Runnable() {
			public void run() {
				RouteData route = new RouteData(list, connection, reqc, index, partialSteps, preferClient, talnolorContext,
						MapScreen.this, MapScreen.this);
				routes.remove(route);
				routes.add(route);
				currentRoute = route;
				MapItem[] items = route.getItems();
				Location[] corners = new Location[items.length];
				for (int i = 0; i < items.length; i++)
					corners[i] = new Location("", items[i].x, items[i].y);
				talnolorContext.getTalnolorApp().runOnUiThread(new UpdateMapTask(MapScreen.this));
				zoomTo(corners);
			}
		});
	}

	/**
	 * Runs task on its own thread while the map shows the loading indicator with text.
	 */
	public de.talnolor.main.BaseListener startUpdate(String text, Runnable task) {
		return new LoadTask(this, talnolorContext, text, task);
	}

	public boolean canDismissRoute() {
		return !routes.isEmpty();
	}

	public void dismissRoute() {
		talnolorContext.getTalnolorApp().runOnUiThread(new RemoveRoutesTask(this, new Vector<RouteData>(routes)));
		routes.clear();
		currentRoute = null;
	}

	/** Back to the plain map: no route, no selection. */
	public void reset() {
		dismissRoute();
		closeSubView();
	}

	// ---- selection

	void selectLocation(Location loc) {
		mapView.selectLocation(loc);
		subView = true;
	}

	/** Selects the stop (null clears the selection and closes the sub view). */
	void selectStop(Location loc, int index) {
		if (loc == null) {
			mapView.clearSelection();
			subView = false;
		} else {
			selectLocation(loc);
		}
	}

	public boolean isInSubView() {
		return subView;
	}

	public void closeSubView() {
		selectStop(null, 0);
	}

	void updateZoomButtons() {
		if (zoomInButton != null) {
			zoomInButton.setEnabled(mapView.getZoom() < maxZoom);
			zoomOutButton.setEnabled(mapView.getZoom() > minZoom);
		}
	}

	// ---- loading indicator

	void showLoading(String text) {
		mapView.setLoading(true);
		if (loadingView != null)
			talnolorContext.getTalnolorApp().runOnUiThread(new TextUpdater(this, text));
	}

	void hideLoading() {
		mapView.setLoading(false);
		if (loadingView != null)
			talnolorContext.getTalnolorApp().runOnUiThread(new HideLoadingTask(this));
	}

	// ---- MapCallback

	public void onPanStart() {
		mapView.setAnimated(false);
	}

	public void onPanEnd() {
		mapView.setAnimated(true);
	}

	public void onZoomChanged(float zoom, float minZoom, float maxZoom) {
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		updateZoomButtons();
		refreshTrains();
	}

	public void onScrolled(int left, int top) {
		if (debugLog != null)
			debugLog.add("scrolled " + left + "," + top);
	}

	public void onLocationSelected(Location location, boolean selected) {
		subView = selected;
	}

	public void onTextChanged(String text) {
		if (loadingText != null)
			loadingText.setText(text);
	}

	public void onTitleChanged(String title) {
		setTitle(title);
	}

	/** A tapped train's route is loaded and drawn instead of the route shown. */
	public void onItemClicked(Location loc) {
		selectStop(loc, 0);
		if (trains.containsKey(loc)) {
			dismissRoute();
			startUpdate(MessageStrings.get("LOAD_ROUTE"), new LoadRouteTask(this, trains.get(loc)));
		}
	}

	/** An update asked for while one was running. */
	class PendingUpdate {
		private boolean pending;

		boolean isPending() {
			return pending;
		}

		void setPending(boolean pending) {
			this.pending = pending;
		}

		void fire() {
			talnolorContext.getTalnolorApp().runOnUiThread(new RefreshMapTask(MapScreen.this));
		}
	}

	/** Map events kept while debugging and written to the log on each refresh. */
	static class DebugLog {
		private final Vector<String> lines = new Vector<String>();

		void add(String line) {
			lines.add(line);
		}

		void dump() {
			for (String l : lines)
				Log.d("LiveMap", l);
			lines.clear();
		}
	}

	/** Refreshes the live stations every 30 seconds while it runs. */
	class LiveTracker {
		private Timer timer;
		private boolean paused;

		void start() {
			stop();
			timer = new Timer();
			timer.schedule(new DelayedTask(talnolorContext, new BoardChangeListener(MapScreen.this)), LIVE_INTERVAL, LIVE_INTERVAL);
		}

		boolean isRunning() {
			return timer != null && !paused;
		}

		void pause() {
			paused = true;
			if (timer != null)
				timer.cancel();
			timer = null;
		}

		void stop() {
			paused = false;
			if (timer != null)
				timer.cancel();
			timer = null;
		}
	}
}
