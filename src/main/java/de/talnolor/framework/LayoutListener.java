/*
 * Runs on every global layout: it divides the root view's width by total_column_count, applies
 * that width to each child of the content container, and remembers it in columnWidth. For example,
 * 1200 pixels over 3 columns gives each column 400.
 */
package de.talnolor.framework;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Sizes the tablet columns: each column is the content width divided by total_column_count.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final TalnolorBaseApp app;

	LayoutListener(TalnolorBaseApp app) {
		this.app = app;
	}

	@Override
	public void onGlobalLayout() {
		int total = app.getResources().getInteger(de.talnolor.android.tim.R.integer.total_column_count);
		int width = app.rootView.getWidth() / total;
		// Skipping a zero or unchanged width avoids re-applying layout params on every layout
		// pass.
		if (width > 0 && width != app.columnWidth) {
			app.columnWidth = width;
			for (int i = 0; i < app.contentContainer.getChildCount(); i++) {
				ViewGroup.LayoutParams lp = app.contentContainer.getChildAt(i).getLayoutParams();
				lp.width = width;
				app.contentContainer.getChildAt(i).setLayoutParams(lp);
			}
		}
	}
}
