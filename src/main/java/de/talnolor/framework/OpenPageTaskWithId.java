package de.talnolor.framework;

/**
 * Puts a page on a stack and makes that stack current without showing the page yet; each such
 * request gets the next request id.
 */
class OpenPageTaskWithId implements Runnable {
	final TalnolorBaseApp app;
	final String stackName;
	final TalnolorFragment anchor;
	final TalnolorFragment page;
	final int flags;

	OpenPageTaskWithId(TalnolorBaseApp app, String stackName, TalnolorFragment anchor, TalnolorFragment page, int flags) {
		this.app = app;
		this.stackName = stackName;
		this.anchor = anchor;
		this.page = page;
		this.flags = flags;
	}

	@Override
	public void run() {
		// Counted up before the page is placed; no page is shown here.
		app.pendingRequestId++;
		// Without a name the current stack takes the page; no stack is searched for the anchor.
		OpenPageTask.place(app, stackName != null ? stackName : app.currentStackName, page, anchor, flags);
	}
}
