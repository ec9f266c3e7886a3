package de.talnolor.android;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import de.talnolor.framework.TalnolorFragment;

/**
 * Resizes the tablet column area beside the map. In portrait left is the share of the width the
 * columns take (0 hides them); in landscape left and right are the column counts of the columns
 * and of the map.
 */
public class ColumnAnimation extends Animation {
	private final View columns;
	private final int fromWidth;
	private final int toWidth;

	public ColumnAnimation(View columns, TalnolorFragment map, float left, float right, int orientation) {
		this.columns = columns;
		this.fromWidth = columns.getLayoutParams().width;
		// The parent's width is read at construction. Before layout it is 0, and the target
		// becomes 1 px.
		int total = ((View) columns.getParent()).getWidth();
		// Portrait, or no counts to divide by: left is a share, so 0.4 of 1000 px gives 400.
		// Landscape: left 1 and right 2 on 900 px give 300.
		if (orientation == Configuration.ORIENTATION_PORTRAIT || left + right <= 0) {
			// The target width is never below 1 px.
			toWidth = Math.max(1, (int) (left * total));
		} else {
			toWidth = Math.max(1, (int) (total * left / (left + right)));
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = columns.getLayoutParams();
		// Linear from the start width to the target as interpolatedTime runs from 0 to 1.
		lp.width = fromWidth + (int) ((toWidth - fromWidth) * interpolatedTime);
		columns.setLayoutParams(lp);
	}
}
