package de.talnolor.framework;

import de.talnolor.android.SelectionListener;

/**
 * Opens the stack of the navigation entry the user chose.
 */
class NavAdapter implements SelectionListener {
	final TalnolorBaseApp app;

	NavAdapter(TalnolorBaseApp app) {
		this.app = app;
	}

	@Override
	public void onSelected(String key) {
		// The selected key is taken as the name of the stack to open.
		app.openStack(key);
	}
}
