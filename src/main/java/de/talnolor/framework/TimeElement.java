/*
 * A date element that shows a TimeOfDay. Every setValue reformats the display text, as time alone
 * in mode 1 (the default) or as date and time otherwise. openEditor opens a DatePickerTask dialog
 * on the current value.
 */
package de.talnolor.framework;

import de.talnolor.android.DatePickerTask;
import de.talnolor.main.TimeOfDay;

/**
 * Input field for a time of day; display mode 1 shows the time alone, other modes date and time.
 */
public class TimeElement extends DateElement {

	private int displayMode = 1;

	public TimeElement(TalnolorContext talnolorContext, String title, String label, String value, String mintime,
			String maxtime, TalnolorFragment owner) {
		super(talnolorContext, title, label, value, mintime, maxtime, owner);
	}

	public void setDisplayMode(int mode) {
		this.displayMode = mode;
		// Re-applies the current value so the text is reformatted in the new mode at once.
		setValue(getValue());
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		// The value must be a TimeOfDay, or the cast fails.
		TimeOfDay time = (TimeOfDay) getValue();
		setDisplayText(displayMode == 1 ? MessageStrings.formatTime(time) : MessageStrings.formatDateTime(tabNavigator, time));
	}

	@Override
	public void openEditor(boolean noinput) {
		tabNavigator.getTalnolorApp().showDialog(new DatePickerTask(tabNavigator, this, 2, (TimeOfDay) getValue(), true, false));
	}
}
