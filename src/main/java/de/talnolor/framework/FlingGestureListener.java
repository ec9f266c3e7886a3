/*
 * Forwards fling gestures to the visible page when that page is a StartScreen, and returns the
 * page's result. For any other page the fling is not consumed.
 */
package de.talnolor.framework;

import android.view.GestureDetector;
import android.view.MotionEvent;

class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
	final TalnolorBaseApp app;

	FlingGestureListener(TalnolorBaseApp app) {
		this.app = app;
	}

	@Override
	public boolean onFling(MotionEvent e1,
			MotionEvent e2, float velocityX, float velocityY) {
		boolean hidden = false;
		if (this.app.getVisiblePage(false) instanceof StartScreen) {
			hidden = ((StartScreen) this.app.getVisiblePage(false)).onFling(e1, e2, velocityX,
					velocityY);
		}
		return hidden;
	}
}
