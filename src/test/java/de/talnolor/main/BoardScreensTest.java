package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.talnolor.android.livemap.MapScreen;

import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.StartScreen;
import de.talnolor.stub.HciServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Departure board (B1, B2) and train info (T1) as the started app runs them, against the stand-in
 * HCI server: at Orsund Hauptbahnhof the S 2 leaves at :10/:30/:50, the RE 3 at :46 and :29, the
 * Tram 7 every 10 minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BoardScreensTest {
	private HciServer server;
	private TalnolorApp app;

	@Before
	public void start() throws Exception {
		server = StartApp.startServer();
		app = StartApp.launch();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/** Runs the main looper, while background requests finish, until a page of type other than old shows. */
	static <T> T waitFor(TalnolorApp app, Class<T> type, Object old) throws InterruptedException {
		// At most 200 rounds of 25 ms, about 5 s. The page is compared by identity, so a reloaded
		// board counts only if it is a new object. With old null, any page of the type counts.
		for (int i = 0; i < 200 && (!type.isInstance(app.getCurrentPage()) || app.getCurrentPage() == old); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One more idle, so the returned page has run its pending main-thread work even when the
		// loop ran out.
		shadowOf(Looper.getMainLooper()).idle();
		// If the wait ran out on a page of another type, the cast throws and the test fails here.
		return type.cast(app.getCurrentPage());
	}

	/** Runs the main looper until text shows on the screen. */
	static void waitForText(TalnolorApp app, String text) throws InterruptedException {
		// A timeout does not fail here; the caller asserts on the texts.
		for (int i = 0; i < 200 && !StartApp.texts(app.getWindow().getDecorView()).contains(text); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	static JourneyStop row(StartScreen page, String tag) {
		for (JourneyStop r : page.getItems())
			if (tag.equals(r.getTag()))
				return r;
		throw new AssertionError("no row " + tag);
	}

	/** The board of Orsund Hauptbahnhof from 10:00, requested through the departure form. */
	private ArrivalDepartureScreen board() throws InterruptedException {
		return board(true);
	}

	/** The departure or arrival board of Orsund Hauptbahnhof from 10:00, as chosen in the form's date dialog. */
	private ArrivalDepartureScreen board(boolean departure) throws InterruptedException {
		StartApp.openSection(app, "departure");
		DepartureRequestScreen form = (DepartureRequestScreen) app.getCurrentPage();
		form.onLocationResult(new Location("Orsund Hauptbahnhof"), 2);
		// The date field's onTimeSelected is the only place the direction (departure or arrival)
		// goes in. setDateTime below sets the time on the form again.
		for (JourneyStop r : form.getItems())
			if (r instanceof de.talnolor.framework.DateTimeField)
				((de.talnolor.framework.DateTimeField) r).onTimeSelected(TimeOfDay.of(StartApp.today(), 1000), departure);
		form.setDateTime(TimeOfDay.of(StartApp.today(), 1000));
		form.onCommand(StartScreen.selectCommand, form);
		// Null as the old page, so the first board shown is returned.
		return waitFor(app, ArrivalDepartureScreen.class, null);
	}

	private List<String> screenTexts() {
		return StartApp.texts(app.getWindow().getDecorView());
	}

	/** The departure times on the screen, in order. */
	private List<String> times() {
		List<String> times = new ArrayList<String>();
		for (String t : screenTexts())
			if (t.matches("\\d\\d:\\d\\d"))
				times.add(t);
		return times;
	}

	@Test
	public void boardFormShowsTheDeparturesFromTheChosenTime() throws Exception {
		board();
		List<String> texts = screenTexts();
		int first = texts.indexOf("10:10");
		// The failure message lists every text on the screen. Index 0 is rejected as well as -1
		// (not found).
		assertTrue(texts.toString(), first > 0);
		// Each entry reads time, then line with direction, then platform.
		assertEquals("S 2 → Kallmark Schule", texts.get(first + 1));
		assertEquals("7", texts.get(first + 2));
		assertTrue(texts.contains("Tram 7 → Orsund Hafen"));
		// 09:50 is before the requested 10:00, so it must not be on the board.
		assertFalse(texts.contains("09:50"));
		assertEquals("Synchronise", row((StartScreen) app.getCurrentPage(), "p2w").getText()); // the station table download is offered
	}

	@Test
	public void arrivalBoardNamesWhereTheTrainsComeFrom() throws Exception {
		board(false);
		List<String> texts = screenTexts();
		assertTrue(texts.contains("Orsund Hauptbahnhof - Arrivals"));
		// the Tram 7 that leaves Orsund Nordpark at 09:53 arrives at 10:04
		assertEquals("Tram 7 ← Orsund Nordpark", texts.get(texts.indexOf("10:04") + 1));
	}

	/** The board's menu offers grouping; grouped by line, each line lists its times (from the one before the next, at 10:05). */
	@Test
	public void groupingListsTheTimesOfEachLine() throws Exception {
		// The default time zone is saved and restored around the fixed clock, so later tests run
		// in their usual zone even if this one fails.
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		StartApp.clock(10, 5);
		try {
			grouping();
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	private void grouping() throws Exception {
		ArrivalDepartureScreen board = board();
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(app);
		board.prepareMenu(app, menu);
		for (int i = 0; i < menu.size(); i++)
			if ("Grouping".equals(menu.getItem(i).getTitle()))
				app.onOptionsItemSelected(menu.getItem(i));
		// The grouping dialog shows only after the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		tap(app.getWindow().getDecorView(), "Grouped by line");
		waitFor(app, ArrivalDepartureScreen.class, board);
		List<String> texts = screenTexts();
		int line = texts.indexOf("S 2 → Kallmark Schule");
		// After the line's title come its platform, 7, and then its times in order.
		assertEquals(Arrays.asList("7", "10:10", "10:30", "10:50"), texts.subList(line + 1, line + 5));
	}

	/** Taps the view that shows the text (or the row around it that takes the tap). */
	static void tap(android.view.View root, String text) {
		android.view.View v = find(root, text);
		// Climbs the parents until one takes clicks. If no view shows the text, find returns null
		// and this throws NullPointerException.
		while (!v.hasOnClickListeners())
			v = (android.view.View) v.getParent();
		v.performClick();
	}

	private static android.view.View find(android.view.View view, String text) {
		for (android.widget.TextView t : StartApp.views(view, android.widget.TextView.class))
			if (text.equals(t.getText().toString()))
				return t;
		return null;
	}

	@Test
	public void laterContinuesFromTheLastEntry() throws Exception {
		ArrivalDepartureScreen board = board();
		List<String> before = times();
		row(board, "after").onClick(null);
		waitFor(app, ArrivalDepartureScreen.class, board);
		// The last time of the first page is the first time of the next, so "later" starts at the
		// last entry, not after it.
		assertEquals(before.get(before.size() - 1), times().get(0));
	}

	/** A board from a stored station table pages in place: earlier shows the entry before the first, later moves on. */
	@Test
	public void storedTablePagesInPlace() throws Exception {
		Location station = new Location("Nord", "100");
		LocationResolver.rememberLocation(app, station); // as a chosen station is
		// The stored table has departures at 08:00, 09:00 and 10:00.
		DataLoader.save(app, station, station, OfflineDataTest.channelData(StartApp.today(), 800, 900, 1000));
		SearchRequest sr = de.talnolor.android.request.RequestFactory.getInstance(app).createRequest(station);
		// Requested at 08:45, the board opens with 09:00 and 10:00. "Earlier" adds 08:00 before
		// them; "later" leaves only 10:00.
		sr.setTime(TimeOfDay.of(StartApp.today(), 845));
		ConnectionRequest.showConnectionResult(app, sr, null, "departure");
		ArrivalDepartureScreen board = waitFor(app, ArrivalDepartureScreen.class, null);
		assertEquals(Arrays.asList("09:00", "10:00"), times());
		row(board, "before").onClick(null);
		// No waitFor here: the stored board pages in place, so one idle is enough to show the new
		// times.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("08:00", "09:00", "10:00"), times());
		row(board, "after").onClick(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("10:00"), times());
		// the board went into the history of boards
		app.show(new FavoritesListScreen(app, 2, 1, null), board, 7);
		waitFor(app, FavoritesListScreen.class, null);
		waitForText(app, "Nord");
		assertTrue(screenTexts().contains("Nord"));
	}

	/** The board's filter panel shows a button per product, named; a product switched on keeps only its trains. */
	@Test
	public void productFilterKeepsOnlyTheChosenClass() throws Exception {
		ArrivalDepartureScreen board = board();
		JourneyJobsTest.menu(app, "CMD_GROUPING");
		shadowOf(Looper.getMainLooper()).idle();
		android.view.ViewGroup products = (android.view.ViewGroup) find(app.getWindow().getDecorView(), "Products").getParent();
		// Child 0 is the "Products" label. Each later child is a button whose first child is its
		// icon, and the icon must have a width.
		for (int i = 1; i < products.getChildCount(); i++)
			assertTrue(((android.widget.ImageView) ((android.view.ViewGroup) products.getChildAt(i)).getChildAt(0)).getDrawable().getIntrinsicWidth() > 0);
		assertEquals(Arrays.asList("Products", "RE", "S", "Tram"), StartApp.texts(products)); // each button names its product
		// the filter panel's product button for class 256 (Tram 7)
		board.onCommand(new MenuEntry("FILTER_CLASS", 256, 1), board);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = screenTexts();
		assertTrue(texts.contains("Tram 7 → Orsund Hafen"));
		assertFalse(texts.contains("S 2 → Kallmark Schule"));
		board.onCommand(new MenuEntry("FILTER_CLASS", 256, 1), board);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screenTexts().contains("S 2 → Kallmark Schule"));
	}

	@Test
	public void trainInfoListsTheStopsOfTheTappedTrain() throws Exception {
		ArrivalDepartureScreen board = board();
		row(board, "con").onClick(null);
		waitFor(app, TrainInfoPage.class, null);
		// the first entry, the Tram 7 of 10:04 from Orsund Nordpark to Orsund Hafen
		List<String> texts = screenTexts();
		int stop = texts.indexOf("Orsund Nordpark");
		assertEquals(Arrays.asList("Orsund Nordpark", "09:53", "Orsund Universitaet"), texts.subList(stop, stop + 3));
		assertTrue(texts.indexOf("Orsund Hafen") > texts.indexOf("Orsund Hauptbahnhof"));
	}

	/** "Show map" of the train info opens a map with the train's route. */
	@Test
	public void trainInfoShowMapOpensTheRoute() throws Exception {
		row(board(), "con").onClick(null);
		row(waitFor(app, TrainInfoPage.class, null), "showmap").onClick(null);
		MapScreen map = waitFor(app, MapScreen.class, null);
		// The route is drawn later than the map page shows, so it is polled on its own for up to 5
		// s.
		for (int i = 0; i < 200 && !map.canDismissRoute(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(map.canDismissRoute());
	}

	/** "Take as my train" makes the train info the root of the my_train section. */
	@Test
	public void takeAsMyTrainOpensItInItsSection() throws Exception {
		ArrivalDepartureScreen board = board();
		row(board, "con").onClick(null);
		TrainInfoPage info = waitFor(app, TrainInfoPage.class, null);
		row(info, "mytrain").onClick(null);
		MyTrainScreen mine = waitFor(app, MyTrainScreen.class, info);
		assertTrue(mine.isActive());
		// it shows the train's stops, and does not offer itself again
		List<String> texts = screenTexts();
		assertEquals("Orsund Nordpark", texts.get(texts.indexOf("Tram 7") + 2));
		assertFalse(texts.contains("Take as my train"));
	}

	/** "Search from this train" opens the journey planner at the train's start; with a destination it finds the train's run first. */
	@Test
	public void searchFromThisTrainFindsTheTrainsRun() throws Exception {
		de.talnolor.stub.ServiceServer services = StartApp.startServices(); // the train's id (URL_TID_)
		try {
			ArrivalDepartureScreen board = board();
			row(board, "con").onClick(null);
			TrainInfoPage info = waitFor(app, TrainInfoPage.class, null);
			row(info, "sot").onClick(null);
			ConnectionRequestScreen form = waitFor(app, ConnectionRequestScreen.class, info);
			form.onLocationResult(new Location("Orsund Hafen"), 2);
			for (JourneyStop r : form.getItems())
				if ("Search".equals(r.getText()))
					r.onClick(null);
			waitFor(app, ConnectionOverview.class, null);
			List<String> texts = screenTexts();
			assertTrue(texts.contains("Searched from your current trip"));
			assertEquals(Arrays.asList("09:53", "10:09"), texts.subList(texts.indexOf("09:53"), texts.indexOf("09:53") + 2));
		} finally {
			services.stop();
		}
	}

	private void command(ArrivalDepartureScreen board, String field) throws Exception {
		// The commands are private fields of the board, read by reflection. Renaming a field
		// breaks the tests that name it.
		java.lang.reflect.Field f = ArrivalDepartureScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		board.onCommand((MenuEntry) f.get(board), board);
	}

	/** A product switched off in the form's options leaves its trains off the board. */
	@Test
	public void productChoiceFiltersTheBoard() throws Exception {
		StartApp.openSection(app, "departure");
		JourneyJobsTest.switchOff(app, (StartScreen) app.getCurrentPage(), "Trams");
		board();
		assertTrue(screenTexts().contains("S 2 → Kallmark Schule"));
		for (String t : screenTexts())
			assertFalse(t, t.startsWith("Tram"));
	}

	/** Realtime refresh loads the board again from its requested time, not from now. */
	@Test
	public void refreshReloadsFromTheRequestedTime() throws Exception {
		ArrivalDepartureScreen board = board();
		command(board, "cmdRefresh");
		// Waits up to 80 × 25 ms for the refresh dialog to close. This needs the refresh to have
		// shown a dialog.
		for (int i = 0; i < 80 && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		// 10:04 is the first entry from 10:00, so the refresh kept the requested time rather than
		// now.
		assertEquals("10:04", times().get(0));
	}

	/** The shortcut page puts a launcher entry on the home screen that searches the board's request again. */
	@Test
	public void shortcutInstallsALauncherEntryForTheBoard() throws Exception {
		ArrivalDepartureScreen board = board();
		command(board, "cmdShortcut");
		de.talnolor.framework.ShortcutScreen page = waitFor(app, de.talnolor.framework.ShortcutScreen.class, null);
		assertTrue(screenTexts().contains("Orsund Hauptbahnhof"));
		for (JourneyStop r : page.getItems())
			if ("Shortcut on home screen".equals(r.getText()))
				r.onClick(r.getFieldView());
		// get(0): the shortcut must be the first broadcast sent in the test.
		android.content.Intent install = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Orsund Hauptbahnhof", install.getStringExtra(android.content.Intent.EXTRA_SHORTCUT_NAME));
		android.content.Intent launch = install.getParcelableExtra(android.content.Intent.EXTRA_SHORTCUT_INTENT);
		// The launch intent carries the request as text under this extra, so it names the station.
		assertTrue(launch.getStringExtra("de.talnolor.android.requestdata").contains("Orsund Hauptbahnhof"));
	}
}
