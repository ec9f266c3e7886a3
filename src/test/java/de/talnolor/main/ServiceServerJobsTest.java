package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;
import de.talnolor.stub.ServiceServer;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The jobs that reach the servers other than HCI, through the app's own requests and readers,
 * against the stand-in ServiceServer on the port of haf_config (timetable of stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ServiceServerJobsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final TalnolorContext ctx = new TestContext();
	/**
	 * One RequestContext is shared by every request of a test through listener().
	 */
	private final RequestContext rc = new RequestContext(ctx);
	/**
	 * Collects messages and errors; used as the failure text of assertions.
	 */
	private final Vector<String> messages = new Vector<String>();
	private final Location hauptbahnhof = new Location("Orsund Hauptbahnhof", "A=1@O=Orsund Hauptbahnhof@X=9100000@Y=50100000@L=9100001@");
	private ServiceServer server;

	@Before
	public void start() throws Exception {
		// A new server for each test, stopped in stop.
		server = StartApp.startServices();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private ResultListener listener() {
		return new ResultListener() {
			public void setStatusText(String text) {
			}

			public boolean isCancelled() {
				return false;
			}

			public RequestContext getRequestContext() {
				return rc;
			}

			public void handleData(byte[] data) {
			}

			public void handleMessage(int code, String message) {
				messages.add(message);
			}

			public void handleException(TalnolorError e) {
				// Errors are collected rather than thrown, so a failing job shows up in an
				// assertion's failure text.
				messages.add(e.toString());
			}
		};
	}

	/**
	 * T2 and T1: the train search at a station lists the trains after the time, earliest first (the RE 3
	 * to Feldhagen at 08:29); the train id of one (for its search from this train and route) comes from
	 * the train id server.
	 */
	@Test
	public void trainSearchThenTrainIdOfTheFoundTrain() throws Exception {
		// Searches from 08:00 today; the earliest match is the 08:29 train.
		SearchRequest query = new SearchRequest(hauptbahnhof, "RE 3", TimeOfDay.of(StartApp.today(), 800));
		query.setTrain("RE 3");
		ConnectionList trains = new TrainSearchRequest(ctx, query).runSearch(listener());
		Connection train = trains.get(0);
		assertEquals("RE 3", train.getTrainName(0));
		assertEquals(829, train.getDepartureTime(0));
		StopoverInfo info = new StopoverRequest(ctx, query, train, 0).loadStopover(listener());
		// On failure the collected messages show what the train id server answered instead.
		assertEquals(messages.toString(), 15485, info.trainNumber);
		assertEquals(0, info.cycle);
		assertEquals(80, info.puicCode);
	}

	/** L2 over the POI server: the places within walking distance, nearest first, with their distance. */
	@Test
	public void nearbyPlacesComeNearestFirst() throws Exception {
		Location here = new Location("here", 9100000, 50100000);
		here.setCoordX(9100000);
		here.setCoordY(50100000);
		Vector found = SearchResultList.findPois(ctx, rc, here, 2, "", 0, false, false, 0, 0, 0, 0);
		// Nearest first: the station has the same coordinates as here.
		assertEquals("Orsund Hauptbahnhof", ((Location) found.get(0)).getName());
		assertEquals("Orsund Marktplatz", ((Location) found.get(1)).getName());
		// getType carries the distance, as it does for location search answers.
		assertEquals(478, ((Location) found.get(1)).getType());
		assertEquals(1, ((Location) found.get(1)).getLocType());
	}
}
