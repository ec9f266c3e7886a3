// Stand-in for the native kernel's date handle (a day as yyyymmdd).
package de.talnolor.kernel;

public class KernelCoords {
	private int date;

	public KernelCoords() {
	}

	public KernelCoords(int yyyymmdd) {
		date = yyyymmdd;
	}

	public int getDate() {
		return date;
	}

	public void release() {
		date = 0;
	}
}
