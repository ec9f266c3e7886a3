/*
 * Calls the fragment's onRefreshContent. RefreshThreadRunnable posts it to the UI thread.
 */
package de.talnolor.framework;

class RefreshContentRunnable implements Runnable {
	final RefreshThreadRunnable parent;

	RefreshContentRunnable(RefreshThreadRunnable parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.fragment.onRefreshContent();
	}
}
