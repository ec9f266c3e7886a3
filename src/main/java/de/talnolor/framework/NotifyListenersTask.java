package de.talnolor.framework;

/**
 * Meldet einen Wechsel des Stacks (Modus) an alle angemeldeten Listener, im UI-Thread.
 */
class NotifyListenersTask implements Runnable {

	final TalnolorBaseApp app;
	final String oldMode;
	final String newMode;

	NotifyListenersTask(TalnolorBaseApp app, String oldMode, String newMode) {
		this.app = app;
		this.oldMode = oldMode;
		this.newMode = newMode;
	}

	@Override
	public void run() {
		// Each listener gets the stack names from before and after the change.
		for (ModeChangeListener l : app.taskListeners) {
			l.onModeChanged(oldMode, newMode);
		}
	}
}
