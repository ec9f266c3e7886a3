/*
 * Tests the widget update path under Robolectric. Each test creates a widget through the shadow
 * AppWidgetManager and stores a serialized SearchRequest and a binary answer under the widget id
 * in "widgetdata" and "widgetentries". It then stamps "lastonline" and runs WidgetService for that
 * id. The rendered views, the intent a tap starts and the alarm for the next refresh are then read
 * back. A widget with no request must stay empty with no alarm, and a "widget.online" broadcast to
 * the provider clears "lastonline" and starts the service for that widget.
 */
package de.talnolor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.talnolor.android.tim.R;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;
import de.talnolor.main.Location;
import de.talnolor.main.SearchRequest;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TimeOfDay;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Creates the widgets and returns the RemoteViews rendered for an id.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final TalnolorContext ctx = new TestContext();
	private final Location hbf = new Location("Orsund Hauptbahnhof", 9100001, 9100000, 50100000);
	/**
	 * Set to the date one day ahead, so the 10:10 departure is always in the future whatever time
	 * the test runs; the alarm check depends on this.
	 */
	private final int tomorrow;

	public WidgetServiceTest() {
		TimeOfDay t = new TimeOfDay();
		t.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow = t.getDate();
	}

	/** An answer as the server sends it (ByteReader layout); each connection is {date, sections...}, a section {type, train, from, dep, platform, to, arr, platform}. */
	private static byte[] answer(Object[]... connections) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The fixed header before the connection list is filled with zeros, empty texts, false
		// flags and "---" texts; the widget only shows data from the connections.
		out.writeInt(0);
		out.writeInt(0);
		out.writeUTF("");
		out.writeInt(0);
		out.writeUTF("");
		out.writeInt(0);
		out.writeBoolean(false);
		for (int i = 0; i < 3; i++)
			out.writeUTF("---");
		out.writeBoolean(false);
		for (int i = 0; i < 3; i++)
			out.writeUTF("---");
		out.writeInt(0);
		// The connection count comes first, then each connection in turn.
		out.writeInt(connections.length);
		for (Object[] c : connections) {
			out.writeInt((Integer) c[0]);
			// The section count is the array length minus the date slot; {tomorrow, sec, sec}
			// writes 2.
			out.writeInt(c.length - 1);
			for (int s = 1; s < c.length; s++) {
				Object[] sec = (Object[]) c[s];
				out.writeInt((Integer) sec[0]);
				out.writeUTF((String) sec[1]);
				out.writeUTF((String) sec[2]);
				// Times are ints in HHMM form: 1010 is shown as "Dep 10:10".
				out.writeInt((Integer) sec[3]);
				out.writeUTF((String) sec[4]);
				out.writeUTF((String) sec[5]);
				out.writeInt((Integer) sec[6]);
				out.writeUTF((String) sec[7]);
			}
		}
		return bytes.toByteArray();
	}

	/** A widget with its stored request and answer, downloaded just now (inside the five-minute cache window). */
	private int widget(SearchRequest request, byte[] answer) {
		// The returned id is the key used in both stores and in the service intent.
		int id = widgets.createWidget(TalnolorWidgetProvider.class, R.layout.haf_widget);
		// A null request or answer leaves that store without an entry;
		// widgetWithoutRequestIsSkipped passes both as null.
		if (request != null)
			PrefStore.open(ctx, "widgetdata").put(String.valueOf(id), request.serialize());
		if (answer != null)
			PrefStore.open(ctx, "widgetentries").put(String.valueOf(id), answer);
		// A fresh "lastonline" is what keeps the stored answer in use. topBarTapForcesDownload
		// shows that removing this key is how a download is forced.
		app.getSharedPreferences("prefer", 0).edit().putLong("lastonline", System.currentTimeMillis()).commit();
		return id;
	}

	private void update(int id) {
		// The extra is an int array even for one widget; the provider turns its single-int extra
		// into the same array form.
		Intent intent = new Intent(app, WidgetService.class).putExtra("widget.appwidgetid", new int[] { id });
		// handleIntent runs the service's work on the test thread, so the views are complete when
		// update returns.
		Robolectric.buildIntentService(WidgetService.class, intent).create().handleIntent();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A board widget shows the stored board's departures as rows (line, direction, time), fills up
	 * to four rows with blank ones, opens the board in the app on a tap and wakes up one minute
	 * after the next departure.
	 */
	@Test
	public void boardWidgetShowsStoredDepartures() throws Exception {
		// With no destination and type 1 the request is a departure board; the type survives into
		// the tap intent.
		SearchRequest board = new SearchRequest(hbf, (Location) null, null);
		board.setType(1);
		int id = widget(board, answer(
				new Object[] { tomorrow, new Object[] { 2, "S 2", "Orsund Hauptbahnhof", 1010, "7", "Kallmark", 1029, "3" } },
				new Object[] { tomorrow, new Object[] { 2, "RE 3", "Orsund Hauptbahnhof", 1046, "5", "Brunnweiler", 1070, "2" } }));

		update(id);

		View view = widgets.getViewFor(id);
		assertEquals("Orsund Hauptbahnhof", text(view, R.id.widget_top_location));
		assertEquals(View.GONE, view.findViewById(R.id.widget_top_progress).getVisibility());
		ViewGroup rows = view.findViewById(R.id.widget_member_layout);
		// Two departures plus two blank filler rows make four.
		assertEquals(4, rows.getChildCount());
		assertEquals("S 2", text(rows.getChildAt(0), R.id.widget_name));
		assertEquals("To Kallmark", text(rows.getChildAt(0), R.id.widget_direction));
		assertEquals("Dep 10:10", text(rows.getChildAt(0), R.id.widget_update));
		// The answer carries no delay, so the delay field stays empty.
		assertEquals("", text(rows.getChildAt(0), R.id.widget_delay));
		assertEquals("RE 3", text(rows.getChildAt(1), R.id.widget_name));
		assertEquals("Dep 10:46", text(rows.getChildAt(1), R.id.widget_update));
		assertEquals("", text(rows.getChildAt(3), R.id.widget_name));

		// The tap goes to the row container, which holds the pending intent that opens the app.
		rows.performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TalnolorApp.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("de.talnolor.android.source", 0));
		assertEquals(1, new SearchRequest(open.getStringExtra("de.talnolor.android.requestdata")).getType());

		// The alarm is expected one minute after the first departure: 10:10 plus one minute gives
		// 10:11, on tomorrow's date.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Calendar wake = Calendar.getInstance();
		wake.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(10, wake.get(Calendar.HOUR_OF_DAY));
		assertEquals(11, wake.get(Calendar.MINUTE));
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
	}

	/** A connection widget shows a row per stored connection: start and end time, platform and a part per journey. */
	@Test
	public void connectionWidgetShowsStoredConnections() throws Exception {
		SearchRequest trip = new SearchRequest(hbf, new Location("Brunnweiler", 9100009, 9241000, 50160000), null);
		// Each connection has a footpath section (type 1, empty train name, "---" platforms) and
		// then a train section. Each one starts 20 minutes after the one before: 10:00, 10:20,
		// 10:40.
		Object[][] connections = new Object[3][];
		for (int i = 0; i < 3; i++)
			connections[i] = new Object[] { tomorrow,
					new Object[] { 1, "", "Orsund Hauptbahnhof", 1000 + 20 * i, "---", "Orsund Hauptbahnhof", 1003 + 20 * i, "---" },
					new Object[] { 2, "RE 3", "Orsund Hauptbahnhof", 1006 + 20 * i, "5", "Brunnweiler", 1030 + 20 * i, "2" } };
		int id = widget(trip, answer(connections));

		update(id);

		View view = widgets.getViewFor(id);
		// A connection widget shows start and destination on two lines.
		assertEquals("Orsund Hauptbahnhof\nBrunnweiler", text(view, R.id.widget_top_location));
		ViewGroup rows = view.findViewById(R.id.widget_member_layout);
		// One row per connection, with no blank filler rows as on the board.
		assertEquals(3, rows.getChildCount());
		View first = rows.getChildAt(0);
		// The start time comes from the footpath's 1000, the end from the train's arrival 1030.
		// The platform is the train's "5", not the footpath's "---".
		assertEquals("10:00", text(first, R.id.widget_start_time));
		assertEquals("10:30", text(first, R.id.widget_end_time));
		assertEquals("Platform 5", text(first, R.id.widget_gleis));
		ViewGroup parts = first.findViewById(R.id.widget_conn_list);
		// Each section becomes a part, the footpath included, so the train is at index 1.
		assertEquals(2, parts.getChildCount());
		assertEquals("RE 3", text(parts.getChildAt(1), R.id.widget_train_name));
		// The third connection starts at 1000 + 20 * 2 = 1040.
		assertEquals("10:40", text(rows.getChildAt(2), R.id.widget_start_time));
	}

	/** A widget without a stored request is left as it is, and no update is scheduled. */
	@Test
	public void widgetWithoutRequestIsSkipped() {
		int id = widget(null, null);

		update(id);

		// The layout's rows stay untouched because the service had no request to build from.
		assertEquals(0, ((ViewGroup) widgets.getViewFor(id).findViewById(R.id.widget_member_layout)).getChildCount());
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	/** A tap on the top bar ("widget.online") ends the cache window and rebuilds that widget. */
	@Test
	public void topBarTapForcesDownload() {
		app.getSharedPreferences("prefer", 0).edit().putLong("lastonline", System.currentTimeMillis()).commit();

		// The provider gets a single int 7 and must pass it to the service as the array {7}.
		new TalnolorWidgetProvider().onReceive(app, new Intent("widget.online").putExtra("widget.appwidgetid", 7));

		assertFalse(app.getSharedPreferences("prefer", 0).contains("lastonline"));
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(WidgetService.class.getName(), service.getComponent().getClassName());
		assertArrayEquals(new int[] { 7 }, service.getIntArrayExtra("widget.appwidgetid"));
	}
}
