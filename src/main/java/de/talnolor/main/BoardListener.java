package de.talnolor.main;

/**
 * Called by a DelayedTask when its timer fires.
 */
public interface BoardListener {
	/**
	 * The delay is passed on as the firing task gives it.
	 */
	public void trigger(int delay);
}
