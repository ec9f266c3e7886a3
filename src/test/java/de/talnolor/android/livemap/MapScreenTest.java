package de.talnolor.android.livemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.main.Connection;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * Showing a connection on the map loads its route on a worker thread, then puts the route and
	 * a marker for each named point (start and end) on the map.
	 */
	@Test
	public void journeyRouteAndItsStationsReachTheMap() throws Exception {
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
		screen.getContentView();

		screen.showJourney(null, train, null, -1, false, false, true);

		Set<String> names = new HashSet<String>();
		for (long end = System.currentTimeMillis() + 10000; names.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			names.clear();
			for (MarkerData m : screen.markers)
				names.add(m.location.getName());
		}
		assertEquals(1, screen.routes.size());
		assertEquals(2, screen.currentRoute.getItems().length);
		assertTrue(names.contains("Tessow"));
		assertTrue(names.contains("Orsund Hauptbahnhof"));
	}
}
