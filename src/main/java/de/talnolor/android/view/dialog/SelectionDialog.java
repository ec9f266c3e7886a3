package de.talnolor.android.view.dialog;

import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;

/**
 * A titled list of options; tapping one sends selectCommand to the menu handler, which reads the
 * choice with getSelectedIndex.
 */
public class SelectionDialog extends StartScreen {

	public SelectionDialog(TalnolorContext context, String title, int listType) {
		super(context);
		setTitle(title);
	}

	public void addOption(String text, ImageButtonDef icon) {
		addItem(new JourneyStop(talnolorContext, icon, text));
	}
}
