package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talnolor.framework.JourneyStop;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Match me (M1) against a match server on localhost:8090 (haf_config URL_MATCHME_*). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MatchMeScreensTest {
	/**
	 * Set in start; every test serves on port 8090, so stop must close it or the next serve waits
	 * for the port.
	 */
	private java.net.ServerSocket server;

	@After
	public void stop() throws java.io.IOException {
		server.close();
	}

	private TalnolorApp app;

	@Before
	public void start() throws Exception {
		// Only the first journey has a jid, built on today's date; the test that opens a matched
		// train taps that one.
		server = NewsScreensTest.serve(Map.of("/matchme", "<?xml version=\"1.0\"?><ResC><MatchRes>"
				+ "<Journey name=\"RE 3\" dir=\"Brunnweiler\" jid=\"" + StartApp.today() + "/0/H/512\"/><Journey name=\"RE 3\" dir=\"Feldhagen\"/></MatchRes></ResC>"));
	}

	/** Opens match me, enters the train name and starts the search. */
	private void search() throws Exception {
		search(true);
	}

	/** As search(), unticking "Send position" first when not sendPosition: that opens the train name field. */
	private void search(boolean sendPosition) throws Exception {
		app = StartApp.launch();
		MatchMePage match = new MatchMePage(app, app.getCurrentPage());
		app.showScreen(match, app.getCurrentPage(), 7);
		BoardScreensTest.waitFor(app, MatchMePage.class, null);
		// Item 1 is the train name group; item 2 holds the field that stays hidden while "Send
		// position" is ticked.
		assertEquals("Train", match.getItems()[1].getText()); // the train name group, titled by its field
		if (!sendPosition) {
			assertFalse(match.getItems()[2].isVisible());
			BoardScreensTest.tap(app.getWindow().getDecorView(), "Send position");
			assertTrue(match.getItems()[2].isVisible());
		}
		// The first edit text in the window is the train name field.
		TrainSearchScreensTest.editTexts(app.getWindow().getDecorView()).get(0).setText("RE 3");
		// Starts the search through the row's click, as a tap would.
		for (JourneyStop row : match.getItems())
			if ("Search current trip".equals(row.getText()))
				row.onClick(null);
	}

	@Test
	public void matchMeSendsNameAndPositionAndListsTheMatchedTrains() throws Exception {
		// Gives the device a position first; the request must then carry it as a TracePoint.
		LocationScreensTest.placeDevice();
		search();
		BoardScreensTest.waitFor(app, MatchResultPage.class, null);
		List<String> texts = StartApp.texts(app.getWindow().getDecorView());
		// Each journey gives two texts, its name then its direction, in the answer's order.
		assertEquals(java.util.Arrays.asList("RE 3", "Brunnweiler", "RE 3", "Feldhagen"), texts.subList(0, 4));
		assertTrue(NewsScreensTest.requests.toString(), NewsScreensTest.requests.stream().anyMatch(
				r -> r.contains("<MatchReq searchString=\"RE 3\"><TracePoint x='9105000' y='50104000'")));
	}

	/** Without the position the name alone is sent; a tap on a matched train opens its stops. */
	@Test
	public void matchMeByNameOpensTheMatchedTrain() throws Exception {
		// The HCI stub answers the opened train's stops; it is stopped in finally so a failure
		// leaves no server running.
		de.talnolor.stub.HciServer hci = StartApp.startServer();
		try {
			search(false);
			MatchResultPage result = BoardScreensTest.waitFor(app, MatchResultPage.class, null);
			assertTrue(NewsScreensTest.requests.toString(), NewsScreensTest.requests.stream().anyMatch(r -> r.contains("<MatchReq searchString=\"RE 3\"></MatchReq>")));
			result.getItems()[0].onClick(null);
			BoardScreensTest.waitFor(app, TrainInfoPage.class, null);
			List<String> texts = StartApp.texts(app.getWindow().getDecorView());
			// The text right after "Feldhagen" is its time, from the HCI stub's answer.
			assertEquals(java.util.Arrays.asList("Feldhagen", "08:32"), texts.subList(texts.indexOf("Feldhagen"), texts.indexOf("Feldhagen") + 2));
		} finally {
			hci.stop();
		}
	}

	/** With "send position" on and no position, no request is made. */
	@Test
	public void withoutPositionMatchMeAsksToTryLater() throws Exception {
		// No placeDevice here, so the search with "Send position" ticked has no position.
		search();
		BoardScreensTest.waitForText(app, "No position known. Please try again later.");
		assertTrue(NewsScreensTest.requests.stream().noneMatch(r -> r.contains("MatchReq")));
	}
}
