package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import de.talnolor.framework.RequestContext;
import de.talnolor.hci.HciSearchDispatcher;
import de.talnolor.stub.HciServer;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The location jobs (L1-L5) in the started app against the stand-in HCI server; the device's
 * position comes from Robolectric's LocationManager shadow, near Orsund Marktplatz.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LocationScreensTest {
	private HciServer server;
	private TalnolorApp app;

	@Before
	public void start() throws Exception {
		server = StartApp.startServer();
		placeDevice();
		app = StartApp.launch();
	}

	/** The device near Orsund Marktplatz (9.105 E, 50.104 N), with location permission. */
	static void placeDevice() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(9.1050);
		here.setLatitude(50.1040);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private List<String> texts() {
		return StartApp.texts(app.getWindow().getDecorView());
	}

	private static void tap(de.talnolor.framework.StartScreen page, String text) {
		for (de.talnolor.framework.JourneyStop r : page.getItems())
			if (text.equals(r.getText())) {
				r.onClick(null);
				return;
			}
		throw new AssertionError("no row " + text);
	}

	/** The location section opens the info hub of the current position; its nearby row lists the stations around it, nearest first. */
	@Test
	public void nearbyStationsOfTheCurrentPositionWithTheirDistances() throws Exception {
		StartApp.openSection(app, "location");
		LocationInfoPage info = BoardScreensTest.waitFor(app, LocationInfoPage.class, null);
		assertTrue(texts().contains("Current position"));
		tap(info, "Nearby stations");
		BoardScreensTest.waitFor(app, SearchResultList.class, null);
		BoardScreensTest.waitForText(app, "Orsund Hafen");
		List<String> texts = texts();
		int first = texts.indexOf("Orsund Marktplatz");
		assertEquals(java.util.Arrays.asList("Orsund Marktplatz", "[95m]", "Orsund Stadtmuseum", "[219m]", "Orsund Hauptbahnhof", "[568m]"),
				texts.subList(first, first + 6));
		assertEquals("[1.5km]", texts.get(texts.indexOf("Orsund Hafen") + 1));
	}

	/** The hub's "Choose a station" searches stations alone for a typed name and opens the hub of the station chosen. */
	@Test
	public void chosenStationOpensItsHub() throws Exception {
		StartApp.openSection(app, "location");
		LocationInfoPage here = BoardScreensTest.waitFor(app, LocationInfoPage.class, null);
		for (de.talnolor.framework.JourneyStop r : here.getItems())
			if (r instanceof de.talnolor.framework.ChoiceRowView)
				r.onClick(null);
		de.talnolor.framework.EventDialog choice = BoardScreensTest.waitFor(app, de.talnolor.framework.EventDialog.class, null);
		TrainSearchScreensTest.editTexts(app.getWindow().getDecorView()).get(0).setText("Tessow");
		tap(choice, "Search");
		SearchResultList found = BoardScreensTest.waitFor(app, SearchResultList.class, null);
		BoardScreensTest.waitForText(app, "Tessow Ost");
		assertFalse(texts().toString(), texts().contains("Tessow Burgruine")); // a point of interest
		tap(found, "Tessow");
		BoardScreensTest.waitFor(app, LocationInfoPage.class, here);
		assertTrue(texts().toString(), texts().contains("To Tessow"));
	}

	/** The GPS screen hands the position, once there is one, as a location to the form that asked for it; a search from it starts there, coordinates and all. */
	@Test
	public void gpsPositionBecomesTheStartOfTheSearch() throws Exception {
		ConnectionRequestScreen form = BoardScreensTest.waitFor(app, ConnectionRequestScreen.class, null);
		app.showScreen(new GpsLocationScreen(app, form, form, 3, 0, false), form, 7);
		GpsLocationScreen gps = BoardScreensTest.waitFor(app, GpsLocationScreen.class, null);
		for (int i = 0; i < 60 && !texts().contains("Accept"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		tap(gps, "Accept");
		BoardScreensTest.waitFor(app, ConnectionRequestScreen.class, gps);
		assertTrue(texts().toString(), texts().contains("50.10400, 9.10500"));
		form.onLocationResult(new Location("Brunnweiler"), 2);
		SearchRequest sr = form.createRequest();
		assertEquals("50.10400, 9.10500", sr.getStart().getName());
		assertEquals(9105000, sr.getStart().getCoordX());
		for (int i = 0; i < form.getItemCount(); i++)
			if ("TA_DATE_TIME".equals(form.getItem(i).getStyle()))
				((de.talnolor.framework.DateTimeField) form.getItem(i)).onTimeSelected(TimeOfDay.of(StartApp.today(), 800), true);
		for (int i = 0; i < form.getItemCount(); i++)
			if ("TA_SHOW".equals(form.getItem(i).getStyle()))
				form.getItem(i).onClick(form.getItem(i).getFieldView());
		BoardScreensTest.waitFor(app, ConnectionOverview.class, null);
		List<String> texts = texts();
		assertEquals(java.util.Arrays.asList("08:37", "50.10400, 9.10500", "09:10", "Brunnweiler"), texts.subList(texts.indexOf("08:37"), texts.indexOf("08:37") + 4));
	}

	/** Name search over HCI; one exactly matching place is asked for once more, as the only result. */
	@Test
	public void locationSearchOverHci() throws Exception {
		Vector found = HciSearchDispatcher.searchLocations(app, new RequestContext(app), new Location("kallmark"), 0, "", 0, false, false, 0, 0, 0, 0);
		assertEquals(3, found.size());
		assertEquals("Kallmark", ((Location) found.get(0)).getName());
		Vector near = HciSearchDispatcher.searchLocations(app, new RequestContext(app), new Location("", 9105000, 50104000), 1, "", 0, false, false, 0, 0, 0, 0);
		assertEquals("Orsund Marktplatz", ((Location) near.get(0)).getName());
	}

	/** The station plan row of a station's info opens the chooser of its plans and a plan its image; the chooser lists a station's plan documents up to the first gap; a plan that cannot be loaded gives a notice. */
	@Test
	public void stationPlanChooserListsThePlansOfTheStation() throws Exception {
		app.showScreen(LocationInfoPage.create(app, new Location("Orsund Hauptbahnhof"), app.getCurrentPage()), app.getCurrentPage(), 7);
		tap(BoardScreensTest.waitFor(app, LocationInfoPage.class, null), "Station plan");
		tap(BoardScreensTest.waitFor(app, LanguageChooserScreen.class, null), "lageplan/orsund_hauptbahnhof.png");
		de.talnolor.framework.ImageSequence plan = BoardScreensTest.waitFor(app, de.talnolor.framework.ImageSequence.class, null);
		android.widget.ImageView image = (android.widget.ImageView) ((android.view.ViewGroup) plan.getContentView()).getChildAt(0);
		assertEquals(240, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		java.util.Hashtable<String, String> plans = new java.util.Hashtable<String, String>();
		plans.put("Orsund Hauptbahnhof_0_en", "Ground floor");
		plans.put("Orsund Hauptbahnhof_1_en", "Platforms");
		plans.put("Orsund Hauptbahnhof_3_en", "Beyond a gap");
		plans.put("Orsund Hafen_0_en", "Other station");
		LanguageChooserScreen chooser = new LanguageChooserScreen(app, new Location("Orsund Hauptbahnhof"), plans, app.getCurrentPage());
		app.showScreen(chooser, app.getCurrentPage(), 7);
		BoardScreensTest.waitFor(app, LanguageChooserScreen.class, null);
		assertEquals(2, chooser.getItemCount());
		assertTrue(texts().containsAll(java.util.Arrays.asList("Ground floor", "Platforms")));
		android.app.Dialog before = de.talnolor.framework.AppConfig.shownDialog;
		tap(chooser, "Platforms");
		// the plan loads on a worker thread, which then shows the notice
		for (int i = 0; i < 200 && de.talnolor.framework.AppConfig.shownDialog == before; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(java.util.Arrays.asList("Note", "No station plan available."),
				StartApp.texts(de.talnolor.framework.AppConfig.shownDialog.getWindow().getDecorView()).subList(0, 2));
	}
}
