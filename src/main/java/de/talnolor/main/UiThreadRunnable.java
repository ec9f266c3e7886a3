package de.talnolor.main;

/**
 * Told by a ConnectionOverview whether loading further connections succeeded.
 */
public interface UiThreadRunnable {
	/**
	 * Called when further connections were loaded; onFailure is called otherwise.
	 */
	public void onSuccess();

	public void onFailure();
}
