package de.talnolor.main;

/**
 * Receives the date or time chosen in a picker (null when nothing was chosen).
 */
public interface DateSetListener {
	/**
	 * time is null when nothing was chosen, so implementations test it first.
	 */
	public void onTimeSelected(TimeOfDay time, boolean flag);
}
