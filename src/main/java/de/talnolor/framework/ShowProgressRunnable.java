package de.talnolor.framework;

/**
 * helper method to execute in UI thread
 */
class ShowProgressRunnable implements Runnable {

	final AppStartTask parent;

	ShowProgressRunnable(AppStartTask parent) {
		this.parent = parent;
	}

	/**
	 * Blocks input until HideProgressRunnable re-enables it.
	 */
	public void run() {
		parent.activity.setProgressBarIndeterminateVisibility(true);
		parent.activity.setUiEnabled(false);
	}
}
