/*
 * Ends the startup busy state on the UI thread: hides the progress indicator and re-enables input.
 * With an action bar configured, it also creates the bar and registers a ModeChangeHandler.
 */
package de.talnolor.framework;

/**
 * helper method to execute in UI thread
 */
class HideProgressRunnable implements Runnable {

	final AppStartTask parent;

	HideProgressRunnable(AppStartTask parent) {
		this.parent = parent;
	}

	public void run() {
		parent.activity.setProgressBarIndeterminateVisibility(false);
		parent.activity.setUiEnabled(true);

		if (AppConfig.hasActionBar) {
			parent.activity.actionBar = ViewFactory.createActionBar((TalnolorContext) parent.activity,
					(TalnolorFragment) null);
			parent.activity.addTaskListener(new ModeChangeHandler(this));
		}
	}
}
