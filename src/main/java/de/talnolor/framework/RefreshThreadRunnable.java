/*
 * Runs on a background thread and posts a RefreshContentRunnable, so the fragment's content
 * refresh happens on the UI thread.
 */
package de.talnolor.framework;

class RefreshThreadRunnable implements Runnable {
	final TalnolorFragment fragment;

	RefreshThreadRunnable(TalnolorFragment parent) {
		this.fragment = parent;
	}

	@Override
	public void run() {
		fragment.talnolorContext.getTalnolorApp().runOnUiThread(
				new RefreshContentRunnable(this));
	}
}
