package de.talnolor.framework;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * After scrolling to a new column: the pages of the columns now out of view are taken out.
 */
class AddColumnScrollListener implements Runnable {
	final TalnolorBaseApp app;

	AddColumnScrollListener(TalnolorBaseApp app) {
		this.app = app;
	}

	@Override
	public void run() {
		FragmentManager fm = app.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < app.contentContainer.getChildCount() - app.visibleColumns; i++) {
			app.removeColumnFragments(65536 + i, ft);
		}
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}
}
