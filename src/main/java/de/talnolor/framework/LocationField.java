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
		this.deleteCommand = deletable ? deleteCommand : null;
		this.handler = handler;
	}

	public void setLocation(Location location) {
		if (location != null && location.getRequestParams() != null && !LocationResolver.exists(tabNavigator, location.getName()))
			LocationResolver.rememberLocation(tabNavigator, location);
		setDisplayText(location == null ? "" : location.getName());
	}

	@Override
	public LinearLayout createLayout(int id) {
		LinearLayout layout = super.createLayout(id);
		if (deleteCommand != null) {
			ImageButtonDef icon = new ImageButtonDef(tabNavigator, "haf_buttons", "DELETE");
			ImageView delete = new ImageView(tabNavigator.getTalnolorApp());
			delete.setImageBitmap(icon.getBitmap());
			delete.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					handler.onCommand(deleteCommand, screen);
				}
			});
			layout.addView(delete);
		}
		return layout;
	}

	/**
	 * Location types (1 station, 2 address, ...) this field takes.
	 */
	public void setLocationTypes(int[] types) {
		this.locationTypes = types;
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
		return editText != null && editText.hasFocus();
	}

	/**
	 * Takes the typed text as the value and ends editing.
	 */
	public void commitInput() {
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
