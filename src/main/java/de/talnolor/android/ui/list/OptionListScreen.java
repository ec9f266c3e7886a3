package de.talnolor.android.ui.list;

import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;

/**
 * Eine Auswahlliste aus Texten (mit optionalen Bildern). Typ 2 erlaubt mehrere markierte
 * Eintraege, sonst ist genau einer gewaehlt; ein Tipp schickt selectCommand.
 */
public class OptionListScreen extends StartScreen {

	public static final int MULTIPLE = 2;

	private int listType;
	private JourneyStop[] rows;

	public OptionListScreen(TalnolorContext context, String title, int listType, String[] labels,
			ImageButtonDef[] images) {
		super(context);
		this.listType = listType;
		setTitle(title);
		rows = new JourneyStop[labels.length];
		for (int i = 0; i < labels.length; i++) {
			rows[i] = new JourneyStop(context, (images != null && i < images.length) ? images[i] : null, labels[i]);
		}
		setItems(rows);
	}

	public void setItemSelected(int index, boolean selected) {
		if (listType != MULTIPLE) {
			setSelectedIndex(selected ? index : (getSelectedIndex() == index ? -1 : getSelectedIndex()));
		}
		rows[index].setSelected(selected);
	}
}
