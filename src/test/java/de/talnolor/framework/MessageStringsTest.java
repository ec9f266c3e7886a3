package de.talnolor.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageStringsTest {

	/** A key without a text comes back as it is (UrlBuilder.localizeUrl relies on this). */
	@Test
	public void missingKeyGivesTheKey() {
		assertEquals("NO_SUCH_KEY_IN_ANY_TABLE", MessageStrings.get("NO_SUCH_KEY_IN_ANY_TABLE"));
	}

	@Test
	public void formatFillsPlaceholdersOfAMissingKeyToo() {
		assertEquals("in 5", MessageStrings.format("in {0}", new String[] { "5" }));
	}

	@Test
	public void timesPastMidnightWrap() {
		assertEquals("00:05", MessageStrings.formatTime(1445));
		assertEquals("2 h 05 min", MessageStrings.formatDuration(125, true));
	}
}
