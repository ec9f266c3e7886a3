package de.talnolor.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import de.talnolor.android.livemap.MapScreen;

import de.talnolor.framework.DateTimeField;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.StartScreen;
import de.talnolor.stub.HciServer;
import de.talnolor.stub.ServiceServer;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The journey-planning jobs (P1-P11) as a user does them in the started app, against the
 * stand-in timetable server: the "connection" section's form, the overview, the details.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyJobsTest {
	private TalnolorApp app;
	private HciServer server;

	@Before
	public void start() throws Exception {
		server = StartApp.startServer();
		app = StartApp.launch();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/** The page the app shows once its background work is done. */
	private <T> T page(final Class<T> type) throws InterruptedException {
		waitUntil(() -> type.isInstance(app.getCurrentPage()));
		return type.cast(app.getCurrentPage());
	}

	/** Waits for done, then lets the page settle. */
	private void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 25 ms, about 10 s. The assert after the loop fails with the page
		// then shown.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("shown: " + app.getCurrentPage(), done.getAsBoolean());
		// Settles even after success, so the rows a page lays out on resume exist before the next
		// tap.
		settle();
	}

	/** Lets the page lay out its rows anew (on resume, after a request) before the next tap. */
	private static void settle() throws InterruptedException {
		// Always 20 rounds, about half a second, whatever the page's state.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** The nth row of the page with this tag, style or text. */
	private static JourneyStop row(StartScreen page, String tagOrStyle, int nth) {
		for (int i = 0; i < page.getItemCount(); i++) {
			JourneyStop r = page.getItem(i);
			// nth-- counts only matching rows, so nth 0 is the first match. Tag, style and text
			// are tried alike, so a row whose text equals the searched tag also matches.
			if ((tagOrStyle.equals(r.getTag()) || tagOrStyle.equals(r.getStyle()) || tagOrStyle.equals(r.getText())) && nth-- == 0)
				return r;
		}
		throw new AssertionError("no row " + tagOrStyle);
	}

	private static void tap(JourneyStop row) {
		// The row's own field view is passed as the clicked view, as a real tap on it would pass.
		row.onClick(row.getFieldView());
	}

	/** Picks the entry of the current page's menu that has the text of key. */
	static void menu(TalnolorApp app, String key) {
		RoboMenu m = new RoboMenu(app);
		app.getCurrentPage().prepareMenu(app, m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			// Matches the localised text of key, so the test follows the app's strings. Only the
			// first entry with that title is picked.
			if (MessageStrings.get(key).equals(item.getTitle())) {
				app.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu entry " + key);
	}

	private void back() {
		// Only a key-down event is sent; there is no key-up.
		app.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
	}

	private static Vector<Connection> connections(ConnectionOverview co) {
		Vector<Connection> v = new Vector<Connection>();
		for (int i = 0; i < co.getItemCount(); i++)
			if (co.getItem(i).getData() instanceof Connection)
				v.add((Connection) co.getItem(i).getData());
		return v;
	}

	/** Start and destination as the station input reports them (ids 1 and 2), the time from the picker, then "search". */
	private static void enter(ConnectionRequestScreen form, String from, String to, int time) {
		form.onLocationResult(new Location(from), 1);
		form.onLocationResult(new Location(to), 2);
		((DateTimeField) row(form, "TA_DATE_TIME", 0)).onTimeSelected(TimeOfDay.of(StartApp.today(), time), true);
		tap(row(form, "TA_SHOW", 0));
	}

	private ConnectionOverview search(String from, String to, int time) throws InterruptedException {
		ConnectionRequestScreen form = page(ConnectionRequestScreen.class);
		enter(form, from, to, time);
		return page(ConnectionOverview.class);
	}

	private static int[] departures(ConnectionOverview co) {
		Vector<Connection> v = connections(co);
		int[] t = new int[v.size()];
		for (int i = 0; i < t.length; i++)
			t[i] = v.get(i).getDepartureTime(0);
		return t;
	}

	/** P1: from A to B at a date and time; the overview lists the connections from then on. */
	@Test
	public void searchFromAToB() throws Exception {
		ConnectionOverview co = search("Orsund Hafen", "Brunnweiler", 800);
		// Hourly from 08:30, the first connection after the requested 08:00.
		assertArrayEquals(new int[] { 830, 930, 1030, 1130 }, departures(co));
		assertEquals("08:30", row(co, "con", 0).getText());
		// Section 1 is the second of the trip's two sections, so its arrival is the destination.
		assertEquals("Brunnweiler", connections(co).get(0).getArrivalName(1));
	}

	/** P1: names typed straight into the start and destination fields make the form searchable; the time picker's buttons set arrival, then departure again. */
	@Test
	public void typedNamesAreSearched() throws Exception {
		ConnectionRequestScreen form = page(ConnectionRequestScreen.class);
		java.util.List<android.widget.EditText> fields = TrainSearchScreensTest.editTexts(app.getWindow().getDecorView());
		fields.get(0).setText("Orsund Hafen");
		fields.get(1).setText("Brunnweiler");
		// The neutral button asks for arrival at 10:00.
		pickTime(form, 10, DialogInterface.BUTTON_NEUTRAL);
		tap(row(form, "TA_SHOW", 0));
		Vector<Connection> arriving = connections(page(ConnectionOverview.class));
		Connection last = arriving.lastElement();
		// Searched by arrival, the list ends with the 09:10 arrival, the last one before 10:00.
		assertEquals(910, last.getArrivalTime(last.getSectionCount() - 1));
		// Back returns to the same form, which keeps the typed names.
		back();
		pickTime(form, 8, DialogInterface.BUTTON_POSITIVE);
		assertTrue(row(form, "TA_DATE_TIME", 0).getText().startsWith("Departure"));
		tap(row(form, "TA_SHOW", 0));
		// With departure at 08:00 again, the list starts at 08:30.
		assertEquals(830, departures(page(ConnectionOverview.class))[0]);
	}

	/** The form's date and time picker: today, then hour:00 with the button that names departure or arrival. */
	private void pickTime(ConnectionRequestScreen form, int hour, int button) throws InterruptedException {
		waitUntil(() -> app.getCurrentPage() == form);
		// The picker shows a date dialog first. Its positive button keeps today, and the time
		// dialog follows.
		tap(row(form, "TA_DATE_TIME", 0));
		settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
		// The minutes are always 0.
		time.updateTime(hour, 0);
		time.getButton(button).performClick();
		settle();
	}

	/** The form's fields as the user types into them: start, destination, then the vias once the options are open. */
	private List<EditText> fields() {
		return TrainSearchScreensTest.editTexts(app.getWindow().getDecorView());
	}

	/** The options of a form (journey or board): "Means of transport" ticks off product off, then "accept". */
	static void switchOff(TalnolorApp app, StartScreen form, String product) throws InterruptedException {
		tap(row(form, "Options", 0));
		tap(row(form, "Means of transport", 0));
		// the editor is shown by a page thread: on a slow machine it takes longer than one settle
		for (int i = 0; i < 40 && !(app.getCurrentPage() instanceof AnabEditor); i++)
			settle();
		// One more settle once the editor shows, so its check boxes are laid out.
		settle();
		for (CheckBox box : StartApp.views(app.getWindow().getDecorView(), CheckBox.class))
			if (product.equals(box.getText().toString()))
				box.performClick();
		// ACCEPT applies the choice and returns to the form.
		menu(app, "ACCEPT");
		settle();
	}

	/** P1: a via typed into the options is searched for, the search passes through it, and the form keeps it as found. */
	@Test
	public void typedViaIsSearchedAndSent() throws Exception {
		ConnectionRequestScreen form = page(ConnectionRequestScreen.class);
		((DateTimeField) row(form, "TA_DATE_TIME", 0)).onTimeSelected(TimeOfDay.of(StartApp.today(), 800), true);
		tap(row(form, "Options", 0));
		settle();
		fields().get(0).setText("Orsund Hafen");
		fields().get(1).setText("Brunnweiler");
		fields().get(2).setText("Orsund Nordpark");
		// a second via typed and deleted again by its delete button is not sent
		fields().get(3).setText("Kallmark");
		ViewGroup viaRow = (ViewGroup) fields().get(3).getParent();
		// The last child of the via row is its delete button.
		viaRow.getChildAt(viaRow.getChildCount() - 1).performClick();
		assertEquals("", fields().get(3).getText().toString());
		tap(row(form, "TA_SHOW", 0));
		for (Connection c : connections(page(ConnectionOverview.class)))
			assertEquals("Orsund Nordpark", c.getArrivalName(0));
		Location via = form.createRequest().getVia(0);
		assertEquals("Orsund Nordpark", via.getName());
		// The via has request params, so the search resolved it rather than keeping the typed
		// text.
		assertTrue(via.getRequestParams() != null);
	}

	/** P1: a product switched off in the options leaves its trains out of the connections. */
	@Test
	public void productChoiceFiltersTheConnections() throws Exception {
		ConnectionRequestScreen form = page(ConnectionRequestScreen.class);
		switchOff(app, form, "Trams");
		Vector<Connection> found = connections(search("Orsund Hauptbahnhof", "Orsund Nordpark", 800));
		// All four connections use the S 2.
		assertEquals(4, found.size());
		for (Connection c : found)
			assertEquals("S 2", c.getTrainName(0));
	}

	/** P1: the icon of the start field puts in the current position, that of the destination field swaps both. */
	@Test
	public void fieldIconsTakeTheCurrentPositionAndSwap() throws Exception {
		ConnectionRequestScreen form = page(ConnectionRequestScreen.class);
		fields().get(1).setText("Brunnweiler");
		((ViewGroup) fields().get(0).getParent()).getChildAt(1).performClick();
		((ViewGroup) fields().get(1).getParent()).getChildAt(1).performClick();
		SearchRequest sr = form.createRequest();
		assertEquals("Brunnweiler", sr.getStart().getName());
		assertEquals(98, sr.getDestination().getLocType());
	}

	/** P1: "Home" asks once for the home station, searches for a typed one, and then goes from the current position to it. */
	@Test
	public void bringMeHome() throws Exception {
		// The trip home starts at the current position, so the device needs one.
		LocationScreensTest.placeDevice();
		page(ConnectionRequestScreen.class);
		menu(app, "REQ_HOME");
		de.talnolor.framework.LocationSelectPage ask = page(de.talnolor.framework.LocationSelectPage.class);
		fields().get(0).setText("Brunnweiler");
		tap(row(ask, "TA_SHOW", 0));
		ConnectionOverview first = page(ConnectionOverview.class);
		assertEquals("Brunnweiler", connections(first).get(0).getArrivalName(1));
		// The first section starts at the current position, named by LOC_CURRENT.
		assertEquals(MessageStrings.get("LOC_CURRENT"), connections(first).get(0).getDepartureName(0));
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page(ConnectionRequestScreen.class);
		menu(app, "REQ_HOME");
		// The second "Home" asks nothing: the stored home station leads straight to a new
		// overview, not the earlier one.
		waitUntil(() -> app.getCurrentPage() instanceof ConnectionOverview && app.getCurrentPage() != first);
		assertEquals("Brunnweiler", connections((ConnectionOverview) app.getCurrentPage()).get(0).getArrivalName(1));
	}

	/** P2: a name that fits several stations lets the user pick one, and the search goes on with it. */
	@Test
	public void ambiguousNameIsPickedFromAList() throws Exception {
		enter(page(ConnectionRequestScreen.class), "Orsund Hafen", "Kallmark", 800);
		SearchResultList choice = page(SearchResultList.class);
		assertEquals(3, choice.getItemCount());
		assertEquals("Kallmark Schule", choice.getItem(2).getText());
		tap(choice.getItem(2));
		Connection first = connections(page(ConnectionOverview.class)).get(0);
		// The last section, whatever the number of changes.
		assertEquals("Kallmark Schule", first.getArrivalName(first.getSectionCount() - 1));
	}

	/** P3: "later" and "earlier" rows page on from the list's ends. */
	@Test
	public void laterAndEarlierConnections() throws Exception {
		final ConnectionOverview co = search("Orsund Hafen", "Brunnweiler", 800);
		tap(row(co, "after", 0));
		// "Later" appends four connections: 8 in all, the last at 15:30.
		waitUntil(() -> connections(co).size() == 8);
		assertEquals(1530, departures(co)[7]);
		tap(row(co, "before", 0));
		// "Earlier" puts four in front: 12 in all, starting at 21:50 the day before. The original
		// 08:30 moves to index 4.
		waitUntil(() -> connections(co).size() == 12);
		// earlier reaches back into the evening before
		assertEquals(2150, departures(co)[0]);
		// TimeOfDay() is now, so one day back gives yesterday's date.
		TimeOfDay yesterday = new TimeOfDay();
		yesterday.add(java.util.Calendar.DATE, -1);
		assertEquals(yesterday.getDate(), connections(co).get(0).getDate());
		assertEquals(830, departures(co)[4]);
	}

	/** P3: the realtime refresh loads the list again from its first connection. */
	@Test
	public void realtimeRefreshReloadsTheList() throws Exception {
		final ConnectionOverview co = search("Orsund Hafen", "Brunnweiler", 800);
		final int[] first = departures(co);
		tap(row(co, "after", 0));
		waitUntil(() -> connections(co).size() > first.length);
		menu(app, "CMD_ECHTINF");
		// The refresh drops the appended page, so the list returns to the first result's count and
		// times.
		waitUntil(() -> connections(co).size() == first.length);
		assertArrayEquals(first, departures(co));
	}

	/** P4: a connection's details show its sections with trains, stops and times, and all stops on demand. */
	@Test
	public void connectionDetails() throws Exception {
		tap(row(search("Orsund Hafen", "Brunnweiler", 800), "con", 0));
		ConnectionDetails cd = page(ConnectionDetails.class);
		assertTrue(row(cd, "info", 0).getText().startsWith("Tram 7"));
		// The tram arrives at 08:35. The RE 3's row is the third info row, and it arrives at
		// 09:10.
		assertEquals("08:35", row(cd, "arr", 0).getText());
		assertTrue(row(cd, "info", 2).getText().startsWith("RE 3"));
		assertEquals("09:10", row(cd, "arr", 1).getText());
		// "Show all stops" loads the stops the RE passes between
		menu(app, "CMD_ALLSTOPOVER_EIN");
		// Stops passed between show as rows tagged "track"; the first is at 08:59.
		waitUntil(() -> java.util.Arrays.stream(cd.getItems()).anyMatch(r -> "track".equals(r.getTag())));
		assertEquals("08:59", row(cd, "track", 0).getText());
	}

	/** P4: "Show map" of the details opens a map with the connection's route; back drops the route, then leaves the map. */
	@Test
	public void detailsShowMapOpensTheRoute() throws Exception {
		tap(row(search("Orsund Hafen", "Brunnweiler", 800), "con", 0));
		ConnectionDetails details = page(ConnectionDetails.class);
		tap(row(details, "showmap", 0));
		waitUntil(() -> app.getCurrentPage() instanceof MapScreen && ((MapScreen) app.getCurrentPage()).canDismissRoute());
		back();
		back();
		waitUntil(() -> app.getCurrentPage() == details);
	}

	/** P5: "return journey" opens the form with start and destination swapped. */
	@Test
	public void returnJourney() throws Exception {
		ConnectionRequestScreen form = page(ConnectionRequestScreen.class);
		enter(form, "Orsund Hafen", "Brunnweiler", 800);
		tap(row(page(ConnectionOverview.class), "con", 0));
		page(ConnectionDetails.class);
		menu(app, "CMD_CR_BACKCON");
		// The return journey is a new form, not the first one.
		waitUntil(() -> app.getCurrentPage() instanceof ConnectionRequestScreen && app.getCurrentPage() != form);
		SearchRequest back = ((ConnectionRequestScreen) app.getCurrentPage()).createRequest();
		assertEquals("Brunnweiler", back.getStart().getName());
		assertEquals("Orsund Hafen", back.getDestination().getName());
	}

	/** P6: a search is kept in the history of the favourites section, and can be run again from there. */
	@Test
	public void historyOfSearches() throws Exception {
		final ConnectionRequestScreen form = page(ConnectionRequestScreen.class);
		enter(form, "Orsund Hafen", "Brunnweiler", 800);
		page(ConnectionOverview.class);
		openHistory();
		waitUntil(() -> ((FavoritesListScreen) app.getCurrentPage()).getItemCount() > 0);
		JourneyStop entry = ((FavoritesListScreen) app.getCurrentPage()).getItem(0);
		// The entry shows start and destination on two lines.
		assertEquals("Orsund Hafen\nBrunnweiler", entry.getText());
		// taken from the history, the request keeps its time
		tap(entry);
		waitUntil(() -> app.getCurrentPage() instanceof ConnectionRequestScreen && app.getCurrentPage() != form);
		SearchRequest again = ((ConnectionRequestScreen) app.getCurrentPage()).createRequest();
		assertEquals("Brunnweiler", again.getDestination().getName());
		// getValue compares date and time together: today at 08:00.
		assertEquals(TimeOfDay.of(StartApp.today(), 800).getValue(), again.getTime().getValue());
	}

	/** The favourites section's connections tab, and the history that it offers. */
	private de.talnolor.framework.TabPage openHistory() throws InterruptedException {
		app.openStack("favorites");
		de.talnolor.framework.TabPage tabs = page(de.talnolor.framework.TabPage.class);
		// Child 2 of the tab bar opens the connections tab.
		tabs.onClick(((android.view.ViewGroup) tabs.getContentView()).getChildAt(2));
		settle();
		FavoritesListScreen list = (FavoritesListScreen) tabs.getSecondPage();
		waitUntil(() -> list.getItemCount() > 0);
		// The list's TA_NEXT row leads on to the history, a second FavoritesListScreen.
		tap(row(list, "TA_NEXT", 0));
		waitUntil(() -> app.getCurrentPage() != list && app.getCurrentPage() instanceof FavoritesListScreen);
		return tabs;
	}

	/** P6: the back key leaves the history for the favourites, and the favourites for the journey planner. */
	@Test
	public void backLeavesTheHistory() throws Exception {
		de.talnolor.framework.TabPage tabs = openHistory();
		back();
		waitUntil(() -> app.getCurrentPage() == tabs);
		back();
		page(ConnectionRequestScreen.class);
	}

	/** P7: "export", "save in calendar" hands the journey to the calendar; the short text (SMS) names the change. */
	@Test
	public void exportToCalendar() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// a zone an hour off UTC, so that wrong offsets show
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
		try {
			ConnectionOverview co = search("Orsund Hafen", "Brunnweiler", 800);
			Connection con = connections(co).get(0);
			tap(row(co, "con", 0));
			page(ConnectionDetails.class);
			menu(app, "EXPORT");
			de.talnolor.android.view.dialog.SelectionDialog choice = page(de.talnolor.android.view.dialog.SelectionDialog.class);
			assertEquals(MessageStrings.get("CMD_SAVE_CALEN"), choice.getItem(0).getText());
			tap(choice.getItem(0));
			// After the choice, the details show again.
			page(ConnectionDetails.class);
			// the first back key then leaves the details
			back();
			page(ConnectionOverview.class);
			android.content.Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(android.content.Intent.ACTION_INSERT, intent.getAction());
			assertEquals(android.provider.CalendarContract.Events.CONTENT_URI, intent.getData());
			// Begin 08:30 and end 09:10 of today as time values. A wrong zone offset would move
			// both by an hour.
			assertEquals(TimeOfDay.of(StartApp.today(), 830).getValue(), intent.getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
			assertEquals(TimeOfDay.of(StartApp.today(), 910).getValue(), intent.getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, 0));
			assertEquals("Orsund Hafen", intent.getStringExtra(android.provider.CalendarContract.Events.EVENT_LOCATION));
			// both sections with times; the tram has no platform, which is left out
			String text = intent.getStringExtra(android.provider.CalendarContract.Events.DESCRIPTION);
			assertTrue(text, text.startsWith("1)\tTram 7\n") && text.contains("\n2)\tRE 3\n") && !text.contains("---"));
			// The change: the RE 3 leaves Orsund Hauptbahnhof at 08:46 from platform 5.
			assertTrue(text, text.contains("08:46 Orsund Hauptbahnhof, " + MessageStrings.get("PLATF") + " 5\n"));
			// The short text names the change station, followed by today's date.
			assertTrue(new TripExportHandler(app, con).buildShortText().contains(MessageStrings.get("EXPORT_SHORT_VIA_1") + " Orsund Hauptbahnhof (" + StartApp.todayText() + ", "));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	/** P8: "save offline" keeps the result list; it is listed in the favourites section and opens again. */
	@Test
	public void savedTripOpensOffline() throws Exception {
		tap(row(search("Orsund Hafen", "Brunnweiler", 800), "save", 0));
		app.openStack("favorites");
		// The second page of the favourites tabs is the list of saved trips.
		final OfflineTripsPage saved = (OfflineTripsPage) page(de.talnolor.framework.TabPage.class).getSecondPage();
		waitUntil(() -> saved.getItemCount() > 0);
		tap(saved.getItem(0));
		ConnectionOverview co = page(ConnectionOverview.class);
		assertArrayEquals(new int[] { 830, 930, 1030, 1130 }, departures(co));
		assertEquals("Brunnweiler", connections(co).get(0).getArrivalName(1));
		// "delete" asks first, naming the trip
		app.openStack("favorites");
		page(de.talnolor.framework.TabPage.class);
		// The trip is selected first; the bar's delete button acts on the selection.
		saved.setSelectedIndex(0);
		button(app.getWindow().getDecorView(), "CMD_DELETE").performClick();
		settle();
		assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains("Delete the connection Orsund Hafen -> Brunnweiler?"));
	}

	/** The next message dialog (not a progress one) once shown: its texts, and a tap on its button. */
	private String answerDialog(AlertDialog before) throws InterruptedException {
		// Skips the earlier dialog and any progress dialog. Before may be null for the first
		// dialog of a test.
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String texts = StartApp.texts(d.getWindow().getDecorView()).toString();
		// Always answers with the positive button.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return texts;
	}

	/** P9: "synchronise" registers the route at the sync server; the sync list then downloads its connections. */
	@Test
	public void syncOfConnections() throws Exception {
		ServiceServer services = StartApp.startServices();
		try {
			tap(row(search("Orsund Hafen", "Brunnweiler", 800), "p2w", 0));
			// the route's data holds until the day's last connection leaves
			assertTrue(answerDialog(null).contains("21:50"));
			assertEquals("21:50: Orsund Hafen->Brunnweiler", page(ConnectionSync.class).getItem(0).getText());
			tap(page(ConnectionSync.class).getItem(0));
			assertTrue(answerDialog((AlertDialog) ShadowDialog.getLatestDialog()).contains(MessageStrings.get("SYNC_CAP_SUCCESS")));
			// the synced route stays in the list; searched offline, its overview updates it
			ConnectionSync list = page(ConnectionSync.class);
			list.onCommand(StartScreen.backCommand, list);
			page(ConnectionOverview.class).onCommand(StartScreen.backCommand, app.getCurrentPage());
			// Back out to the form. The last child of the search row's first group runs the search
			// on the synced data.
			ViewGroup search = (ViewGroup) ((ViewGroup) row(page(ConnectionRequestScreen.class), "TA_SHOW_LEFT", 0).getFieldView()).getChildAt(0);
			search.getChildAt(search.getChildCount() - 1).performClick();
			// The overview's "sync" row updates the synced route.
			tap(row(page(ConnectionOverview.class), "sync", 0));
			assertTrue(answerDialog((AlertDialog) ShadowDialog.getLatestDialog()).contains(MessageStrings.get("SYNC_CAP_SUCCESS")));
			// the downloaded channel data holds the day's connections of the route
			Vector<Connection> day = new ByteReader(DataLoader.load(app, new Location("Orsund Hafen"), new Location("Brunnweiler"), null)).getConnections();
			// The day's connections run from 06:30 to 21:50, the time the route's data was said to
			// hold until.
			assertEquals(630, day.get(0).getDepartureTime(0));
			assertEquals(2150, day.lastElement().getDepartureTime(0));
		} finally {
			services.stop();
		}
	}

	/** B2: the board's download row registers the station's table; the sync list then downloads the day's departures. */
	@Test
	public void stationTableDownload() throws Exception {
		ServiceServer services = StartApp.startServices();
		try {
			StartApp.openSection(app, "departure");
			DepartureRequestScreen form = page(DepartureRequestScreen.class);
			form.onLocationResult(new Location("Orsund Hauptbahnhof"), 2);
			form.setDateTime(TimeOfDay.of(StartApp.today(), 1000));
			form.onCommand(StartScreen.selectCommand, form);
			tap(row(page(ArrivalDepartureScreen.class), "p2w", 0));
			answerDialog(null);
			tap(page(ConnectionSync.class).getItem(0));
			assertTrue(answerDialog((AlertDialog) ShadowDialog.getLatestDialog()).contains(MessageStrings.get("SYNC_CAP_SUCCESS")));
			// A station table is stored with the station as both start and destination.
			Vector<Connection> day = new ByteReader(DataLoader.load(app, new Location("Orsund Hauptbahnhof"), new Location("Orsund Hauptbahnhof"), null)).getConnections();
			// the day's first departure there, with its run's last stop
			assertEquals("Orsund Hauptbahnhof", day.get(0).getDepartureName(0));
			assertEquals("Tessow", day.get(0).getArrivalName(0));
		} finally {
			services.stop();
		}
	}

	/** The URL that the web view in view loaded, or null. */
	private static String loadedUrl(android.view.View view) {
		if (view instanceof android.webkit.WebView)
			return shadowOf((android.webkit.WebView) view).getLastLoadedUrl();
		// Depth-first search: the first web view below view with a loaded URL wins.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
			if (loadedUrl(((android.view.ViewGroup) view).getChildAt(i)) != null)
				return loadedUrl(((android.view.ViewGroup) view).getChildAt(i));
		return null;
	}

	/** The page at url as the stand-in serves it. */
	private String fetch(String url) throws Exception {
		// The answer is decoded as UTF-8.
		return new String(new RequestContext(app).fetch(url), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** P10: the price and ticket rows of the details open the price and shop pages, priced by the distance ridden. */
	@Test
	public void priceAndTicketPages() throws Exception {
		ServiceServer services = StartApp.startServices();
		try {
			tap(row(search("Orsund Hafen", "Brunnweiler", 800), "con", 0));
			ConnectionDetails cd = page(ConnectionDetails.class);
			tap(row(cd, "price", 0));
			waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			String price = fetch(loadedUrl(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
			ShadowDialog.getLatestDialog().dismiss();
			// 1,50 and 0,20 per started km (14 km)
			assertTrue(price, price.contains("Orsund Hafen 08:30 - Brunnweiler 09:10") && price.contains("4,30 EUR"));
			tap(row(cd, "ticket", 0));
			String url = loadedUrl(page(UrlPage.class).getContentView());
			// The ticket URL carries the start and destination ids and today's 08:30, URL-encoded
			// (%20 a space, %3a a colon).
			assertTrue(url, url.contains("start=9100004&") && url.contains("ziel=9100009&") && url.contains("time=" + StartApp.todayText() + "%2008%3a30&"));
			assertTrue(fetch(url).contains("4,30 EUR"));
			back();
			page(ConnectionDetails.class);
		} finally {
			services.stop();
		}
	}

	/** P10: the overview's "web page" opens the ticket page of the chosen connection. */
	@Test
	public void webPageOfTheOverview() throws Exception {
		ServiceServer services = StartApp.startServices();
		try {
			search("Orsund Hafen", "Brunnweiler", 800);
			menu(app, "CMD_WAP");
			String url = loadedUrl(page(UrlPage.class).getContentView());
			assertTrue(url, url.contains("start=9100004&") && url.contains("time=" + StartApp.todayText() + "%2008%3a30&"));
		} finally {
			services.stop();
		}
	}

	/** The button of the page's bar with the text of key. */
	private static View button(View view, String key) {
		for (android.widget.Button b : StartApp.views(view, android.widget.Button.class))
			if (MessageStrings.get(key).equals(b.getText().toString()))
				return b;
		return null;
	}

	/**
	 * P11, U1: the push alarm row of the details subscribes the connection at the push server for
	 * the days it runs; the details then lead to the subscriptions, and the push section lists it
	 * with its connection and deletes it at the push server.
	 */
	@Test
	public void pushAlarm() throws Exception {
		ServiceServer push = StartApp.startServices();
		try {
			tap(row(search("Orsund Hafen", "Brunnweiler", 800), "con", 0));
			// the first subscription registers the device for push messages and asks to try again
			for (int i = 0; i < 2; i++) {
				tap(row(page(ConnectionDetails.class), "pushabo", 0));
				assertEquals("daily", page(PushRequestPage.class).getItem(0).getText());
				tap(row(page(PushRequestPage.class), "TA_SHOW", 0));
				waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
				AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
				// Only the first answer carries code (-3). The second attempt saves the
				// subscription.
				assertEquals(i == 0, StartApp.texts(answer.getWindow().getDecorView()).toString().contains("(-3)"));
				answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
					.contains(MessageStrings.get("PUSH_SAVED")));
			// the details now lead to the subscription's trains, back to the subscriptions; they list it and delete it at the server
			tap(row(page(ConnectionDetails.class), "showpush", 0));
			waitUntil(() -> StartApp.texts(app.getWindow().getDecorView()).contains("Tram 7 08:30 Orsund Hafen - Orsund Nordpark\nRE 3 08:32 Feldhagen - Brunnweiler"));
			back();
			final PushPage subscriptions = page(PushPage.class);
			assertEquals(1, subscriptions.getItemCount());
			assertEquals("Orsund Hafen -> Brunnweiler, " + StartApp.todayText() + " 08:30", subscriptions.getItem(0).getText());
			// The row's value is the subscription id, as a string of digits.
			String id = (String) subscriptions.getItem(0).getValue();
			tap(subscriptions.getItem(0));
			button(subscriptions.getContentView(), "CMD_DELETE").performClick();
			waitUntil(() -> subscriptions.getItemCount() == 0);
			try {
				// Deleting again must fail with code -2, since the server no longer holds the
				// subscription.
				de.talnolor.android.PushClient.deleteSubscription(app, new RequestContext(app), Integer.parseInt(id));
				fail("still subscribed at the push server");
			} catch (PushException e) {
				assertEquals(-2, e.getCode());
			}
			// back leaves the push section for the journey planner
			back();
			page(ConnectionDetails.class);
		} finally {
			push.stop();
		}
	}
}
