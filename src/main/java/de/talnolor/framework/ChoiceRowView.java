/*
 * Builds a clickable row of paired elements. Each column stacks one left and one right element
 * vertically, and the columns sit side by side. The whole row is framed between a top image and a
 * bottom image. createLayout assembles the nested layouts and stores them in inherited fields. A
 * click on the last column's left field sends the stored menu entry to the menu handler.
 */
package de.talnolor.framework;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class ChoiceRowView extends JourneyStop {

	/**
	 * Parallel arrays: index i of each goes into column i. Neither may be null, because
	 * createLayout reads both lengths.
	 */
	JourneyStop[] leftElements = null;
	JourneyStop[] rightElements = null;

	// Menu-Eintrag, der beim Klick ausgeloest wird
	private MenuEntry menuEntry;
	private MenuHandler menuHandler;

	public ChoiceRowView(TalnolorContext talnolorContext, 
			JourneyStop[] leftElements,
			JourneyStop[] rightElements, MenuEntry menuentry,
			MenuHandler menuHandler) {
		super(talnolorContext,  "");
		this.leftElements = leftElements;
		this.rightElements = rightElements;

		this.menuEntry = menuentry;
		this.menuHandler = menuHandler;
	}

	@Override
	public LinearLayout createLayout(int screen) {

		contentLayout = new LinearLayout(tabNavigator.getTalnolorApp());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.LEFT);
		contentLayout.setId(screen);

		int background = getBackgroundResource();
		if (background != 0) {
			contentLayout.setBackgroundResource(background);
		}

		LinearLayout stops = new LinearLayout(tabNavigator.getTalnolorApp());
		stops.setGravity(Gravity.CENTER);
		stops.setOrientation(LinearLayout.HORIZONTAL);
		stops.setDuplicateParentStateEnabled(true);

		// The column count is the longer array's length. For example, 3 left and 2 right elements
		// give 3 columns, and the last column holds only a left element.
		int rowcount = Math.max(leftElements.length, rightElements.length);
		for (int i = 0; i < rowcount; i++) {
			LinearLayout subRows = new LinearLayout(tabNavigator.getTalnolorApp());
			subRows.setGravity(Gravity.CENTER_VERTICAL);
			subRows.setOrientation(LinearLayout.VERTICAL);
			subRows.setDuplicateParentStateEnabled(true);

			if (i < leftElements.length) {
				subRows.addView(leftElements[i].createView(screen, true));
			}
			if (i < rightElements.length) {
				subRows.addView(rightElements[i].createView(screen, true));
			}

			// When reversed, every column is inserted at index 0, so the columns end up in reverse
			// order. Otherwise each column is placed at its own index.
			int child_index = ((reversed) ? 0 : i);
			// All columns except the last share the width equally (width 0, weight 1). The last
			// column wraps its content and takes full height, unless it is the only column, in
			// which case it is weighted like the others.
			if ((rowcount == 1) || (i < (rowcount - 1))) {
				stops.addView(subRows, child_index,
						new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			} else {
				stops.addView(subRows, child_index,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.FILL_PARENT, 0));
				
				// Only the left element of the last column gets this view as its click listener,
				// and only when there are at least two columns.
				if (i < leftElements.length) {
					leftElements[i].getFieldView().setOnClickListener(this);
				}
			}
		}

		int stops_width;
		int stops_height;
			stops_width = (isFillWidth()) ? LinearLayout.LayoutParams.FILL_PARENT
					: LinearLayout.LayoutParams.WRAP_CONTENT;

			stops_height = LinearLayout.LayoutParams.FILL_PARENT;
		
		// The row of columns has weight 1, so it shares height equally with each currentPage view
		// added below it.
		contentLayout.addView(stops, new LinearLayout.LayoutParams(stops_width, stops_height, 1));

		if (currentPage != null) {
			for (int i = 0; i < currentPage.length; i++) {
				contentLayout.addView(
						currentPage[i].createView(screen, true),
						new LinearLayout.LayoutParams(
								(isFillWidth()) ? LinearLayout.LayoutParams.FILL_PARENT
										: LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.FILL_PARENT, 1));
			}
		}

			// Top image. It is hidden or shown by isTopImageVisible, but it is always added to the
			// outer layout.
			layoutBusy = new ImageView(tabNavigator.getTalnolorApp());
			layoutBusy
					.setBackgroundResource(getTopImageResource());

			if (isTopImageVisible()) {
				layoutBusy.setVisibility(View.VISIBLE);
			} else {
				layoutBusy.setVisibility(View.GONE);
			}

			rootView = new ImageView(tabNavigator.getTalnolorApp());

			rootView.setBackgroundResource(getBottomImageResource());

			if (isBottomImageVisible()) {
				rootView.setVisibility(View.VISIBLE);
			} else {
				rootView.setVisibility(View.GONE);
			}

		

		// Outer vertical layout: top image at index 0, then the content, then the bottom image. It
		// is kept in outerLayout and returned.
		LinearLayout ll = new LinearLayout(tabNavigator.getTalnolorApp());

		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity((isLeftAligned()) ? Gravity.LEFT : Gravity.RIGHT);
		ll.setId(screen);
		ll.addView(layoutBusy, 0,
				new LinearLayout.LayoutParams((isFillWidth()) ? LinearLayout.LayoutParams.FILL_PARENT
								: LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.addView(contentLayout, new LinearLayout.LayoutParams(
				(isFillWidth()) ? LinearLayout.LayoutParams.FILL_PARENT
						: LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		ll.addView(rootView, new LinearLayout.LayoutParams(
				(isFillWidth()) ? LinearLayout.LayoutParams.FILL_PARENT
						: LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		outerLayout = ll;

		

		return ll;
	}

	@Override
	public void onClick(View v) {
		// The clicked view is ignored. The same menu entry is sent every time, with no parent
		// fragment.
		menuHandler.onCommand(menuEntry, null);
	}

}
