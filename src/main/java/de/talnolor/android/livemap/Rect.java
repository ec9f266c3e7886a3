/*
 * Grid rectangle between a top-left and a bottom-right GridPoint, with the top edge at the larger
 * y.
 */
package de.talnolor.android.livemap;

class Rect {
	final TileCalculator owner;
	GridPoint topLeft;
	GridPoint bottomRight;

	public Rect(TileCalculator owner, GridPoint topLeft, GridPoint bottomRight) {
		this.owner = owner;
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
	}

	/**
	 * True when rect lies inside this rectangle or on its edges.
	 */
	public boolean containsBox(Rect rect) {
		return topLeft.y >= rect.topLeft.y && topLeft.x <= rect.topLeft.x
				&& bottomRight.y <= rect.bottomRight.y
				&& bottomRight.x >= rect.bottomRight.x;
	}
}
