package de.talnolor.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talnolor.main.TalnolorApp;

@RunWith(RobolectricTestRunner.class)
public class MessageStringsTest {

	/**
	 * Texts come from the shipped table, overlaid by texts fetched into "i18n"; placeholders are filled; a key without a
	 * text comes back as it is (UrlBuilder.localizeUrl relies on this).
	 */
	@Test
	public void lookupUsesTableOverlayAndFallsBackToTheKey() {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).create().get();
		assertEquals("OK", MessageStrings.get("CMD_OK"));
		// The one argument fills the text's placeholder.
		assertEquals("Route to Orsund", MessageStrings.format("LINFO_NAVIGATION_HELP", new String[] { "Orsund" }));
		// An unknown key comes back unchanged, not null or empty.
		assertEquals("NO_SUCH_KEY", MessageStrings.get("NO_SUCH_KEY"));

		PrefStore.open(app, "i18n").put("CMD_OK", "Okay");
		// The overlay takes effect only once load reads the "i18n" store again.
		MessageStrings.load(app);
		assertEquals("Okay", MessageStrings.get("CMD_OK"));
		// the table is static: leave the shipped texts for the tests after this one
		PrefStore.delete(app, "i18n");
		MessageStrings.load(app);
	}

	/** Times past midnight (2405) wrap; durations are shown in hours and minutes. */
	@Test
	public void timesPastMidnightWrap() {
		// 2405 is hhmm past the day's end: 24:05 wraps to 00:05.
		assertEquals("00:05", MessageStrings.formatTime(2405));
		// 125 minutes is 2 h 05 min, with the minutes padded to two digits.
		assertEquals("2 h 05 min", MessageStrings.formatDuration(125, true));
	}
}
