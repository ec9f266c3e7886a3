package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.view.KeyEvent;

import de.talnolor.stub.HciServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** S1: back on the settings page (the first page of its section) returns to the journey planner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsBackTest {

	@Test
	public void backFromSettingsShowsTheMainSection() throws Exception {
		// The server is stopped in finally, so a failed assertion does not leave its port bound;
		// StartApp.start would otherwise wait up to 360 retries of 500 ms for it.
		HciServer server = StartApp.startServer();
		try {
			TalnolorApp app = StartApp.launch();
			app.openStack("settings");
			assertTrue(BoardScreensTest.waitFor(app, Capabilities.class, null) instanceof Capabilities);
			app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			BoardScreensTest.waitFor(app, ConnectionRequestScreen.class, null);
			// Checks the section itself, since a page class alone would not show which stack is
			// current.
			assertEquals(app.getMainStackName(), app.getCurrentStackName());
			assertTrue(app.getCurrentPage() instanceof ConnectionRequestScreen);
			// isShown also needs every ancestor visible and attached, so a page left hidden fails
			// here.
			assertTrue(app.getCurrentPage().getView().isShown());
		} finally {
			server.stop();
		}
	}
}
