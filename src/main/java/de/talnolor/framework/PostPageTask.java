package de.talnolor.framework;

/**
 * Shows a page over the current stack as the overlay page; it is on no stack. A dialog page shows its dialog.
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
		// a dialog page has no view of its own: it shows as its dialog over the current page
		if (page instanceof DialogPage) {
			new PostActionTask(app, (DialogPage) page).run();
			return;
		}
		// Both are set before showCurrentPage runs; currentPage is only updated afterwards, and
		// the title follows it.
		app.overlayPage = page;
		app.pendingPage = page;
		app.showCurrentPage();
		app.currentPage = page;
		app.updateTitle();
	}
}
