package de.talnolor.framework;

/**
 * Shows a page over the current stack as the overlay page; it is on no stack.
 */
class PostPageTask implements Runnable {
	final TalnolorBaseApp app;
	final TalnolorFragment page;

	PostPageTask(TalnolorBaseApp app, TalnolorFragment page) {
		this.app = app;
		this.page = page;
	}

	@Override
	public void run() {
		app.overlayPage = page;
		app.pendingPage = page;
		app.showCurrentPage();
		app.currentPage = page;
		app.updateTitle();
	}
}
