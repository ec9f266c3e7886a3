/*
 * Runs the HCI request builders and parsers end to end against an HciServer that
 * StartApp.startServer starts before each test and the @After method stops. The test's own
 * TalnolorContext returns the config field, which @Before fills from the shipped config before the
 * server starts, so every request URL is built from those values. The fetch helper builds the HCI
 * URL from a server key and URL_HCI_DOCUMENT and appends the request JSON as the query; match and
 * tripSearch wrap it for location and trip searches. The tests cover an unknown name, a map area
 * search, a trip with a walk section and its GIS route, and a departure board past midnight.
 */
package de.talnolor.hci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceResult_TripSearch;
import de.talnolor.main.Connection;
import de.talnolor.main.HciConnection;
import de.talnolor.main.Location;
import de.talnolor.main.ResultListener;
import de.talnolor.main.SearchRequest;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;
import de.talnolor.main.TalnolorError;
import de.talnolor.main.TimeOfDay;
import de.talnolor.main.UrlBuilder;
import de.talnolor.stub.HciServer;

import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The HCI client against the stand-in timetable server (stubs/server), started on the port that
 * haf_config's URL_HCI_SERVER names: each answer is computed from the stand-in's timetable.
 */
@RunWith(RobolectricTestRunner.class)
public class HciServerTest {
	private TalnolorConfig config;
	private final TalnolorContext ctx = new TalnolorContext() {
		public TalnolorConfig getMainContext() {
			return config;
		}

		public TalnolorApp getTalnolorApp() {
			return null;
		}

		public Context getContext() {
			return RuntimeEnvironment.getApplication();
		}
	};
	/**
	 * Created when the test object is built, with ctx rather than the config itself, so it still
	 * reaches the config assigned later.
	 */
	private final RequestContext rc = new RequestContext(ctx);
	/**
	 * A listener that ignores every result and never reports cancellation; downloadDepartures
	 * needs one to get at rc.
	 */
	private final ResultListener listener = new ResultListener() {
		public void handleData(byte[] data) {
		}

		public void handleMessage(int code, String message) {
		}

		public void handleException(TalnolorError e) {
		}

		public void setStatusText(String text) {
		}

		public boolean isCancelled() {
			return false;
		}

		public RequestContext getRequestContext() {
			return rc;
		}
	};
	private HciServer server;

	@Before
	public void startServer() throws Exception {
		config = TalnolorConfig.create(ctx);
		// waits while another run holds the port
		server = de.talnolor.main.StartApp.startServer();
	}

	@After
	public void stopServer() throws IOException {
		server.stop();
	}

	/** GET of the request JSON appended to the HCI URL of serverKey, as the app sends it. */
	private byte[] fetch(String serverKey, String request) throws TalnolorError {
		// The server key chooses the host entry, URL_HCI_DOCUMENT the path, and the request JSON
		// follows "?" unchanged.
		return rc.fetch(UrlBuilder.localizeUrl(ctx, new UrlBuilder(config.getValue(serverKey), config.getValue("URL_HCI_DOCUMENT"))
				.buildUrl()) + "?" + request);
	}

	private Vector<Location> match(String name) throws TalnolorError {
		HciLocationRequest req = new HciLocationRequest(ctx);
		// Builds a LOC_MATCH request for a Location made from the name and parses the answer into
		// Locations in the order the server sends them.
		return req.parseLocations(fetch("URL_HCI_SERVER", req.buildLocMatchRequest(new Location(name))), false);
	}

	private HCIServiceResult_TripSearch tripSearch(TripSearchRequestBuilder builder, String request) throws TalnolorError {
		HCIResult res = builder.parseResult(fetch("URL_HCI_SERVER", request));
		// Every trip search in these tests must succeed with code 30, so a failing search stops
		// here before the cast.
		assertEquals(30, res.getDirectRequestErrorCode());
		return (HCIServiceResult_TripSearch) res.getSvcResL().get(0).getRes();
	}

	@Test
	public void locMatchOfAnUnknownNameIsALocationError() throws TalnolorError {
		HciLocationRequest req = new HciLocationRequest(ctx);
		byte[] answer = fetch("URL_HCI_SERVER", req.buildLocMatchRequest(new Location("Nirgendwo")));
		// An unknown name gives the error number 9240, and parseLocations then yields an empty
		// list rather than throwing.
		assertEquals(9240, req.parseResult(answer).getDirectRequestTalnolorError());
		assertTrue(req.parseLocations(answer, false).isEmpty());
	}

	/** A map area asks for the places inside it (the ring search of L2 is LocationScreensTest's). */
	@Test
	public void locGeoRectGivesThePlacesInTheArea() throws TalnolorError {
		HciLocationRequest req = new HciLocationRequest(ctx);
		// This request goes to the URL_LOCATION_SERVER entry, not URL_HCI_SERVER like the other
		// requests.
		Vector<Location> rect = req.parseLocations(fetch("URL_LOCATION_SERVER", req.buildGeoRectRequest(9180000, 9200000, 50130000, 50140000)),
				false);
		Vector<String> names = new Vector<String>();
		for (Location l : rect)
			names.add(l.getName());
		// Exactly three places are expected; the name list is the failure message, so a wrong set
		// shows which names came back.
		assertEquals(3, names.size());
		assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("Kallmark", "Kallmark Freibad", "Kallmark Schule")));
	}

	@Test
	public void walkToTheStationComesAsGisRoute() throws TalnolorError {
		// Each name's first match is taken as start and goal, with time 1000 on 20261212.
		SearchRequest sr = new SearchRequest(match("Tessow Burgruine").get(0), match("Orsund Hauptbahnhof").get(0),
				TimeOfDay.of(20261212, 1000));
		TripSearchRequestBuilder builder = new TripSearchRequestBuilder(ctx);
		HciConnection con = new HciConnection(tripSearch(builder, builder.buildTripSearch(sr, null)), 0);
		// Section 0 is of type 1, the walk whose route is fetched below, and section 1 is the
		// train "S 2".
		assertEquals(1, con.getSectionType(0));
		assertEquals("S 2", con.getTrainName(1));
		GisRouteRequestBuilder gis = new GisRouteRequestBuilder(ctx);
		Vector<String[]> segments = new Vector<String[]>();
		Vector<int[]> polyline = new Vector<int[]>();
		// The route request is built from section 0's context, and the answer fills segments and
		// polyline in place.
		gis.parseRouteResponse(fetch("URL_HCI_SERVER", gis.buildRouteRequest(con.getSectionContext(0))), segments, polyline);
		assertArrayEquals(new int[] { 9058000, 50083000 }, polyline.firstElement());
		// The route must end exactly at section 0's arrival coordinates, so walk and train meet.
		assertArrayEquals(con.getArrivalCoordinates(0), polyline.lastElement());
		// Segments lie between points, so a polyline of n points has n - 1 segments.
		assertEquals(polyline.size() - 1, segments.size());
		assertEquals("START", segments.get(0)[0]);
		assertTrue(Integer.parseInt(segments.get(0)[5]) > 0);
	}

	/** A board past midnight counts its times on from the date asked (2412, not 0012). */
	@Test
	public void boardPastMidnightCountsOnFromTheDate() throws TalnolorError {
		// Only a start is given; the board needs no goal or time here, since the time goes to
		// downloadDepartures.
		SearchRequest sr = new SearchRequest(match("Orsund Hauptbahnhof").get(0), (String) null, null);
		Vector<Connection> board = new StationBoardHandler(ctx).downloadDepartures(sr, TimeOfDay.of(20261212, 2330), listener);
		assertEquals(2330, board.get(0).getDepartureTime(0));
		// the S 2 of 00:12 runs on the journey of 12.12.
		assertEquals(2412, board.get(4).getDepartureTime(0));
	}
}
