package de.talnolor.framework;

import android.view.animation.Animation;

/**
 * When the column animation ends, the columns scroll again and the follow-up task runs.
 */
class AnimationEndListener implements Animation.AnimationListener {
	final TalnolorBaseApp app;
	final Runnable finish;

	AnimationEndListener(TalnolorBaseApp app, Runnable finish) {
		this.app = app;
		this.finish = finish;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		app.contentScrollView.setScrollable(true);
		if (finish != null) {
			finish.run();
		}
	}
}
