/*
 * Holds the segment vectors and the total length as package fields for SegmentBarView to read, and
 * works out the bar height once, in the constructor.
 */
package de.talnolor.framework;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.util.Vector;

/**
 * Eine Zeile mit einem Balken der Abschnitte (Start, Ende, Farbe, Icon je Abschnitt), gezeichnet
 * von SegmentBarView.
 */
public class SegmentChart extends JourneyStop {

	final Vector<Bitmap> icons;
	final Vector<Integer> segmentStarts;
	final Vector<Integer> segmentEnds;
	final Vector<Integer> segmentColors;
	final int totalLength;
	final int barHeight;

	public SegmentChart(TalnolorContext context, Vector<Bitmap> icons, Vector<Integer> segmentStarts,
			Vector<Integer> segmentEnds, Vector<Integer> segmentColors, int totalLength) {
		super(context, "");
		this.icons = icons;
		this.segmentStarts = segmentStarts;
		this.segmentEnds = segmentEnds;
		this.segmentColors = segmentColors;
		this.totalLength = totalLength;
		int height = 0;
		// Height is the tallest icon plus 4 pixels, e.g. icons 20 and 24 high give 28; without
		// icons it stays 0.
		for (int i = 0; i < icons.size(); i++) {
			height = Math.max(height, icons.elementAt(i).getHeight() + 4);
		}
		this.barHeight = height;
	}

	@Override
	public LinearLayout createLayout(int id) {
		LinearLayout layout = new LinearLayout(tabNavigator.getTalnolorApp());
		layout.setId(id);
		// The bar view gets this row to read its segments, fills the row's width and sets its own
		// height.
		layout.addView(new SegmentBarView(this, tabNavigator.getTalnolorApp()), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}
}
