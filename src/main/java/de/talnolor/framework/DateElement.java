/*
 * Date input field that holds its value as a TimeOfDay within an optional minimum and maximum,
 * shows it formatted, and offers a calendar button. Opening the editor shows a date picker dialog
 * with this element as the listener. A picked date comes back through onTimeSelected, is stored,
 * and is reported to the owner if the owner handles menu commands. The owner's screen is then
 * shown again.
 */
package de.talnolor.framework;

import de.talnolor.android.DatePickerTask;
import de.talnolor.main.DateSetListener;
import de.talnolor.main.TimeOfDay;

/**
 * Stellt ein EingabeFeld fuer ein Datum da.
 */
public class DateElement extends JourneyStop implements DateSetListener {

	private MenuEntry backEntry = new MenuEntry(MessageStrings.get("CMD_BACK"),
			MenuEntry.BACK, 1);
	private MenuEntry okEntry = new MenuEntry(MessageStrings.get("CMD_OK"),
			MenuEntry.HIDDEN, 0);

	/**
	 * Shared entry passed to the owner's onCommand after a date has been picked.
	 */
	public static MenuEntry EMPTY_ENTRY = new MenuEntry("", MenuEntry.EMPTY, 99);

	private TalnolorFragment owner;
	// Intervall fuer Datumsauswahl
	private int minTime = 0;
	private int maxTime = 0;

	public DateElement(TalnolorContext talnolorContext, 
			String title, String label, String value, String mintime,
			String maxtime, TalnolorFragment owner) {
		super(talnolorContext,  title);

		setStyle("TA_DATE");
		setTag(label);

		// An exception here skips the rest of this block without being reported. Any bounds
		// already parsed are kept.
		try {
			if (mintime != null && mintime.length() != 0) {
				this.minTime = TimeOfDay.parse(mintime).getDate();
			}
			if (maxtime != null && maxtime.length() != 0) {
				this.maxTime = TimeOfDay.parse(maxtime).getDate();
			}
			// An inverted range drops both bounds, so no limit applies.
			if (this.maxTime < this.minTime) {
				this.minTime = this.maxTime = 0;
			}
			// value is used as given only when it is non-empty or there is no lower bound. Otherwise,
			// including a null value, the start is the lower bound.
			if (value != null && (value.length() != 0 || this.minTime == 0)) {

				setValue(value);
			} else {
				setValue(TimeOfDay.of(this.minTime));
			}
		} catch (Exception ex) {
		}

		this.owner = owner;

		ImageButtonDef fromButtoDef = new ImageButtonDef(talnolorContext,
				"haf_buttons", "CALENDAR");

		ImageButtonDef fromButtoDefSmall = new ImageButtonDef(talnolorContext,
				"haf_buttons_s", "CALENDAR");

		// wenn Buttons nicht definiert sind, dann nicht anzeigen
		if (fromButtoDef.isEmpty() || fromButtoDefSmall.isEmpty()) {
			fromButtoDef = fromButtoDefSmall = null;
		}
		// The button arrays are both null when either definition is empty, so the calendar button
		// appears in neither size.
		setButtons(
				(fromButtoDef != null) ? new ImageButtonDef[] { fromButtoDef }
						: null,
				(fromButtoDefSmall != null) ? new ImageButtonDef[] { fromButtoDefSmall }
						: null, new int[] { 0 });

	}

	@Override
	public void openEditor(boolean noinput) {

		DatePickerTask task = new DatePickerTask(tabNavigator, this,
				1, (TimeOfDay) getValue(), true, false);

		tabNavigator.getTalnolorApp().showDialog(task);

	}

	@Override
	public void setValue(Object value) {

		Object current = getValue();
		TimeOfDay timeofday;

		if (value instanceof TimeOfDay) {
			timeofday = (TimeOfDay) value;
		} else if (value instanceof String && ((String) value).length() > 0) {
			timeofday = TimeOfDay.parse((String) value);
		} else {
			timeofday = null;
		}
		if (timeofday != null) {
			// Accepts the date only within the bounds, where a zero bound is open. Example: with
			// min 100 and max 0, a date of 150 is accepted, while 50 is rejected and the previous
			// value stays.
			if (((this.minTime == 0 && this.maxTime == 0)
					|| (this.minTime != 0 && this.maxTime == 0 && timeofday
							.getDate() >= this.minTime)
					|| (this.minTime == 0 && this.maxTime != 0 && timeofday
							.getDate() <= this.maxTime) || (this.minTime != 0
					&& this.maxTime != 0
					&& timeofday.getDate() >= this.minTime && timeofday.getDate() <= this.maxTime))) {
				current = new TimeOfDay(timeofday);
			}
		}

		// With neither a previous value nor an accepted one, a default TimeOfDay is used, so a
		// display text is always set.
		if (current == null) {
			current = new TimeOfDay();
		}

		setDisplayText(MessageStrings.formatDate(tabNavigator, (TimeOfDay) current));

		super.setValue(current);
	}

	protected TalnolorFragment getOwner() {
		return owner;
	}

	@Override
	public void onTimeSelected(TimeOfDay timeofday, boolean before_6pm) {

		// A null selection leaves the value unchanged, but the owner's screen is still shown.
		if (timeofday != null) {
			setValue(timeofday);

			if (owner instanceof MenuHandler) {
				((MenuHandler) owner).onCommand(EMPTY_ENTRY,
						getOwner());
			}
		}

		tabNavigator.getTalnolorApp().showScreen(owner, null, 9);

	}
}
