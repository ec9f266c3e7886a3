package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocationTest {

	/** Favourites, history and stored requests keep a station as serialize(); parse must give back its id. */
	@Test
	public void stationIdSurvivesSerializeAndParse() {
		// The station has id 8000105 and coordinates in millionths of a degree, 13.369 E and
		// 52.525 N.
		Location station = new Location("Hauptbahnhof", 8000105, 13369000, 52525000);
		station.setDisplayName("Hbf");
		station.setPriority(3);
		Location back = Location.parse(station.getName(), station.serialize());
		assertEquals(8000105, back.parseId());
		assertEquals(station.getRequestParams(), back.getRequestParams());
		// The location type, display name and priority must also come back unchanged.
		assertEquals(1, back.getLocType());
		assertEquals(13369000, back.getCoordX());
		assertEquals(52525000, back.getCoordY());
		assertEquals("Hauptbahnhof", back.getName());
		assertEquals("Hbf", back.getDisplayName());
		assertEquals(3, back.getPriority());
	}

	/** parseId takes plain numeric params, the L= field of point params, and 0 without an id. */
	@Test
	public void parseIdReadsPlainOrLFieldOrNone() {
		assertEquals(8000105, new Location("A", "8000105").parseId());
		// In @-separated params the id is read from the L= field alone.
		assertEquals(4711, new Location("B", "A=1@O=B@L=4711@X=1@Y=2").parseId());
		Location address = new Location("C", 10, 20);
		// A location built from coordinates only has no id, so it reads 0.
		assertEquals(0, address.parseId());
		Location noParams = Location.parse("D", new Location("D").serialize());
		// A location without params stays without them after the round trip, and its id reads 0.
		assertNull(noParams.getRequestParams());
		assertEquals(0, noParams.parseId());
	}
}
