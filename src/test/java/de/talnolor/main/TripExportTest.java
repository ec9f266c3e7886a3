package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;

import de.talnolor.android.CalendarExporter;
import de.talnolor.framework.MessageStrings;
import de.talnolor.stub.HciServer;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Export of a connection (TripExportHandler, android/CalendarExporter): the calendar entry and the
 * texts of mail and SMS, for a connection that the stand-in server found.
 */
@RunWith(RobolectricTestRunner.class)
public class TripExportTest {
	private final TimeZone zone = TimeZone.getDefault();
	private TalnolorApp app;
	private HciServer server;
	private int result = -1;

	@Before
	public void start() throws Exception {
		// a zone an hour off UTC, so that wrong offsets show
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		server = StartApp.startServer();
	}

	@After
	public void stop() throws Exception {
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void calendarEntryCoversTheJourney() throws TalnolorError {
		Connection con = JourneyTestSupport.firstPage(app, JourneyTestSupport.request(app, "Orsund Hafen", "Brunnweiler", 20261212, 800))
				.getConnection(0);
		new CalendarExporter(app).addToCalendar(con, new CalendarExportListener() {
			public void onCalendarResult(int r) {
				result = r;
			}
		});
		assertEquals(1, result);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
		assertEquals(TimeOfDay.of(20261212, 830).getValue(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(TimeOfDay.of(20261212, 910).getValue(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("Orsund Hafen", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		String title = intent.getStringExtra(CalendarContract.Events.TITLE);
		assertTrue(title, title.contains("Orsund Hafen") && title.contains("Brunnweiler"));
		// both sections with times; the tram has no platform, which is left out
		String text = intent.getStringExtra(CalendarContract.Events.DESCRIPTION);
		assertTrue(text, text.startsWith("1)\tTram 7\n") && text.contains("\n2)\tRE 3\n") && !text.contains("---"));
		assertTrue(text, text.contains("08:46 Orsund Hauptbahnhof, " + MessageStrings.get("PLATF") + " 5\n"));
		// the SMS names the change station
		assertTrue(new TripExportHandler(app, con).buildShortText().contains(MessageStrings.get("EXPORT_SHORT_VIA_1") + " Orsund Hauptbahnhof"));
	}
}
