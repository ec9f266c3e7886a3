package de.talnolor.hci;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an encoded polyline (HCIPolylineEncoding.GPA): per point the latitude (Y) and then the
 * longitude (X) change in 1e-5 degrees, each as 5-bit chunks offset by 63, where 0x20 marks a
 * following chunk and the lowest bit the sign. The points come back as {x, y} in micro-degrees,
 * the unit of HCICoord.
 */
public class PolylineDecoder {

	public List<int[]> decode(String encoded) {
		List<int[]> points = new ArrayList<int[]>();
		int x = 0;
		int y = 0;
		int i = 0;
		// A null or empty string gives an empty list.
		while (encoded != null && i < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int result = 0;
				int shift = 0;
				int b;
				do {
					// Input that ends in the middle of a value throws
					// StringIndexOutOfBoundsException.
					b = encoded.charAt(i++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zigzag decoding: 1 gives -1, 2 gives 1, 3 gives -2.
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			y += delta[0];
			x += delta[1];
			// ×10 turns 1e-5 degrees into micro-degrees, for example 5012345 becomes 50123450.
			points.add(new int[] { x * 10, y * 10 });
		}
		return points;
	}
}
