// Stand-in for the native kernel's time handle (minutes after midnight).
package de.talnolor.kernel;

public class KernelTime {
	private int minutes;

	public KernelTime() {
	}

	public KernelTime(int minutes) {
		this.minutes = minutes;
	}

	public int getMinutes() {
		return minutes;
	}

	public void release() {
		minutes = 0;
	}
}
