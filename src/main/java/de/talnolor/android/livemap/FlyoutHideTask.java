package de.talnolor.android.livemap;

/**
 * Takes the hidden child's title out of the title bar.
 */
class FlyoutHideTask implements Runnable {
	final FlyoutView flyout;

	FlyoutHideTask(FlyoutView flyout) {
		this.flyout = flyout;
	}

	public void run() {
		// Only the title is updated; the panel is left as it is.
		flyout.talnolorContext.getTalnolorApp().updateTitle();
	}
}
