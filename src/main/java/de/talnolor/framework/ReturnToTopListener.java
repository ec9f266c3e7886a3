package de.talnolor.framework;

/**
 * After scrolling back to the first columns: the stack keeps only the visible pages.
 */
class ReturnToTopListener implements Runnable {
	final TalnolorBaseApp app;

	ReturnToTopListener(TalnolorBaseApp app) {
		this.app = app;
	}

	@Override
	public void run() {
		// The current stack is trimmed to the visible column count before the columns beyond it
		// are removed.
		app.stacksByName.get(app.currentStackName).setSize(app.visibleColumns);
		app.removeColumnsFrom(app.visibleColumns);
		app.updateTitle();
	}
}
