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
	private final RequestContext rc = new RequestContext(ctx);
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
	public void startServer() throws IOException {
		config = TalnolorConfig.create(ctx);
		String host = config.getValue("URL_HCI_SERVER");
		server = new HciServer(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
		server.start();
	}

	@After
	public void stopServer() throws IOException {
		server.stop();
	}

	/** GET of the request JSON appended to the HCI URL of serverKey, as the app sends it. */
	private byte[] fetch(String serverKey, String request) throws TalnolorError {
		return rc.fetch(UrlBuilder.localizeUrl(ctx, new UrlBuilder(config.getValue(serverKey), config.getValue("URL_HCI_DOCUMENT"))
				.buildUrl()) + "?" + request);
	}

	private Vector<Location> match(String name) throws TalnolorError {
		HciLocationRequest req = new HciLocationRequest(ctx);
		return req.parseLocations(fetch("URL_HCI_SERVER", req.buildLocMatchRequest(new Location(name))), false);
	}

	private HCIServiceResult_TripSearch tripSearch(TripSearchRequestBuilder builder, String request) throws TalnolorError {
		HCIResult res = builder.parseResult(fetch("URL_HCI_SERVER", request));
		assertEquals(30, res.getDirectRequestErrorCode());
		return (HCIServiceResult_TripSearch) res.getSvcResL().get(0).getRes();
	}

	@Test
	public void locMatchFindsPlacesByName() throws TalnolorError {
		Vector<Location> found = match("kallmark");
		assertEquals(3, found.size());
		assertEquals("Kallmark", found.get(0).getName());
		assertTrue(found.get(0).isSelected());
		assertEquals(9185000, found.get(0).getCoordX());
		assertTrue(found.get(0).getRequestParams().contains("@L=9100005@"));
		assertEquals("Kallmark Freibad", found.get(1).getName());
		assertEquals(3, found.get(1).getLocType());
		assertEquals("Kallmark Schule", found.get(2).getName());
	}

	@Test
	public void locMatchOfAnUnknownNameIsALocationError() throws TalnolorError {
		HciLocationRequest req = new HciLocationRequest(ctx);
		byte[] answer = fetch("URL_HCI_SERVER", req.buildLocMatchRequest(new Location("Nirgendwo")));
		assertEquals(9240, req.parseResult(answer).getDirectRequestTalnolorError());
		assertTrue(req.parseLocations(answer, false).isEmpty());
	}

	@Test
	public void locGeoPosGivesPlacesNearestFirst() throws TalnolorError {
		HciLocationRequest req = new HciLocationRequest(ctx);
		Vector<Location> ring = req.parseLocations(fetch("URL_LOCATION_SERVER", req.buildGeoRingRequest(new Location("", 9105000, 50104000))),
				false);
		assertEquals("Orsund Marktplatz", ring.get(0).getName());
		assertEquals(95, ring.get(0).getType());
		Vector<Location> rect = req.parseLocations(fetch("URL_LOCATION_SERVER", req.buildGeoRectRequest(9180000, 9200000, 50130000, 50140000)),
				false);
		assertEquals(3, rect.size());
		assertEquals("Kallmark Schule", rect.get(0).getName());
		assertEquals("Kallmark", rect.get(1).getName());
	}

	@Test
	public void tripSearchChangesLinesAndPagesOn() throws TalnolorError {
		SearchRequest sr = new SearchRequest(match("Orsund Hafen").get(0), match("Brunnweiler").get(0), TimeOfDay.of(20261212, 800));
		TripSearchRequestBuilder builder = new TripSearchRequestBuilder(ctx);
		HCIServiceResult_TripSearch result = tripSearch(builder, builder.buildTripSearch(sr, null));
		assertEquals(4, result.getOutConL().size());
		HciConnection first = new HciConnection(result, 0);
		assertEquals(20261212, first.getDate());
		assertEquals(2, first.getSectionCount());
		assertEquals("Tram 7", first.getTrainName(0));
		assertEquals(830, first.getDepartureTime(0));
		assertEquals("Orsund Hauptbahnhof", first.getArrivalName(0));
		assertEquals("RE 3", first.getTrainName(1));
		assertEquals("5", first.getDeparturePlatform(1));
		assertEquals(846, first.getDepartureTime(1));
		assertEquals(910, first.getArrivalTime(1));
		assertEquals(1130, new HciConnection(result, 3).getDepartureTime(0));
		HCIServiceResult_TripSearch later = tripSearch(builder, builder.buildTripSearchWithContext(sr, null, result.getOutCtxScrF()));
		assertEquals(1230, new HciConnection(later, 0).getDepartureTime(0));
	}

	@Test
	public void tripSearchWithoutATripIsAnError() throws TalnolorError {
		SearchRequest sr = new SearchRequest(match("Feldhagen").get(0), match("Lindaheim").get(0), TimeOfDay.of(20261212, 800));
		sr.setDirectOnly(true);
		TripSearchRequestBuilder builder = new TripSearchRequestBuilder(ctx);
		HCIResult res = builder.parseResult(fetch("URL_HCI_SERVER", builder.buildTripSearch(sr, null)));
		assertEquals(101, res.getDirectRequestErrorCode());
		assertEquals(890, res.getDirectRequestTalnolorError());
	}

	@Test
	public void walkToTheStationComesAsGisRoute() throws TalnolorError {
		SearchRequest sr = new SearchRequest(match("Tessow Burgruine").get(0), match("Orsund Hauptbahnhof").get(0),
				TimeOfDay.of(20261212, 1000));
		TripSearchRequestBuilder builder = new TripSearchRequestBuilder(ctx);
		HciConnection con = new HciConnection(tripSearch(builder, builder.buildTripSearch(sr, null)), 0);
		assertEquals(1, con.getSectionType(0));
		assertEquals("S 2", con.getTrainName(1));
		GisRouteRequestBuilder gis = new GisRouteRequestBuilder(ctx);
		Vector<String[]> segments = new Vector<String[]>();
		Vector<int[]> polyline = new Vector<int[]>();
		gis.parseRouteResponse(fetch("URL_HCI_SERVER", gis.buildRouteRequest(con.getSectionContext(0))), segments, polyline);
		assertArrayEquals(new int[] { 9058000, 50083000 }, polyline.firstElement());
		assertArrayEquals(con.getArrivalCoordinates(0), polyline.lastElement());
		assertEquals(polyline.size() - 1, segments.size());
		assertEquals("START", segments.get(0)[0]);
		assertTrue(Integer.parseInt(segments.get(0)[5]) > 0);
	}

	@Test
	public void stationBoardAndJourneyDetails() throws TalnolorError {
		SearchRequest sr = new SearchRequest(match("Orsund Hauptbahnhof").get(0), (String) null, null);
		Vector<Connection> board = new StationBoardHandler(ctx).downloadDepartures(sr, TimeOfDay.of(20261212, 2330), listener);
		assertEquals(20, board.size());
		Connection s2 = board.get(0);
		assertEquals("S 2", s2.getTrainName(0));
		assertEquals("Kallmark Schule", s2.getArrivalName(0));
		assertEquals("7", s2.getDeparturePlatform(0));
		assertEquals(2330, s2.getDepartureTime(0));
		// past midnight the times go on counting from the journey's date
		assertEquals(2412, board.get(4).getDepartureTime(0));
		JourneyDetailsHandler details = new JourneyDetailsHandler(ctx);
		assertTrue(details.fetchJourneyDetails(listener, s2, 0));
		assertTrue(details.applyJourneyDetails(s2, 0));
		// the run's seven stops, from Tessow
		assertEquals(7, s2.getStops(0).size());
	}
}
