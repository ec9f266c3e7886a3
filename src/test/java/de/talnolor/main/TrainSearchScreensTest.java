package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import de.talnolor.framework.JourneyStop;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Train search by number (T2) against a suggestions server on localhost:8090 (haf_config URL_TRAINSEARCH_*). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TrainSearchScreensTest {
	/**
	 * Suggestions server socket; it stays null in the parser-only test, which starts no server.
	 */
	private java.net.ServerSocket server;
	private de.talnolor.stub.HciServer hci;

	@After
	public void stop() throws java.io.IOException {
		// Both null checks let a test that started neither server end without an exception.
		if (server != null)
			server.close();
		if (hci != null)
			hci.stop();
	}

	/** A suggestion of the RE 3 from Orsund Hauptbahnhof to Brunnweiler, its journey on the stand-in HCI server. */
	private static String suggestion(String time, String jid) {
		// One JSON suggestion dated today; jid becomes its trainLink, the id by which the
		// journey's stops are later loaded from the HCI server.
		return "{\"depTime\":\"" + time + "\",\"dep\":\"Orsund Hauptbahnhof\",\"arr\":\"Brunnweiler\",\"value\":\"RE 3\","
				+ "\"depDate\":\"" + StartApp.todayText() + "\",\"vt\":\"daily\",\"trainLink\":\"" + jid + "\"}";
	}

	@Test
	public void searchByNumberListsTheSuggestedTrainsAndOpensOne() throws Exception {
		// The same train twice, departing 08:46 and 09:46, with journey ids ending in 512 and 572.
		server = NewsScreensTest.serve(Map.of("/trainsearch", "{\"suggestions\":[" + suggestion("08:46", StartApp.today() + "/0/H/512") + ","
				+ suggestion("09:46", StartApp.today() + "/0/H/572") + "]}"));
		hci = StartApp.startServer();
		TalnolorApp app = StartApp.launch();
		StartApp.openSection(app, "trainsearch");
		TrainSearchPanel panel = BoardScreensTest.waitFor(app, TrainSearchPanel.class, null);
		// the train number field is the form's first text input
		editTexts(app.getWindow().getDecorView()).get(0).setText("RE 3");
		// a picked date and a picked time both go out: tomorrow at 10:15
		TimeOfDay tomorrow = TimeOfDay.of(StartApp.today());
		// A copy of today moved one day on, so the date sent must differ from the default "Today".
		tomorrow.add(java.util.Calendar.DATE, 1);
		BoardScreensTest.tap(app.getWindow().getDecorView(), "Today");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Idling the main looper after the tap lets the date dialog be shown before it is fetched
		// as the latest dialog.
		android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DATE));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		List<String> form = StartApp.texts(app.getWindow().getDecorView());
		// The text after the "(button) Time" label is the time button's current text, so tapping
		// it opens the time picker.
		BoardScreensTest.tap(app.getWindow().getDecorView(), form.get(form.indexOf("(button) Time") + 1));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 15);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// No break here: every row labelled "Search" is clicked.
		for (JourneyStop row : panel.getItems())
			if ("Search".equals(row.getText()))
				row.onClick(null);
		TrainSearchPage page = BoardScreensTest.waitFor(app, TrainSearchPage.class, null);
		List<String> texts = StartApp.texts(app.getWindow().getDecorView());
		assertTrue(NewsScreensTest.requests.get(0), NewsScreensTest.requests.get(0).contains("trainno=RE 3"));
		// The trailing "&" pins the end of each value, so a longer date or time would not pass.
		assertTrue(NewsScreensTest.requests.get(0), NewsScreensTest.requests.get(0).contains("date=" + tomorrow.format(null) + "&"));
		assertTrue(NewsScreensTest.requests.get(0), NewsScreensTest.requests.get(0).contains("time=10:15&"));
		int train = texts.indexOf("RE 3");
		// Each train takes two texts, its name and its route line, so the second route line sits
		// at train + 3.
		assertEquals("08:46 Orsund Hauptbahnhof -> Brunnweiler", texts.get(train + 1));
		assertEquals("09:46 Orsund Hauptbahnhof -> Brunnweiler", texts.get(train + 3));
		// a tap on the first train opens its stops, loaded by its id
		for (JourneyStop row : page.getItems())
			if ("RE 3".equals(row.getText())) {
				row.onClick(null);
				break;
			}
		BoardScreensTest.waitFor(app, TrainInfoPage.class, null);
		texts = StartApp.texts(app.getWindow().getDecorView());
		int stop = texts.indexOf("Feldhagen");
		// The first train's stops, with the 08:46 departure from its suggestion.
		assertEquals(java.util.Arrays.asList("Feldhagen", "08:32", "Pl. 2", "Orsund Hauptbahnhof", "08:46"), texts.subList(stop, stop + 5));
	}

	static List<EditText> editTexts(View view) {
		return StartApp.views(view, EditText.class);
	}

	/** The suggestions answer: the operator filter, "no results" and "too complex". */
	@Test
	public void suggestionsAreFilteredByOperator() throws Exception {
		SearchRequest query = new SearchRequest(new Location(), "RE 3", null);
		query.setAdminFilter("ORB");
		String entry = "{\"depTime\":\"08:46\",\"dep\":\"A\",\"arr\":\"B\",\"value\":\"RE 3\",\"depDate\":\"12.12.2026\",\"vt\":\"\",\"trainLink\":\"x\"";
		Vector<Connection> trains = new SuggestionParser().parseSuggestions(null, "/**/{\"suggestions\":[" + entry + ",\"administration\":\"ORB\"},"
				+ entry + ",\"administration\":\"XYZ\"}," + entry + "}]}", query);
		// Only the XYZ entry is dropped, so an entry without an administration passes the filter.
		assertEquals(2, trains.size());
		// "08:46" comes back as 846, hours times 100 plus minutes.
		assertEquals(846, trains.get(0).getDepartureTime(0));
		assertTrue(new SuggestionParser().parseSuggestions(null, "{\"error\":\"NoResultsFound\"}", query).isEmpty());
		try {
			// "ResultTooComplex" must raise TooComplexException; reaching fail() means it did not.
			new SuggestionParser().parseSuggestions(null, "{\"error\":\"ResultTooComplex\"}", query);
			fail();
		} catch (TooComplexException e) {
		}
	}
}
