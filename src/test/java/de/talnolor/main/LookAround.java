package de.talnolor.main;

import android.app.Dialog;
import android.os.Looper;
import de.talnolor.stub.HciServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;

/** Scratch walk over the sections (temporary, not a test). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LookAround {
	@Test
	public void look() throws Exception {
		HciServer server = StartApp.startServer();
		de.talnolor.stub.ServiceServer service = new de.talnolor.stub.ServiceServer(8090);
		service.start();
		try {
			LocationScreensTest.placeDevice();
			TalnolorApp app = StartApp.launch();
			show(app, "start");
			org.robolectric.fakes.RoboMenuItem home = new org.robolectric.fakes.RoboMenuItem(android.R.id.home);
			android.support.v4.widget.DrawerLayout dl0 = (android.support.v4.widget.DrawerLayout) app.findViewById(de.talnolor.android.tim.R.id.drawer_layout);
			java.lang.reflect.Field nf = de.talnolor.framework.TalnolorBaseApp.class.getDeclaredField("navDrawer");
			nf.setAccessible(true);
			Object nd = nf.get(app);
			System.out.println("NAV onCommand: " + ((de.talnolor.android.NavigationDrawerController) nd).onCommand(home) + " width=" + dl0.getWidth() + " attached=" + dl0.isAttachedToWindow());
			for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); }
			android.view.View ld = app.findViewById(de.talnolor.android.tim.R.id.left_drawer);
			java.lang.reflect.Field os = android.support.v4.widget.DrawerLayout.LayoutParams.class.getDeclaredField("onScreen");
			os.setAccessible(true);
			System.out.println("ld left=" + ld.getLeft() + " onScreen=" + os.get(ld.getLayoutParams()) + " parent=" + (ld.getParent() == dl0) + " idx=" + dl0.indexOfChild(ld) + " gravity=" + ((android.support.v4.widget.DrawerLayout.LayoutParams) ld.getLayoutParams()).gravity);
			System.out.println("nd open=" + ((de.talnolor.android.NavigationDrawerController) nd).isDrawerOpen());
			System.out.println("after: visible=" + dl0.isDrawerVisible(android.view.Gravity.START) + " open=" + dl0.isDrawerOpen(android.view.Gravity.START));
			System.out.println("HOME handled: " + app.onOptionsItemSelected(home) + " visible=" + dl0.isDrawerVisible(android.view.Gravity.START) + " lock=" + dl0.getDrawerLockMode(android.view.Gravity.START));
			idle();
			android.support.v4.widget.DrawerLayout dl = (android.support.v4.widget.DrawerLayout) app.findViewById(de.talnolor.android.tim.R.id.drawer_layout);
			System.out.println("DRAWER open after home: " + dl.isDrawerOpen(app.findViewById(de.talnolor.android.tim.R.id.left_drawer)));
			show(app, "drawer");
			app.onOptionsItemSelected(home);
			idle();
			for (int i = 0; i < 10; i++) { StartApp.screenshot(app.getWindow().getDecorView(), new File("/tmp/look/tmp.png")); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); }
			System.out.println("drawn: open=" + dl0.isDrawerOpen(android.view.Gravity.START));
			app.onOptionsItemSelected(home);
			for (int i = 0; i < 10; i++) { StartApp.screenshot(app.getWindow().getDecorView(), new File("/tmp/look/tmp.png")); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); }
			System.out.println("second home: open=" + dl0.isDrawerOpen(android.view.Gravity.START) + " visible=" + dl0.isDrawerVisible(android.view.Gravity.START));
			app.onOptionsItemSelected(home);
			for (int i = 0; i < 10; i++) { StartApp.screenshot(app.getWindow().getDecorView(), new File("/tmp/look/tmp.png")); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); }
			System.out.println("third home: open=" + dl0.isDrawerOpen(android.view.Gravity.START) + " visible=" + dl0.isDrawerVisible(android.view.Gravity.START));
			show(app, "closed");
			String flows = System.getProperty("flows", "");
			if (flows.contains("journey")) {
				ConnectionRequestScreen form = (ConnectionRequestScreen) app.getCurrentPage();
				form.onLocationResult(new Location("Orsund Hafen"), 1);
				form.onLocationResult(new Location("Brunnweiler"), 2);
				idle();
				show(app, "form-filled");
				for (de.talnolor.framework.JourneyStop r : form.getItems()) if ("TA_SHOW".equals(r.getStyle())) r.onClick(r.getFieldView());
				ConnectionOverview co = BoardScreensTest.waitFor(app, ConnectionOverview.class, form);
				idle();
				show(app, "overview");
				for (de.talnolor.framework.JourneyStop r : co.getItems()) if ("con".equals(r.getTag())) { r.onClick(r.getFieldView()); break; }
				BoardScreensTest.waitFor(app, ConnectionDetails.class, co);
				idle();
				show(app, "details");
				dump((de.talnolor.framework.StartScreen) app.getCurrentPage());
			}
			if (flows.contains("board")) {
				StartApp.openSection(app, "departure");
				DepartureRequestScreen form = (DepartureRequestScreen) app.getCurrentPage();
				form.onLocationResult(new Location("Orsund Hauptbahnhof"), 2);
				form.setDateTime(TimeOfDay.of(20261212, 1000));
				idle();
				show(app, "board-form");
				form.onCommand(de.talnolor.framework.StartScreen.selectCommand, form);
				BoardScreensTest.waitFor(app, ArrivalDepartureScreen.class, null);
				ArrivalDepartureScreen board = BoardScreensTest.waitFor(app, ArrivalDepartureScreen.class, null);
				idle();
				show(app, "board");
				dump(board);
				BoardScreensTest.row(board, "con").onClick(null);
				BoardScreensTest.waitFor(app, TrainInfoPage.class, null);
				idle();
				show(app, "traininfo");
			}
			if (flows.contains("nearby")) {
				StartApp.openSection(app, "location");
				LocationInfoPage info = (LocationInfoPage) app.getCurrentPage();
				for (de.talnolor.framework.JourneyStop r : info.getItems()) if ("Nearby stations".equals(r.getText())) { r.onClick(r.getFieldView()); break; }
				BoardScreensTest.waitFor(app, SearchResultList.class, null);
				idle(); idle();
				show(app, "nearby");
			}
			if (flows.contains("menu")) {
				StartApp.openSection(app, "connection");
				org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(app);
				app.onCreateOptionsMenu(m);
				app.onPrepareOptionsMenu(m);
				java.util.List<android.view.MenuItem> items = new java.util.ArrayList<android.view.MenuItem>();
				for (int i = 0; i < m.size(); i++) { items.add(m.getItem(i)); System.out.println("MENU " + m.getItem(i).getTitle() + " visible=" + m.getItem(i).isVisible()); }
				int n = 0;
				for (android.view.MenuItem it : items) {
					if (!it.isVisible()) continue;
					Object before = app.getCurrentPage();
					app.onOptionsItemSelected(it);
					idle(); idle();
					show(app, "menu" + (n++));
					for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d != StartApp.splash(app)) d.dismiss();
					if (app.getCurrentPage() != before) { app.onBackPressed(); idle(); }
				}
			}
			if (flows.contains("fav")) {
				StartApp.openSection(app, "favorites");
				android.view.View root = app.getWindow().getDecorView();
				for (String t : new String[] { "Stations", "Connections", "Departures" }) {
					java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
					root.findViewsWithText(found, t, android.view.View.FIND_VIEWS_WITH_TEXT);
					for (android.view.View v : found) if (v instanceof android.widget.Button) { v.performClick(); break; }
					idle(); idle();
					show(app, "fav-" + t);
				}
			}
			for (String s : System.getProperty("sections", "").split(",")) {
				if (s.length() == 0) continue;
				try {
					StartApp.openSection(app, s);
					show(app, s);
				} catch (Throwable t) {
					System.out.println("SECTION " + s + " FAILED: " + t);
					t.printStackTrace(System.out);
				}
			}
		} finally {
			server.stop();
			service.stop();
		}
	}

	static void dump(de.talnolor.framework.StartScreen p) {
		for (int i = 0; i < p.getItemCount(); i++) {
			de.talnolor.framework.JourneyStop js = p.getItem(i);
			System.out.println("  ROW " + i + " " + js.getClass().getSimpleName() + " tag=" + js.getTag() + " style=" + js.getStyle() + " texts=" + java.util.Arrays.toString(js.getValues()) + " info=" + js.getInfoText() + " data=" + js.getData());
		}
	}

	static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	static void show(TalnolorApp app, String name) throws Exception {
		System.out.println("=== " + name + " section=" + app.getCurrentStackName() + " page=" + (app.getCurrentPage() == null ? null : app.getCurrentPage().getClass().getSimpleName()));
		for (String text : StartApp.texts(app.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d != StartApp.splash(app)) {
				System.out.println("Dialog: " + StartApp.texts(d.getWindow().getDecorView()));
			}
		}
		StartApp.screenshot(app.getWindow().getDecorView(), new File("/tmp/look/" + name + ".png"));
	}
}
