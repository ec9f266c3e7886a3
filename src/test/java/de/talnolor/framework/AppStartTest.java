package de.talnolor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.MenuItem2;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.ToggleListener;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Runs the main looper until cond holds (at most 10 s); the start and page tasks post to it from their threads. */
	static void await(Callable<Boolean> cond) throws Exception {
		// At most 500 × 20 ms, i.e. 10 s.
		for (int i = 0; i < 500 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// After a timeout this fails with an assertion instead of returning quietly.
		assertTrue(cond.call());
	}

	/** Waits for a new alert dialog on the screen and returns it. */
	static AlertDialog awaitAlert(final Dialog before) throws Exception {
		// Comparing with before skips the dialog already handled; isShowing skips one that was
		// dismissed.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the dialog; the dialog hands the tap to its listener through the main looper. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the button's listener run before click returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app as Android does, confirms the start notice and waits for the first page. */
	static TalnolorApp startApp() throws Exception {
		// setup runs create, start and resume, as Android would.
		final TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		click(awaitAlert(null), DialogInterface.BUTTON_POSITIVE);
		await(() -> app.getCurrentPage() != null && app.getCurrentPage().isAdded());
		return app;
	}

	/**
	 * The start shows its notice before any page; its OK leads to the main section's first page under the action
	 * bar. A later start of the same activity runs no start checks again.
	 */
	@Test
	public void startShowsNoticeThenMainSectionOnce() throws Exception {
		ActivityController<TalnolorApp> controller = Robolectric.buildActivity(TalnolorApp.class).setup();
		final TalnolorApp app = controller.get();
		AlertDialog notice = awaitAlert(null);
		// No page exists while the notice is up.
		assertNull(app.getCurrentPage());

		click(notice, DialogInterface.BUTTON_POSITIVE);
		await(() -> app.getCurrentPage() != null && app.getCurrentPage().isAdded());
		TalnolorFragment first = app.getCurrentPage();
		assertTrue(first instanceof ConnectionRequestScreen);
		assertEquals("connection", app.getCurrentStackName());
		assertTrue(app.getSupportActionBar().isShowing());

		int dialogs = ShadowDialog.getShownDialogs().size();
		// Restarting the same activity, then sleeping and idling, gives any start task time to
		// post; neither dialog count nor page may change.
		controller.pause().stop().restart().start().resume();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertSame(first, app.getCurrentPage());
	}

	/**
	 * The start's notices in turn: a hint is shown and the start goes on, a question hands the answer to its action
	 * and goes on, an error ends the app when confirmed, without showing a page.
	 */
	@Test
	public void startHintQuestionThenErrorEndsTheApp() throws Exception {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).create().get();
		final Vector<String> answers = new Vector<String>();
		MenuItem2 hint = new MenuItem2("Hint", "No timetable plan", 1);
		MenuItem2 question = new MenuItem2("Contacts", "Allow?", 6, new ToggleListener() {
			public void onToggle(boolean yes, int flags) {
				answers.addElement(yes + "/" + flags);
			}
		}, 5);
		// The notices hang as children of the first and are shown in turn.
		hint.appendChild(question);
		hint.appendChild(new MenuItem2("Error", "Startup Error 306", 3));

		new AppStartTask(app).handleStartResult(hint);
		assertEquals("No timetable plan", ShadowToast.getTextOfLatestToast());
		AlertDialog ask = awaitAlert(null);
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		// The No button gives false, and 5 is the flags value the question was created with.
		assertEquals("false/5", answers.elementAt(0));

		// Next comes the error; its OK finishes the app.
		click(awaitAlert(ask), DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
		assertNull(app.getCurrentPage());
	}

	/** A start more than twelve hours after the last online download (noon, now half past midnight) loads again. */
	@Test
	public void startReloadsOnlineDataAfterTwelveHours() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		try {
			// 720 minutes is noon; the clock moves to 00:30, 12½ hours later, so the second start
			// loads again and stores 30.
			PrefStore.open(startApp(), "firststart").put("onlinedownloadtime", "720");
			de.talnolor.main.StartApp.clock(0, 30);
			assertEquals("30", PrefStore.open(startApp(), "firststart").get("onlinedownloadtime"));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}
}
