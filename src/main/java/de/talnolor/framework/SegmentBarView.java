/*
 * Draws a horizontal bar of coloured line segments with an icon at the start of each segment.
 * Segment positions are scaled from the chart's start and end positions and its total length to
 * the view's width. All data is read from the shared SegmentChart. onMeasure keeps the width the
 * parent offers and fixes the height to barHeight plus vertical padding.
 */
package de.talnolor.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class SegmentBarView extends View {

	final SegmentChart chart;
	
	SegmentBarView(SegmentChart chart, Context controller) {
		super(controller);
		this.chart = chart;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint colorPaint = new Paint();
		colorPaint.setStrokeWidth(4f * this.chart.tabNavigator.getTalnolorApp().getResources().getDisplayMetrics().density);
		int emptySpace = getWidth() - getPaddingLeft() - getPaddingRight();
		// Reserves the first icon's width plus 4 px so that the last icon fits. The first icon's
		// size is also used to centre every line.
		emptySpace = emptySpace - (this.chart.icons.elementAt(0).getWidth() + 4);
			// Positions scale linearly: for example, an end of 50 with a totalLength of 100 on 400
			// px gives 200.
			int endOfLine = (this.chart.segmentEnds.elementAt((this.chart.segmentEnds.size() - 1)).intValue() * emptySpace / this.chart.totalLength);
			// pixel positions of the segment boundaries, widened so that every icon fits
			int[] segStarts = new int[this.chart.icons.size() + 1];
			int last = 0;
			for (int i = 0; i < this.chart.icons.size(); i++) {
				segStarts[i] = this.chart.segmentStarts.elementAt(i).intValue() * emptySpace / this.chart.totalLength;
				// A start never moves left of the previous boundary.
				if (last > segStarts[i]) segStarts[i] = last;
				segStarts[i + 1] = this.chart.segmentEnds.elementAt(i).intValue() * emptySpace / this.chart.totalLength;
				if (i + 1 < this.chart.icons.size()) segStarts[i + 1] = this.chart.segmentStarts.elementAt(i + 1).intValue()
						* emptySpace / this.chart.totalLength;
				// A segment narrower than its icon is widened to the icon width, which pushes
				// later boundaries to the right.
				if (segStarts[i + 1] - segStarts[i] < this.chart.icons.elementAt(i).getWidth()) segStarts[i + 1] = segStarts[i]
						+ this.chart.icons.elementAt(i).getWidth();
				last = segStarts[i + 1];
			}
			// push boundaries back from the end so nothing runs past the line's end
			for (int i = this.chart.icons.size(); i >= 0; i--) {
				if (segStarts[i] > endOfLine) segStarts[i] = endOfLine;
				// Each earlier boundary may reach at most one icon width before the next, so icons
				// crowded at the end shift left.
				endOfLine = segStarts[i] - this.chart.icons.elementAt(0).getWidth();
			}
			// Shifts every boundary so that the first one sits at 0.
			int zero = -segStarts[0];
			for (int i = 0; i <= this.chart.icons.size(); i++) {
				segStarts[i] = segStarts[i] + zero;
			}
			int left = getPaddingLeft();
			int top = getPaddingTop();
			for (int i = 0; i < this.chart.icons.size(); i++) {
				colorPaint.setColor(this.chart.segmentColors.elementAt(i).intValue());
				// Lines run through the vertical middle of the icon row, from one boundary's icon
				// centre to the next.
				canvas.drawLine(left + segStarts[i] + (this.chart.icons.elementAt(0).getWidth() + 4) / 2, top
						+ (this.chart.icons.elementAt(0).getHeight() + 4) / 2, left + segStarts[i + 1]
						+ (this.chart.icons.elementAt(0).getWidth() + 4) / 2, top + (this.chart.icons.elementAt(0).getHeight() + 4) / 2,
						colorPaint);
			}
			for (int i = 0; i < this.chart.icons.size(); i++) {
				// Icons are drawn after the lines so they sit on top; the 2 px offset matches the
				// 4 px margin.
				canvas.drawBitmap(this.chart.icons.elementAt(i), left + segStarts[i] + 2, top + 2, colorPaint);
			}
		}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int totalWidth = getMeasuredWidth();
		// Width comes from the parent's measure spec; only the height is overridden.
		int totalHeight = getPaddingBottom() + getPaddingTop() + this.chart.barHeight;
		setMeasuredDimension(totalWidth, totalHeight);
	}
}
