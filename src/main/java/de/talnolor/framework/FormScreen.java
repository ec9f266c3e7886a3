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
		// Items are compared by reference. An item not in the list changes nothing.
		for (int i = 0; i < getItemCount(); i++) {
			if (getItem(i) == item) {
				setSelectedIndex(i);
				item.setSelected(true);
				// the view is touched on the UI thread: a search reports its stations from its own thread
				final android.view.View view = item.getFieldView();
				if (view != null) {
					talnolorContext.getTalnolorApp().runOnUiThread(new Runnable() {
						public void run() {
							view.requestFocus();
						}
					});
				}
				return;
			}
		}
	}
}
