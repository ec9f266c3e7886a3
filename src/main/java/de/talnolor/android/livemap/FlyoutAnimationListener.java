/*
 * Only onAnimationEnd acts: it reads the flyout's fields to decide how to hide the panel.
 */
package de.talnolor.android.livemap;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the flyout's panel once its fly-out animation has ended.
 */
class FlyoutAnimationListener implements Animation.AnimationListener {
	final FlyoutView flyout;

	FlyoutAnimationListener(FlyoutView flyout) {
		this.flyout = flyout;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		// GONE also frees the panel's layout space, while INVISIBLE keeps it.
		flyout.contentView2.setVisibility(flyout.invisibleOnHide ? View.GONE : View.INVISIBLE);
	}
}
