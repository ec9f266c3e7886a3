/*
 * On the UI thread, hides the activity's splash screen and sets the window background to the
 * splash color resource.
 */
package de.talnolor.framework;

import de.talnolor.android.tim.R;

class SplashRunnable implements Runnable {
	final AppStartTask parent;

	SplashRunnable(AppStartTask task) {
		this.parent = task;
	}

	public void run() {
		parent.activity.splashScreen.hide();

		parent.activity.getWindow().getDecorView()
				.setBackgroundColor(parent.activity.getResources().getColor(R.color.haf_splash));
	}
}
