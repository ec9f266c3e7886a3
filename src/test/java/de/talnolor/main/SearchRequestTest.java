/*
 * Round-trips SearchRequest through getBytes and the byte constructor, and through serialize and
 * the string constructor, then checks that the set fields come back. The stored texts include a
 * newline and a backslash, which tests escaping in the stored form. The board test also checks
 * that getContext keeps places, time and filters but drops the options.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SearchRequestTest {

	/** The app stores requests (history, favourites, widget, last request) as getBytes() and reads them back. */
	@Test
	public void storedRequestReadsBackWhole() {
		SearchRequest sr = new SearchRequest(new Location("Nord", 100, 1, 2), new Location("Am Markt\n3", 5, 6),
				TimeOfDay.of(20260615, 2330));
		// The via is set at index 1. After reading back, getVia(0) is null, yet getViaLocations
		// lists it first.
		sr.setVia(1, new Location("Mitte", "A=1@O=Mitte@L=7@"));
		sr.setDeparture(false);
		sr.setProducts("1101");
		sr.setDirection("C:\\new");
		sr.setBicycle(true);
		sr.setMaxChanges(2);
		sr.setMinChangeTime(5);
		sr.setSyncState(2);
		sr.setRequestType("REQTYPE1");
		SearchRequest back = new SearchRequest(sr.getBytes());
		// Comparing the whole serialized form catches any field lost in the round trip; the
		// asserts below pin single fields.
		assertEquals(sr.serialize(), back.serialize());
		assertEquals(100, back.getStart().parseId());
		assertEquals("Am Markt\n3", back.getDestination().getName());
		assertEquals("C:\\new", back.getDirection());
		assertEquals(5, back.getDestination().getCoordX());
		assertNull(back.getVia(0));
		assertEquals(7, back.getViaLocations()[0].parseId());
		assertEquals(TimeOfDay.of(20260615, 2330), back.getTime());
		assertFalse(back.isDeparture());
		assertTrue(back.isBicycle());
		assertEquals(2, back.getMaxChanges());
		// The value set with setSyncState comes back through getState.
		assertEquals(2, back.getState());
		assertEquals("REQTYPE1", back.getRequestType());
	}

	/** A board request keeps its direction filters; getContext drops the options but keeps places and time. */
	@Test
	public void boardFiltersKeptAndContextWithoutOptions() {
		// A board request has no destination, which back.getDestination() confirms is still null
		// after reading.
		SearchRequest sr = new SearchRequest(new Location("Nord", "100"), (Location) null, TimeOfDay.of(20260615, 800));
		sr.setType(1);
		sr.setStops(new Location[] { new Location("Sued", "200") });
		sr.setDirectOnly(true);
		SearchRequest back = new SearchRequest(sr.serialize());
		assertEquals(1, back.getType());
		assertEquals("Sued", back.getFilterStop());
		assertEquals(200, back.getStops()[0].parseId());
		assertNull(back.getDestination());
		assertEquals(0, back.getMaxChanges());
		SearchRequest ctx = new SearchRequest(sr.getContext());
		// Max changes read 0 after the full round trip but -1 from the context, which drops the
		// options.
		assertEquals(-1, ctx.getMaxChanges());
		assertEquals("Sued", ctx.getFilterStop());
		assertEquals(sr.getTime(), ctx.getTime());
	}
}
