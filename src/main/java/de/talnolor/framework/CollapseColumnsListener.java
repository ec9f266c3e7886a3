package de.talnolor.framework;

/**
 * After the column count animation: drops the columns from index drop on.
 */
class CollapseColumnsListener implements Runnable {
	final TalnolorBaseApp app;
	final int drop;

	CollapseColumnsListener(TalnolorBaseApp app, int drop) {
		this.app = app;
		this.drop = drop;
	}

	@Override
	public void run() {
		// This runs only after the animation, so the columns vanish once it has ended.
		app.removeColumnsFrom(drop);
		app.contentScrollView.reset();
	}
}
