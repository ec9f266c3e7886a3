/*
 * A point with integer x and y in micro-degrees, the unit PolylineDecoder returns.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCICoord {
	@Expose
	private int x;
	@Expose
	private int y;

	public int getX() {
		return this.x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return this.y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
