package de.talnolor.framework;

/**
 * Ein Eingabeformular aus Zeilen (Felder, Checkboxen, Auswahlen); eine Zeile hat den Fokus.
 */
public class FormScreen extends StartScreen {

	public FormScreen(TalnolorContext context) {
		super(context);
	}

	/**
	 * Gibt der Zeile den Fokus: sie wird gewaehlt und in den sichtbaren Bereich gerollt.
	 */
	public void setFocusedItem(JourneyStop item) {
		for (int i = 0; i < getItemCount(); i++) {
			if (getItem(i) == item) {
				setSelectedIndex(i);
				item.setSelected(true);
				if (item.getFieldView() != null) {
					item.getFieldView().requestFocus();
				}
				return;
			}
		}
	}
}
