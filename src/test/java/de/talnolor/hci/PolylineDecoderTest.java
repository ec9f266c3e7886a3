/*
 * Checks that PolylineDecoder turns an encoded polyline into a list of integer points, longitude
 * first, and that an empty input gives an empty list.
 */
package de.talnolor.hci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PolylineDecoderTest {

	/** The published example of the encoded polyline algorithm: (38.5,-120.2) (40.7,-120.95) (43.252,-126.453). */
	@Test
	public void decodesLatitudeFirstToMicroDegreesXY() {
		List<int[]> points = new PolylineDecoder().decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		assertEquals(3, points.size());
		// Each pair is longitude then latitude in millionths of a degree, so 38.5 becomes
		// 38500000.
		assertArrayEquals(new int[] { -120200000, 38500000 }, points.get(0));
		assertArrayEquals(new int[] { -120950000, 40700000 }, points.get(1));
		assertArrayEquals(new int[] { -126453000, 43252000 }, points.get(2));
		assertTrue(new PolylineDecoder().decode("").isEmpty());
	}
}
