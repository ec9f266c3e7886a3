/*
 * Shows a dialog page's dialog unless the app is finishing, first recording it as
 * AppConfig.shownDialog.
 */
package de.talnolor.framework;

/**
 * Shows the dialog of a dialog page.
 */
class PostActionTask implements Runnable {
	final TalnolorBaseApp app;
	final DialogPage page;

	PostActionTask(TalnolorBaseApp app, DialogPage page) {
		this.app = app;
		this.page = page;
	}

	@Override
	public void run() {
		if (!app.isFinishing()) {
			AppConfig.shownDialog = page.getDialog();
			AppConfig.shownDialog.show();
		}
	}
}
