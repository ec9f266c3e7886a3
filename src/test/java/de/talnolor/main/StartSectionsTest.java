package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.talnolor.android.tim.R;
import de.talnolor.stub.HciServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as the README's start command runs it: the first page shows the journey form's
 * controls, and a tap on each drawer entry opens that section's root page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSectionsTest {
	/**
	 * Each test gets its own server, bound before launch() because the start thread already talks
	 * to it.
	 */
	private HciServer server;

	@Before
	public void startServer() throws Exception {
		server = StartApp.startServer();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void firstPageShowsItsControlsAndTheDrawerOpensEachSection() throws Exception {
		TalnolorApp app = StartApp.launch();
		List<String> texts = StartApp.texts(app.getWindow().getDecorView());
		// Matches whole trimmed texts. Hints would appear as "[...]", so each of these must be a
		// shown text.
		for (String control : new String[] { "From", "To", "Date and time", "Now", "Options", "Search" }) {
			assertTrue(control + " in " + texts, texts.contains(control));
		}
		for (String stack : app.getResources().getStringArray(R.array.haf_nav_stacknames)) {
			StartApp.openSection(app, stack);
			assertEquals(stack, app.getCurrentStackName());
			// Checks identity: the section's first page object itself, not merely a page of the
			// same class.
			assertSame(stack, app.getFirstPageOf(stack), app.getCurrentPage());
			assertTrue(stack, app.getCurrentPage().getView().isShown());
		}
		// the live map, opened last, stops asking for its trains, as when it is left
		app.getCurrentPage().onPauseContent();
	}
}
