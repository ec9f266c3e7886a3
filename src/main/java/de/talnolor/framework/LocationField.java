package de.talnolor.framework;

import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.main.Location;
import de.talnolor.main.LocationResolver;

/**
 * Eingabefeld fuer einen Ortsnamen. Der Wert ist der Name; ein Ort wird mit setLocation
 * uebernommen; ein Ort mit Anfragedaten bleibt unter seinem Namen bekannt (LocationResolver),
 * wo die Formulare ihn lesen. Optional mit einem Loeschen-Button, der deleteCommand an handler schickt.
 */
public class LocationField extends TextInputField {

	private MenuEntry deleteCommand;
	private MenuHandler handler;
	private int[] locationTypes;
	private int inputMode;
	private String inputType;

	public LocationField(TalnolorContext context, String label, String key, String value, int lines, int maxLength,
			MenuHandler handler) {
		this(context, label, key, value, lines, maxLength, false, null, handler);
	}

	public LocationField(TalnolorContext context, String label, String key, String value, int lines, int maxLength,
			boolean deletable, MenuEntry deleteCommand, MenuHandler handler) {
		super(context, label, key, value, lines, maxLength, handler);
		// The delete command is kept only for a deletable field; without it createLayout adds no
		// delete button.
		this.deleteCommand = deletable ? deleteCommand : null;
		this.handler = handler;
	}

	public void setLocation(Location location) {
		// Only a location with request data is remembered, and only under a name not yet known, so
		// an existing entry for that name is kept. null clears the field.
		if (location != null && location.getRequestParams() != null && !LocationResolver.exists(tabNavigator, location.getName()))
			LocationResolver.rememberLocation(tabNavigator, location);
		setDisplayText(location == null ? "" : location.getName());
	}

	/**
	 * Das Feld zeigt seinen Wert: ein Ort (z.B. ein aufgeloester Via) wird wie mit setLocation
	 * uebernommen, ein Text gezeigt, null leert das Feld.
	 */
	@Override
	public void setValue(Object value) {
		if (value instanceof Location) {
			setLocation((Location) value);
		} else if (value == null || !value.equals(getText())) {
			setDisplayText(value == null ? "" : (String) value);
		} else {
			super.setValue(value);
		}
	}

	/**
	 * Das Feld mit seinen Buttons daneben: dem Icon der Zeile (schickt ihren Befehl) und dem Loeschen-Button.
	 */
	@Override
	public LinearLayout createLayout(int id) {
		LinearLayout layout = super.createLayout(id);
		LinearLayout row = new LinearLayout(tabNavigator.getTalnolorApp());
		row.setOrientation(LinearLayout.HORIZONTAL);
		// The edit text moves out of the superclass layout into a row, where width 0 and weight 1
		// give it the space the buttons leave.
		layout.removeView(editText);
		row.addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		addButton(row, endIcon, command);
		if (deleteCommand != null) {
			addButton(row, new ImageButtonDef(tabNavigator, "haf_buttons", "DELETE"), deleteCommand);
		}
		layout.addView(row);
		return layout;
	}

	private void addButton(LinearLayout row, ImageButtonDef icon, final MenuEntry entry) {
		// A button is added only when there is both a bitmap and a command; otherwise the row
		// holds just the text.
		if (icon == null || entry == null || icon.getBitmap() == null) {
			return;
		}
		ImageView button = new ImageView(tabNavigator.getTalnolorApp());
		button.setImageBitmap(icon.getBitmap());
		button.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
				// The click sends the entry to the field's handler, with screen as origin.
				handler.onCommand(entry, screen);
			}
		});
		row.addView(button);
	}

	/**
	 * Location types (1 station, 2 address, ...) this field takes.
	 */
	public void setLocationTypes(int[] types) {
		this.locationTypes = types;
	}

	/**
	 * Gives a location typed into this field the field's type when it takes one type only, so that
	 * its name search asks for that type alone.
	 */
	public Location applyLocationTypes(Location location) {
		// Several types, or none, leave the location's type as it is.
		if (locationTypes != null && locationTypes.length == 1) {
			location.setLocType(locationTypes[0]);
		}
		return location;
	}

	/**
	 * The id under which a location chosen for this field is reported (1 start, 2 destination, ...).
	 */
	public void setInputMode(int mode) {
		this.inputMode = mode;
	}

	/**
	 * The kind of input the field takes, as its screen names it.
	 */
	public void setInputType(String type) {
		this.inputType = type;
	}

	public boolean isEditing() {
		// True only while the edit text exists and has focus.
		return editText != null && editText.hasFocus();
	}

	/**
	 * Takes the typed text as the value and ends editing.
	 */
	public void commitInput() {
		// Does nothing while there is no edit text.
		if (editText != null) {
			setDisplayText(editText.getText().toString());
			editText.clearFocus();
		}
	}

	/**
	 * Lays the field out again for a new orientation or keyboard state.
	 */
	public void updateLayout(int orientation, int hardKeyboardHidden) {
		this.orientation = orientation;
		layoutChildren();
	}
}
