package de.talnolor.main;

/**
 * Receives the positions of a GPS tracking run (coordinates in millionths of a degree).
 */
public interface GpsListener {

	/** The first fix, or 0,0 when none came in the first-fix time. */
	public void onFirstFix(int y, int x, float accuracy);

	/**
	 * Each later fix, in the same units as onFirstFix.
	 */
	public void onPositionUpdate(int y, int x, float accuracy);

	public void onStatus(int status);

	/**
	 * Called when the tracked position is no longer received.
	 */
	public void onLost();
}
