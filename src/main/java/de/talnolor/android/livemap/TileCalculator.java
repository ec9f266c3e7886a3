/*
 * Splits a requested grid rectangle into at most four tiles aligned to a power-of-two grid over
 * fixed bounds, and returns one Request per tile. Tiles are found by halving the bounds
 * repeatedly, up to 32 divisions per axis, keeping the finest level at which the request still
 * spans no more than four tiles. A request that is not wholly inside the bounds becomes a single
 * request for the whole bounds.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.TimeOfDay;

import java.util.LinkedList;
import java.util.List;

public class TileCalculator {
	/**
	 * The top edge has the larger y, so y grows upward.
	 */
	private Rect bounds = new Rect(this, new GridPoint(1669947, 55504938),
			new GridPoint(17050806, 47310457));

	private void addRequest(List<Request> requests, Rect box, TimeOfDay context) {
		requests.add(new Request(box.topLeft, box.bottomRight, context));
	}

	/**
	 * Columns count from the left and rows from the bottom: a tile's bottom edge is row y and its
	 * top edge is row y + 1.
	 */
	private Rect subdivide(int zoom, Rect box, int x, int y) {
		int minX = box.topLeft.x;
		int maxX = box.bottomRight.x;
		int minY = box.topLeft.y;
		int maxY = box.bottomRight.y;
		return new Rect(this, new GridPoint(interpolate(zoom, minX, maxX, x),
				interpolate(zoom, maxY, minY, y + 1)), new GridPoint(
				interpolate(zoom, minX, maxX, x + 1),
				interpolate(zoom, maxY, minY, y)));
	}

	/**
	 * Returns the point value/zoom of the way from min to max, truncated; for example zoom 2 and
	 * value 1 over the x bounds give 1669947 + 7690429 = 9360376.
	 */
	private int interpolate(int zoom, int min, int max, int value) {
		double fraction = value / (double) zoom;
		return (int) ((max - min) * fraction) + min;
	}

	/**
	 * Returns the first tile index after minBA - 1 whose edges enclose value, so a value on a
	 * shared edge goes to the lower tile; when none matches, maxBA is returned.
	 */
	private int findBoundary(int zoom, int minA, int maxA, int value, int minBA,
			int maxBA) {
		int prevA = interpolate(zoom, minA, maxA, minBA);
		for (int ba = minBA + 1; ba <= maxBA; ++ba) {
			int nextA = interpolate(zoom, minA, maxA, ba);
			if (prevA <= value && value <= nextA) {
				maxBA = ba - 1;
				break;
			}
			prevA = nextA;
		}
		return maxBA;
	}

	private int findBoundaryY(int zoom, Rect box, GridPoint point, int minRangeX,
			int maxRangeX) {
		return findBoundary(zoom, box.topLeft.x, box.bottomRight.x, point.x,
				minRangeX, maxRangeX);
	}

	private int findBoundaryX(int zoom, Rect box, GridPoint point, int minRangeY,
			int maxRangeY) {
		return findBoundary(zoom, box.bottomRight.y, box.topLeft.y, point.y,
				minRangeY, maxRangeY);
	}

	private TileRange computeRange(Rect rect, Rect box) {
		int zoom = 1;
		TileRange range = new TileRange(this);
		for (int i = 1; i <= 5; ++i) {
			zoom *= 2;
			// Only the children of the previous range are searched, tile i splitting into 2i and
			// 2i + 1; rows take the request's bottom for the lower index.
			int minX = findBoundaryY(zoom, box, rect.topLeft, range.minX * 2,
					(range.maxX + 1) * 2 - 1);
			int minY = findBoundaryX(zoom, box, rect.bottomRight, range.minY * 2,
					(range.maxY + 1) * 2 - 1);

			int maxX = findBoundaryY(zoom, box, rect.bottomRight, range.minX * 2,
					(range.maxX + 1) * 2 - 1);
			int maxY = findBoundaryX(zoom, box, rect.topLeft, range.minY * 2,
					(range.maxY + 1) * 2 - 1);

			int xCount = maxX - minX + 1;
			int yCount = maxY - minY + 1;
			// A level that needs more than four tiles ends the search and the previous level is
			// kept; at zoom 2 at most four tiles exist, so the result's zoom is at least 2.
			if (xCount * yCount > 4)
				break;

			range.zoom = zoom;
			range.minX = minX;
			range.maxX = maxX;
			range.minY = minY;
			range.maxY = maxY;
		}

		return range;
	}

	private List<Rect> splitBox(Rect rect, Rect box) {
		List<Rect> splits = new LinkedList<Rect>();
		TileRange range = computeRange(rect, box);
		// Output runs column by column from the left, and within each column from the bottom row
		// up.
		for (int x = range.minX; x <= range.maxX; ++x)
			for (int y = range.minY; y <= range.maxY; ++y)
				splits.add(subdivide(range.zoom, box, x, y));
		return splits;
	}

	public List<Request> splitRequest(Request request) {
		// A missing time of day is replaced by one new TimeOfDay that all produced requests share.
		TimeOfDay context = request.context != null ? request.context
				: new TimeOfDay();
		List<Request> requests = new LinkedList<Request>();
		Rect rect = new Rect(this, request.from, request.to);
		if (bounds.containsBox(rect)) {
			List<Rect> splits = splitBox(rect, bounds);
			for (Rect box : splits)
				addRequest(requests, box, context);
		}else
			addRequest(requests, bounds, context);
		return requests;
	}
}
