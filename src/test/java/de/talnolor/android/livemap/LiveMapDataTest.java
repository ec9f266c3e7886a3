package de.talnolor.android.livemap;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;
import de.talnolor.main.Location;

@RunWith(RobolectricTestRunner.class)
public class LiveMapDataTest {

	private final TalnolorContext ctx = new TestContext();

	/** The start loads the two bundled tables: stations with id and position, tracks as point lines; header lines are skipped. */
	@Test
	public void loadsStationsAndTracksOfTheBundledTables() {
		LiveMapData data = LiveMapData.getInstance(ctx);
		// Paths are resources from the classpath root.
		data.load("/haf_livemapstations.csv", "/haf_livemaprealgraph.csv");
		Vector<Location> stations = data.getStations();
		// Twelve stations, with the header line not counted.
		assertEquals(12, stations.size());
		Location hbf = stations.get(0);
		assertEquals("Orsund Hauptbahnhof", hbf.getName());
		assertEquals(9100001, hbf.parseId());
		assertEquals(9100000, hbf.getCoordX());
		assertEquals(50100000, hbf.getCoordY());
		Vector<MapLayer> tracks = data.getTracks();
		assertEquals(12, tracks.size());
		// The first track runs through three points, the last at the main station's x.
		MapItem[] line = tracks.get(0).getItems();
		assertEquals(3, line.length);
		assertEquals(9020000, line[0].x);
		assertEquals(50140000, line[0].y);
		assertEquals(9100000, line[2].x);
	}

	/** Loading again replaces the old network; a table that is not there leaves its part empty. */
	@Test
	public void missingTableLeavesItsPartEmpty() {
		LiveMapData data = LiveMapData.getInstance(ctx);
		data.load("/haf_livemapstations.csv", "/haf_livemaprealgraph.csv");
		// The second load replaces the first: stations load again, and the missing graph gives no
		// tracks, neither the old ones nor an exception.
		data.load("/haf_livemapstations.csv", "/no_such_graph.csv");
		assertEquals(12, data.getStations().size());
		assertEquals(0, data.getTracks().size());
	}
}
