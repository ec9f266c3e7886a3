package de.talnolor.framework;

/**
 * After scrolling back: drops the columns from index drop on, whose pages left the stack.
 */
class TrimStackListener implements Runnable {
	final TalnolorBaseApp app;
	final int drop;

	TrimStackListener(TalnolorBaseApp app, int drop) {
		this.app = app;
		this.drop = drop;
	}

	@Override
	public void run() {
		// The column at index drop is removed as well; earlier columns stay.
		app.removeColumnsFrom(drop);
	}
}
