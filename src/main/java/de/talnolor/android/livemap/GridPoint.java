/*
 * Mutable pair of int grid coordinates, used for tile corners and request ends.
 */
package de.talnolor.android.livemap;

public class GridPoint {

	public int x;
	public int y;

	public GridPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
