/*
 * Drives one or two platform picker dialogs over a private TimeOfDay, which each callback updates
 * field by field before handing it to the listener. getDialog creates the first dialog on demand.
 * In mode 3, onDateSet opens a second dialog for the time, whose result arrives through onTimeSet.
 * The departure flag is shared state: it starts from the constructor value and, with depArrChoice,
 * is set by whichever button closes the time dialog.
 */
package de.talnolor.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import de.talnolor.framework.DialogPage;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.main.DateSetListener;
import de.talnolor.main.TimeOfDay;

/**
 * Datums- (mode 1), Datums- und dann Uhrzeit- (mode 3) oder Uhrzeitauswahl (sonst). Das Ergebnis geht als
 * listener.onTimeSelected(zeit, abfahrt) zurueck, bei Abbruch mit null. Mit depArrChoice
 * bietet der Dialog Abfahrt und Ankunft als Buttons an.
 */
public class DatePickerTask extends DialogPage implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener {

	private DateSetListener listener;
	private int mode;
	private TimeOfDay time;
	private boolean departure;
	private boolean depArrChoice;
	private Dialog dialog;

	public DatePickerTask(TalnolorContext context, DateSetListener listener, int mode, TimeOfDay time,
			boolean departure, boolean depArrChoice) {
		super(context);
		this.listener = listener;
		this.mode = mode;
		// The picker works on its own new TimeOfDay object and never changes the caller's. Without
		// a given time it starts from a fresh TimeOfDay.
		this.time = (time != null) ? new TimeOfDay(time) : new TimeOfDay();
		this.departure = departure;
		this.depArrChoice = depArrChoice;
	}

	@Override
	public Dialog getDialog() {
		// The dialog is built once and cached, so repeated calls return the same dialog.
		if (dialog == null) {
			if (mode == 1 || mode == 3) {
				// Calendar.MONTH is zero-based like the picker's month, so January goes in as 0
				// with no conversion, and onDateSet stores the month back the same way.
				dialog = new DatePickerDialog(talnolorContext.getTalnolorApp(), this, time.get(Calendar.YEAR),
						time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
				dialog.setOnCancelListener(this);
			} else {
				dialog = createTimeDialog();
			}
		}
		return dialog;
	}

	private Dialog createTimeDialog() {
		TimePickerDialog d = new TimePickerDialog(talnolorContext.getTalnolorApp(), this,
				time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
		if (depArrChoice) {
			DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					// Departure is chosen for the positive button and Arrival for the neutral one.
					// Either way, the press is then passed on as a positive click so that the
					// dialog reports the chosen time through onTimeSet.
					departure = (which == DialogInterface.BUTTON_POSITIVE);
					((TimePickerDialog) di).onClick(di, DialogInterface.BUTTON_POSITIVE);
				}
			};
			// show() puts the dialog's own handler (onTimeSet) on the positive button, so Departure holds
			// until Arrival changes it
			departure = true;
			d.setButton(DialogInterface.BUTTON_POSITIVE, MessageStrings.get("DEPARTURE"), choice);
			d.setButton(DialogInterface.BUTTON_NEUTRAL, MessageStrings.get("ARRIVAL"), choice);
		}
		d.setOnCancelListener(this);
		return d;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		time.set(Calendar.YEAR, year);
		time.set(Calendar.MONTH, month);
		time.set(Calendar.DAY_OF_MONTH, day);
		if (mode == 3) {
			// The date stays in time, and the listener is not called until the time dialog
			// reports. This dialog is built fresh rather than kept in dialog, and its cancel also
			// reports null.
			createTimeDialog().show();
		} else {
			listener.onTimeSelected(time, departure);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		listener.onTimeSelected(time, departure);
	}

	@Override
	public void onCancel(DialogInterface d) {
		listener.onTimeSelected(null, departure);
	}
}
