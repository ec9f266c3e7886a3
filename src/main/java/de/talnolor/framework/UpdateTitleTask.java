package de.talnolor.framework;

/**
 * Marks the current stack in the drawer, list and tab navigation (the drawer also sets the
 * title) and rebuilds the options menu.
 */
class UpdateTitleTask implements Runnable {
	final TalnolorBaseApp app;

	UpdateTitleTask(TalnolorBaseApp app) {
		this.app = app;
	}

	@Override
	public void run() {
		String key = app.getCurrentStackName();
		// Any of the three navigations may be null and is then skipped.
		if (app.navDrawer != null) {
			app.navDrawer.selectItem(key);
		}
		if (app.tabNavigator != null) {
			app.tabNavigator.selectKey(key);
		}
		if (app.stackNavigator != null) {
			app.stackNavigator.selectKey(key);
		}
		// The options menu is rebuilt even when no navigation exists.
		app.supportInvalidateOptionsMenu();
	}
}
