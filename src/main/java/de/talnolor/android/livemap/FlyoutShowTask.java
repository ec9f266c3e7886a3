package de.talnolor.android.livemap;

/**
 * Puts the child into the panel that is now on screen and shows its title.
 */
class FlyoutShowTask implements Runnable {
	final FlyoutView flyout;

	FlyoutShowTask(FlyoutView flyout) {
		this.flyout = flyout;
	}

	public void run() {
		// Without a child, only the title is updated.
		if (flyout.child != null)
			flyout.setChild(flyout.child);
		flyout.talnolorContext.getTalnolorApp().updateTitle();
	}
}
