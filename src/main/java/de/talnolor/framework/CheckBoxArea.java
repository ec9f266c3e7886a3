/*
 * Shows a labelled check box and stores its state as a two-string value array: index 0 holds the
 * value given to the constructor, and index 1 holds "1" or "0". buildLayout creates the row, the
 * column and the top and bottom image views, then calls layoutChildren to fill them.
 * layoutChildren does nothing until buildLayout has run. bindItem wires click listeners onto the
 * check box that layout created, so it must come after layout. A click updates the value array and
 * the checked flag, then notifies the bound StartScreen and its menu handler. Alignment 1 puts the
 * label in a separate clickable TextView with an optional icon; any other alignment puts it in the
 * check box text.
 */
package de.talnolor.framework;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckBoxArea extends JourneyStop implements View.OnClickListener {
	private CheckBox checkBox = null;

	private TextView textView = null;

	private ImageButtonDef icon = null;

	private StartScreen item = null;

	private String label;

	/**
	 * Kept equal to value[1] by setSelected and onClick, and pushed to the check box whenever
	 * layoutChildren rebuilds it.
	 */
	private boolean checked = false;

	private boolean editable = true;

	/**
	 * Integer read from a resource. Only 1 selects the separate-label layout; every other value
	 * puts the label inside the check box.
	 */
	private int alignment = 0;;

	public CheckBoxArea(TalnolorContext tabNavigator, String keyName, String areaName, String defaultValue) {
		super(tabNavigator, keyName);
		this.alignment = this.tabNavigator.getTalnolorApp().getResources().getInteger(
				de.talnolor.android.tim.R.haf_alignCheckbox.DEFAULT);
		this.label = keyName;
		setKey(areaName);
		// setSelected and onClick overwrite index 1 of this array in place and keep index 0.
		setValue(new String[] {defaultValue, "0"});
	}

	@Override
	public void setSelected(boolean ch) {
		// The value and view change only on a real state change, so repeated calls with the same
		// flag do nothing. The view is touched only if layout has already created it.
		if (this.checked != ch) {
			this.checked = ch;
			String[] value = (String[]) this.getValue();
			value[1] = (this.checked ? "1" : "0");
			this.setValue(value);
			if (this.checkBox != null) this.checkBox.setChecked(this.checked);
		}
	}

	public void setChecked(boolean ch) {
		setSelected(ch);
	}

	@Override
	public LinearLayout createLayout(int id) {
		return buildLayout(id, false);
	}

	@Override
	public LinearLayout buildLayout(int id, boolean full) {
		this.columnLayout = null;
		this.orientation = id;
		this.rowLayout = new LinearLayout(this.tabNavigator.getTalnolorApp());
		this.rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		this.rowLayout.setId(id);
		if (getBackgroundResource() != 0) this.rowLayout.setBackgroundResource(getBackgroundResource());
		// baseLayout and rowLayout are the same view, so the row content is what gets wrapped
		// beside sub-areas.
		this.baseLayout = this.rowLayout;
		this.columnLayout = new LinearLayout(this.tabNavigator.getTalnolorApp());
		this.columnLayout.setOrientation(LinearLayout.VERTICAL);
		this.columnLayout.setGravity(this.isLeftAligned() ? Gravity.LEFT : Gravity.RIGHT);
		this.columnLayout.setId(id);
		this.layoutBusy = new ImageView(this.tabNavigator.getTalnolorApp());
		this.layoutBusy.setBackgroundResource(getTopImageResource());
		if (this.isTopImageVisible()) this.layoutBusy.setVisibility(View.VISIBLE);
		else this.layoutBusy.setVisibility(View.GONE);
		this.rootView = new ImageView(this.tabNavigator.getTalnolorApp());
		this.rootView.setBackgroundResource(getBottomImageResource());
		if (this.isBottomImageVisible()) this.rootView.setVisibility(View.VISIBLE);
		else this.rootView.setVisibility(View.GONE);
		// The column is returned, not the row, so callers get the top image, the content and the
		// bottom image stacked vertically.
		layoutChildren();
		return this.columnLayout;
	}

	@Override
	protected void layoutChildren() {
		// Before buildLayout there is nothing to fill.
		if (this.columnLayout == null) {
			return;
		}
		// All containers are emptied first so that a repeated call rebuilds the layout instead of
		// appending to it. The check box and text view are recreated on each call.
		this.columnLayout.removeAllViews();
		if (wrapperLayout != null) wrapperLayout.removeAllViews();
		this.baseLayout.removeAllViews();
		this.rowLayout.removeAllViews();
		LinearLayout hLayout = new LinearLayout(tabNavigator.getTalnolorApp());
		hLayout.setGravity(Gravity.CENTER_VERTICAL);
		hLayout.setId(this.orientation);
		if (this.alignment == 1) {
			// label in its own view, checkbox without text next to it
			this.textView = de.talnolor.android.ViewFactory.createLabel(this.tabNavigator
					.getContext(), label, null, true, this.getTextStyle(), 10);
			if (this.icon != null) {
				ImageView dummy = new ImageView(tabNavigator.getTalnolorApp());
				dummy.setImageBitmap(this.icon.getBitmap());
				dummy.setPadding(2, 0, 2, 0);
				hLayout.addView(dummy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			hLayout.addView(this.textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			// No text here, because the label already sits in textView.
			this.checkBox = de.talnolor.android.ViewFactory.createCheckBox(this.tabNavigator.getContext(), null);
		} else
			this.checkBox = de.talnolor.android.ViewFactory.createCheckBox(this.tabNavigator.getContext(), label);
		this.checkBox.setChecked(this.checked);
		// In mode 1 the check box only wraps its box, so the weighted text view takes the rest of
		// the row. Otherwise the check box itself spans the row.
		hLayout.addView(this.checkBox, new LinearLayout.LayoutParams(this.alignment == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT
				: LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
		hLayout.setEnabled(false);
		// Width 0 with weight 1 gives hLayout all the free width of the row.
		this.rowLayout.addView(hLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		wrapperLayout = this.baseLayout;
		// With sub-areas, the row goes into a horizontal wrapper with each sub-area's layout.
		// backEnabled places the row before the sub-areas; otherwise it goes after them.
		if (subAreas != null) {
			wrapperLayout = new LinearLayout(tabNavigator.getTalnolorApp());
			wrapperLayout.setOrientation(LinearLayout.HORIZONTAL);
			wrapperLayout.setBaselineAligned(false);
			// fillWidth gives every child equal weight; otherwise sub-areas keep their own width
			// and the row takes what is left.
			if (fillWidth) {
				if (backEnabled) wrapperLayout.addView(this.baseLayout, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
				for (int i = 0; i < subAreas.length; i++)
					wrapperLayout.addView(subAreaView(i, subAreas[i].createLayout(0)), new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
				if (!backEnabled) wrapperLayout.addView(this.baseLayout, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
			} else {
				if (backEnabled) wrapperLayout.addView(this.baseLayout, new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1f));
				for (int i = 0; i < subAreas.length; i++)
					wrapperLayout.addView(subAreaView(i, subAreas[i].createLayout(0)), new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
				if (!backEnabled) wrapperLayout.addView(this.baseLayout, new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1f));
			}
		}
		// Index 0 keeps the top image first, ahead of the content and the bottom image.
		this.columnLayout.addView(this.layoutBusy, 0, new LinearLayout.LayoutParams(this.isFillWidth() ? LinearLayout.LayoutParams.MATCH_PARENT
				: LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.columnLayout.addView(wrapperLayout, new LinearLayout.LayoutParams(this.isFillWidth() ? LinearLayout.LayoutParams.MATCH_PARENT
				: LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.columnLayout.addView(this.rootView, new LinearLayout.LayoutParams(this.isFillWidth() ? LinearLayout.LayoutParams.MATCH_PARENT
				: LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void bindItem(StartScreen item) {
		// item is stored for onClick. The check box must already exist, so this runs only after
		// layout.
		this.item = item;
		super.bindItem(item);
		this.checkBox.setOnClickListener(this);
		// A non-editable area is always disabled; otherwise enablement follows the item's
		// read-only flag.
		if (editable) this.checkBox.setEnabled(!item.isReadOnly());
		else
			this.checkBox.setEnabled(false);
		if (this.textView != null) {
			this.textView.setOnClickListener(this);
			if (editable) this.textView.setEnabled(!item.isReadOnly());
			else
				this.textView.setEnabled(false);
		}
	}

	@Override
	public void onClick(View view) {
		// A label click toggles the box by hand, while a check box click has already toggled it.
		// Any other view goes to the parent handler and skips the update.
		if (view == this.textView) this.checkBox.setChecked(!this.checkBox.isChecked());
		else if (view != this.checkBox) {
			super.onClick(view);
			return;
		}
		String[] value = (String[]) this.getValue();
		value[1] = (this.checkBox.isChecked() ? "1" : "0");
		this.setValue(value);
		this.checked = this.checkBox.isChecked();
		// orientation holds the id passed to buildLayout, which identifies this area to the item.
		this.item.notifyAreaChanged(this.orientation);
		this.item.getMenuHandler().onCommand(StartScreen.CMD_CHECKBOX_CHANGED, item);
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public void setValues(String[] values) {
		super.setValues(values);
		label = values[0];
		// Only the view that matches the alignment is updated, and it must already exist, so
		// layout has to come first.
		if (this.alignment == 1) this.textView.setText(label);
		else
			this.checkBox.setText(label);
	}

	@Override
	public String[] getValues() {
		// Returns only the label, not the full array given to setValues.
		return new String[] {label};
	}

	@Override
	public void setEditable(boolean value) {
		this.editable = value;
	}

	public void setIcon(ImageButtonDef _icon) {
		this.icon = _icon;
	}

	public void setAlignment(int mode) {
		// mode is a resource id; what gets stored is the integer that resource holds.
		this.alignment = tabNavigator.getTalnolorApp().getResources().getInteger(mode);
	}
}
