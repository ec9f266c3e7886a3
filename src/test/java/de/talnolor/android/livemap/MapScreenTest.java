package de.talnolor.android.livemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.main.Connection;
import de.talnolor.main.Location;
import de.talnolor.main.StartApp;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;
import de.talnolor.stub.HciServer;
import de.talnolor.stub.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * Showing a connection on the map loads its route on a worker thread, then puts the route and
	 * a marker for each named point (start and end) on the map.
	 */
	@Test
	public void journeyRouteAndItsStationsReachTheMap() throws Exception {
		// The activity is built but not started; it only serves as the context.
		final TalnolorApp activity = Robolectric.buildActivity(TalnolorApp.class).get();
		TalnolorContext ctx = new TalnolorContext() {
			private final TalnolorConfig config = TalnolorConfig.create(this);

			public TalnolorConfig getMainContext() {
				return config;
			}

			public TalnolorApp getTalnolorApp() {
				return activity;
			}

			public Context getContext() {
				return activity;
			}
		};
		Connection train = RouteDataTest.train();
		MapScreen screen = new MapScreen(ctx, null);
		// Builds the screen's views, which showJourney draws into.
		screen.getContentView();

		screen.showJourney(null, train, null, -1, false, false, true);

		Set<String> names = new HashSet<String>();
		// The route loads on a worker thread that posts to the main looper. Idle it until both
		// names show up or 10 s pass; the names are collected afresh each pass.
		for (long end = System.currentTimeMillis() + 10000; names.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			names.clear();
			for (MarkerData m : screen.markers)
				names.add(m.location.getName());
		}
		assertEquals(1, screen.routes.size());
		// Only the section's start and end coordinates, since no stops of the run were loaded.
		assertEquals(2, screen.currentRoute.getItems().length);
		assertTrue(names.contains("Tessow"));
		assertTrue(names.contains("Orsund Hauptbahnhof"));
	}

	/**
	 * The live map section shows the trains running in its area at the current time, each where
	 * it is then, and moves them on its next tick; a tap on a train draws its route through its stops.
	 */
	@Test
	public void liveMapShowsTheTrainsOfTheTimeAndATappedTrainsRoute() throws Exception {
		HciServer hci = StartApp.startServer();
		ServiceServer services = StartApp.startServices();
		// The clock calls change the default time zone; the finally block restores it.
		TimeZone zone = TimeZone.getDefault();
		try {
			TalnolorApp app = StartApp.launch();
			StartApp.clock(10, 5);
			StartApp.openSection(app, "trainsearch_livemap");
			MapScreen screen = (MapScreen) app.getCurrentPage();
			// the S 2 of 10:00 from Tessow left Tessow Ost at 10:03, reaches Orsund Hauptbahnhof at 10:10
			String s2 = "S 2 10:00 Tessow - Kallmark Schule";
			// Tessow Ost lies at x 9066000 and the main station at 9100000, 34000 apart, passed in
			// the 7 minutes from 10:03 to 10:10. At 10:05 the train is 2 minutes in: 9066000 +
			// 68000 / 7 = 9075714 with integer division, which the map's own rounding must match.
			waitForTrain(screen, s2, 9066000 + 34000 * 2 / 7);
			StartApp.clock(10, 7);
			// Fires the next tick at once instead of waiting for it.
			new BoardChangeListener(screen).trigger(1);
			// At 10:07 it is 4 minutes in: 9066000 + 136000 / 7 = 9085428.
			Location train = waitForTrain(screen, s2, 9066000 + 34000 * 4 / 7);

			Point p = screen.mapView.toScreenPoint(train.getCoordX(), train.getCoordY());
			View map = ((ViewGroup) screen.mapView.getMapView()).getChildAt(0);
			long t = SystemClock.uptimeMillis();
			// A down and an up 50 ms later at the same point count as a tap on the train.
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
			// At most 400 × 25 ms, i.e. 10 s, for the route to come back from the server.
			for (int i = 0; i < 400 && screen.currentRoute == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
				Thread.sleep(25);
			}
			MapItem[] route = screen.currentRoute.getItems();
			// Seven points, from Tessow's x to the end of the run.
			assertEquals(7, route.length);
			assertEquals(9052000, route[0].x);
			assertEquals(9190500, route[6].x);
			screen.onPauseContent(); // no more requests for trains once the test is over
		} finally {
			TimeZone.setDefault(zone);
			hci.stop();
			services.stop();
		}
	}

	/** Runs the main looper until the train named name stands at x on the map. */
	private static Location waitForTrain(MapScreen screen, String name, int x) throws InterruptedException {
		// At most 400 × 25 ms, i.e. 10 s. The x must match exactly, so a train still between ticks
		// does not count.
		for (int i = 0; i < 400; i++) {
			for (Location t : screen.trains.keySet())
				if (t.getName().equals(name) && t.getCoordX() == x)
					return t;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		throw new AssertionError(name + " not at " + x + ": " + screen.trains.keySet());
	}
}
