/*
 * Robolectric tests that launch the app and drive its options menu, then read the texts of the
 * dialog that opens. dialogTexts idles the main looper before reading AppConfig.shownDialog, so a
 * dialog posted by a menu action is showing by then. The about test follows the legal notices link
 * by firing the text's clickable span. The quit test answers the confirmation twice: first with
 * the negative button, then with the positive one. The last test opens the favourites section
 * before choosing "Information".
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import de.talnolor.framework.AppConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The main menu's about (no help server configured), its legal notices link, and quit, from the options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainMenuTest {

	/**
	 * Idling first lets the dialog posted by the menu action appear; without a shown dialog,
	 * getWindow throws a NullPointerException.
	 */
	private static List<String> dialogTexts() {
		shadowOf(Looper.getMainLooper()).idle();
		return StartApp.texts(AppConfig.shownDialog.getWindow().getDecorView());
	}

	@Test
	public void aboutShowsVersionAndLeadsToTheLegalNotices() throws Exception {
		TalnolorApp app = StartApp.launch();
		// the main menu's entry in the options menu of the first page
		JourneyJobsTest.menu(app, "REQ_INFO");
		// Joining with "|" keeps the order of the texts, so startsWith checks that the title comes
		// before the version.
		String about = String.join("|", dialogTexts());
		assertTrue(about, about.startsWith("Information|Talnolor 1.0"));
		assertTrue(about, about.contains("Legal Notices|"));
		// a tap on the link
		TextView text = textWith(AppConfig.shownDialog.getWindow().getDecorView(), "Legal Notices");
		Spanned spanned = (Spanned) text.getText();
		// Fires the first clickable span as a tap would; a text without spans fails here with an
		// index error.
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
		String legal = String.join("|", dialogTexts());
		assertTrue(legal, legal.startsWith("Information|Gson, Copyright Google Inc., Apache License 2.0"));
	}

	/**
	 * Searches depth first and returns the first TextView whose text contains part, or null if the
	 * tree has none.
	 */
	private static TextView textWith(android.view.View v, String part) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(part))
			return (TextView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				TextView t = textWith(((android.view.ViewGroup) v).getChildAt(i), part);
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	public void quitAsksFirstAndThenEndsTheApp() throws Exception {
		TalnolorApp app = StartApp.launch();
		JourneyJobsTest.menu(app, "CMD_QUIT");
		assertEquals("Quit the app?", dialogTexts().get(0));
		((AlertDialog) AppConfig.shownDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the negative button the app must still be running, so the positive button below is
		// the only way it finishes.
		assertFalse(app.isFinishing());
		JourneyJobsTest.menu(app, "CMD_QUIT");
		// Called only to idle the looper, so the second quit dialog becomes AppConfig.shownDialog
		// before its button is clicked.
		dialogTexts();
		((AlertDialog) AppConfig.shownDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}

	/** P8: "Information" in the menu of the favourites' offline page shows the about. */
	@Test
	public void offlinePageInformationShowsTheAbout() throws Exception {
		TalnolorApp app = StartApp.launch();
		StartApp.openSection(app, "favorites");
		JourneyJobsTest.menu(app, "REQ_INFO");
		shadowOf(Looper.getMainLooper()).idle();
		// Reads Robolectric's latest dialog here, not AppConfig.shownDialog.
		assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Information"));
	}
}
