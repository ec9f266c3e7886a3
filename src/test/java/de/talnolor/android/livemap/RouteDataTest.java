/*
 * Checks how RouteData builds MapItem arrays from two kinds of input. One is a Connection whose
 * loaded stops were filled from TrainDetailBuilder rows. The other is a JSON route answer in
 * object or array form. train() is a one-section Connection with fixed names, times and
 * coordinates, and MapScreenTest uses it as well.
 */
package de.talnolor.android.livemap;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Vector;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;
import de.talnolor.main.Connection;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;
import de.talnolor.main.TrainDetailBuilder;

@RunWith(RobolectricTestRunner.class)
public class RouteDataTest {

	private final TalnolorContext ctx = new TestContext();

	/**
	 * JUnit builds a new instance for each test, so stops set on this train in one test do not
	 * reach another.
	 */
	private final Connection train = train();

	/** One train section Tessow - Orsund Hauptbahnhof, whose run's stops can be loaded into it. */
	static Connection train() {
		return new Connection() {
			// Each Connection made by train() holds its own Stops, which getLoadedStops returns
			// after setStops fills it.
			private final Stops stops = new Stops();

			public Stops getLoadedStops() { return stops; }
			public int getSectionCount() { return 1; }
			public int getSectionType(int s) { return 2; }
			public int getDate() { return 20261212; }
			public int getDepartureTime(int s) { return 1000; }
			public int getArrivalTime(int s) { return 1010; }
			public String getDepartureName(int s) { return "Tessow"; }
			public String getArrivalName(int s) { return "Orsund Hauptbahnhof"; }
			public String getTrainName(int s) { return "S 2"; }
			// These coordinates match the first and last entries of the coordinate list in
			// stopsTakeTimeAndDelayFromTheirRows.
			public int[] getDepartureCoordinates(int s) { return new int[] { 9052000, 50071000 }; }
			public int[] getArrivalCoordinates(int s) { return new int[] { 9100000, 50100000 }; }
		};
	}

	/**
	 * The journey map of a connection: start, every stop of the run, end. A stop takes its name,
	 * departure time (HHMM), section index and delay from the stop row as TrainDetailBuilder builds it.
	 */
	@Test
	public void stopsTakeTimeAndDelayFromTheirRows() {
		Vector rows = new Vector();
		// Each row has two times: the first row has -1 in the first and the last row -1 in the
		// second. The map item takes the second, so Tessow Ost shows 1004, not 1003.
		rows.add(TrainDetailBuilder.createJourneyItem(ctx, 0, "Tessow", -1, 1000, "", "", "1", "1", "", 0, 0, train, 0, false, true));
		rows.add(TrainDetailBuilder.createJourneyItem(ctx, 1, "Tessow Ost", 1003, 1004, "+2", "+2", "1", "1", "", 0, 0, train, 0, false, true));
		rows.add(TrainDetailBuilder.createJourneyItem(ctx, 2, "Orsund Hauptbahnhof", 1010, -1, "", "", "7", "7", "", 0, 0, train, 0, true, true));
		// There is one coordinate pair per row, in the same order; Tessow Ost gets 9066000,
		// 50074000.
		Vector coords = new Vector();
		coords.add(new int[] { 9052000, 50071000 });
		coords.add(new int[] { 9066000, 50074000 });
		coords.add(new int[] { 9100000, 50100000 });
		train.setStops(rows, coords, 0);
		// Origin 0 and destination 2 span all three rows, so every stop lands on the map.
		train.setOriginIndex(0, 0);
		train.setDestinationIndex(2, 0);

		MapItem[] items = new RouteData(null, train, null, -1, false, false, ctx, null, null).getItems();

		// The three stops plus a start and an end item make 5. That puts Tessow Ost at index 2,
		// after the start and the first stop.
		assertEquals(5, items.length);
		assertEquals("Tessow", items[0].name);
		MapItem ost = items[2];
		assertEquals("Tessow Ost", ost.name);
		assertEquals(9066000, ost.x);
		assertEquals(50074000, ost.y);
		assertEquals(1004, ost.time);
		// The "+2" delay text becomes 2 minutes in milliseconds, 120000.
		assertEquals(2 * 60000, ost.delay);
		// The order is the section index, 0 for this single-section train.
		assertEquals(0, ost.order);
		assertEquals(2, ost.kind);
		assertEquals("Orsund Hauptbahnhof", items[4].name);
	}

	/** A route answer of the live map server: {"stops":[{x,y}]} or [[x,y]], both as points at x, y. */
	@Test
	public void routeAnswerGivesItsPoints() throws Exception {
		final TalnolorApp activity = Robolectric.buildActivity(TalnolorApp.class).get();
		// The JSON constructor gets a context whose app and Android context are a real activity,
		// while the configuration comes from ctx.
		TalnolorContext app = new TalnolorContext() {
			public TalnolorConfig getMainContext() {
				return ctx.getMainContext();
			}

			public TalnolorApp getTalnolorApp() {
				return activity;
			}

			public Context getContext() {
				return activity;
			}
		};
		MapItem[] obj = new RouteData(new JSONTokener("{\"stops\":[{\"x\":9052000,\"y\":50071000},{\"x\":9100000,\"y\":50100000}]}"), app).getItems();
		MapItem[] arr = new RouteData(new JSONTokener("[[9052000,50071000],[9100000,50100000]]"), app).getItems();
		// Both answer shapes must yield the same two points at the same coordinates.
		for (MapItem[] items : new MapItem[][] { obj, arr }) {
			assertEquals(2, items.length);
			assertEquals(9052000, items[0].x);
			assertEquals(50071000, items[0].y);
			assertEquals(9100000, items[1].x);
		}
	}
}
