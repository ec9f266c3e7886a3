package de.talnolor.android.livemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.talnolor.main.TimeOfDay;

@RunWith(RobolectricTestRunner.class)
public class TileCalculatorTest {

	/** A map area inside the grid bounds becomes at most four equal tiles of one zoom that together cover it. */
	@Test
	public void areaInsideBoundsSplitsIntoCoveringTiles() {
		TimeOfDay time = new TimeOfDay();
		// from is the top-left corner, so its y is the larger one.
		GridPoint from = new GridPoint(9000000, 50200000), to = new GridPoint(9300000, 50000000);
		List<Request> tiles = new TileCalculator().splitRequest(new Request(from, to, time));
		assertTrue(tiles.size() >= 1 && tiles.size() <= 4);
		int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE, top = Integer.MIN_VALUE, bottom = Integer.MAX_VALUE;
		Request first = tiles.get(0);
		for (Request t : tiles) {
			// Each tile keeps the same time object as the request.
			assertEquals(time, t.context);
			// one zoom: every tile has the same size, far smaller than the bounds
			assertEquals(first.to.x - first.from.x, t.to.x - t.from.x, 1);
			assertEquals(first.from.y - first.to.y, t.from.y - t.to.y, 1);
			assertTrue(t.to.x - t.from.x < 1000000);
			left = Math.min(left, t.from.x);
			right = Math.max(right, t.to.x);
			top = Math.max(top, t.from.y);
			bottom = Math.min(bottom, t.to.y);
		}
		// The tiles together must cover the whole asked area.
		assertTrue(left <= from.x && right >= to.x && top >= from.y && bottom <= to.y);
	}

	/** An area reaching out of the bounds is asked as one request for the whole bounds, with a time of its own. */
	@Test
	public void areaOutsideBoundsAsksForTheWholeBounds() {
		// x 1000000 lies left of the bounds' left edge of 1669947.
		List<Request> tiles = new TileCalculator().splitRequest(
				new Request(new GridPoint(1000000, 50200000), new GridPoint(9300000, 50000000), null));
		assertEquals(1, tiles.size());
		Request all = tiles.get(0);
		assertEquals(1669947, all.from.x);
		assertEquals(55504938, all.from.y);
		assertEquals(17050806, all.to.x);
		assertEquals(47310457, all.to.y);
		// The request had no time, yet the whole-bounds request gets one.
		assertNotNull(all.context);
	}
}
