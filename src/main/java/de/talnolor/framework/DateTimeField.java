package de.talnolor.framework;

import de.talnolor.android.DatePickerTask;
import de.talnolor.main.TimeOfDay;

/**
 * Eingabefeld fuer Datum und Uhrzeit samt Abfahrt/Ankunft. Die Auswahl fragt erst das Datum,
 * dann die Uhrzeit mit Abfahrt oder Ankunft.
 */
public class DateTimeField extends DateElement {

	private boolean departure;
	private boolean fixed;

	public DateTimeField(TalnolorContext context, String label, String key, String value, boolean departure,
			String mintime, String maxtime, TalnolorFragment owner) {
		super(context, "", label, value, mintime, maxtime, owner);
		setLabel(label);
		setTag(key);
		setStyle("TA_DATE_TIME");
		setDeparture(departure);
	}

	public boolean isDeparture() {
		return departure;
	}

	public void setDeparture(boolean departure) {
		this.departure = departure;
		// Setting the same value again rebuilds the display text with the new direction.
		setValue(getValue());
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		TimeOfDay time = (TimeOfDay) getValue();
		setDisplayText(MessageStrings.get(departure ? "DEPARTURE" : "ARRIVAL") + " " + MessageStrings.formatDate(tabNavigator, time) + " " + MessageStrings.formatTime(time));
	}

	/**
	 * A fixed field keeps its time (e.g. the start of a chosen train) and opens no picker.
	 */
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	@Override
	public void openEditor(boolean noinput) {
		// A fixed field opens no picker, so its time stays unchanged.
		if (fixed) {
			return;
		}
		tabNavigator.getTalnolorApp().showDialog(
				new DatePickerTask(tabNavigator, this, 3, (TimeOfDay) getValue(), departure, true));
	}

	@Override
	public void onTimeSelected(TimeOfDay time, boolean departure) {
		// Without a time the direction stays as it was. With a time, the picked direction is
		// stored before the super call.
		if (time != null) {
			this.departure = departure;
		}
		super.onTimeSelected(time, departure);
	}
}
