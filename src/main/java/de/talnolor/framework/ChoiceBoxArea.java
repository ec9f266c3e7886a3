/*
 * Shows one choice taken from two parallel lists, one of display labels and one of stored values,
 * and opens an option list screen to change it. The constructor picks the first selection.
 * setSelected builds and shows the OptionListScreen with the current value preselected. onCommand,
 * registered as that list's menu handler, either applies the picked index or returns to the
 * listener fragment. setValue keeps the display text in step with the stored value.
 */
package de.talnolor.framework;

import android.util.Log;

import de.talnolor.android.ui.list.OptionListScreen;

public class ChoiceBoxArea extends JourneyStop implements MenuHandler {
	private String label;

	private String values[];

	private String labels[];

	private OptionListScreen choiceList;

	private MenuEntry backCommand = new MenuEntry(MessageStrings.get("CMD_BACK"), MenuEntry.BACK, 1);

	private TalnolorFragment listener;

	private int alignment = 0;

	public ChoiceBoxArea(TalnolorContext tabNavigator, String keyName, String areaName, String value[],
			String label[], String defaultValue, TalnolorFragment menuHandler) {
		super(tabNavigator, keyName);
		setStyle("TA_CHOICEBOX");
		setStyles(new String[] {"BL", " R"});
		Log.w("ChoiceBoxArea", "Optionsliste, label: " + keyName + " Optionen (Namen): " + value + " Optionen (Werte): "
				+ label + " Vorauswahl: " + defaultValue);
		setKey(areaName);
		this.label = keyName;
		listener = menuHandler;
		// The value parameter becomes labels (display text) and the label parameter becomes values
		// (stored keys); both arrays are indexed together.
		values = label;
		labels = value;
		this.alignment = tabNavigator.getTalnolorApp().getResources().getInteger(
				de.talnolor.android.tim.R.haf_alignCheckbox.DEFAULT);
		boolean found = false;
		// Example: a default of "b" with the label array {"a","b"} shows value[1]. An empty or
		// unmatched default falls back to entry 0.
		if (!defaultValue.equals("")) {
			for (int i = 0; i < label.length; i++) {
				if (label[i].equals(defaultValue)) {
					this.setDisplayText(value[i]);
					this.setValue(defaultValue);
					found = true;
					break;
				}
			}
			if (!found) {
				this.setDisplayText(value[0]);
				this.setValue(label[0]);
			}
		} else {
			this.setDisplayText(value[0]);
			this.setValue(label[0]);
		}
		// The list icon appears only when there is more than one option. Alignment 0 puts it at
		// the start; any other value puts it on the right.
		if (value.length > 1) {
			ImageButtonDef icon = new ImageButtonDef(tabNavigator, "haf_buttons", "LISTE");
			if (this.alignment == 0) this.setStartIcon(icon);
			else
				this.setRightIcon(icon);
		}
	}

	@Override
	public void setSelected(boolean flag) {
		Log.w("ChoiceBoxArea.setSelected", "neue Optionsliste: " + label);
		this.choiceList = new OptionListScreen(this.tabNavigator, label, 3, labels, null);
		this.choiceList.setMenuHandler(this);
		for (int i = 0; i < values.length; i++) {
			// config is compared as the current stored value, and the first matching index is
			// preselected.
			if (values[i].equals((String) this.config)) {
				this.choiceList.setItemSelected(i, true);
				break;
			}
		}
		this.choiceList.addMenuItem(this.backCommand);
		this.tabNavigator.getTalnolorApp().showScreen(choiceList, listener, 7);
	}

	@Override
	public void onCommand(MenuEntry command, TalnolorFragment origin) {
		if (command == this.backCommand && origin == this.choiceList) {
			this.tabNavigator.getTalnolorApp().showScreen(listener, listener, 9);
		} else if (command == OptionListScreen.selectCommand && origin == this.choiceList) {
			// The selected index is used for both arrays, so they must be the same length.
			this.setValue(values[this.choiceList.getSelectedIndex()]);
			this.setDisplayText(labels[this.choiceList.getSelectedIndex()]);
			// The listener's menu handler is notified, with the listener as origin, before the
			// list screen is left.
			if (this.listener != null && this.listener.getMenuHandler() != null) this.listener.getMenuHandler().onCommand(StartScreen.CMD_CHOICE_CHANGED,
					this.listener);
			this.tabNavigator.getTalnolorApp().showScreen(listener, listener, 9);
		}
	}

	@Override
	public void setValue(Object o) {
		super.setValue(o);
		for (int k = 0; k < values.length; k++) {
			// A value not in the list leaves the display text unchanged.
			if (o.equals(values[k])) {
				this.setDisplayText(labels[k]);
				break;
			}
		}
	}
}
