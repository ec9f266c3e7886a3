/*
 * Builds a row with a label and one tappable button per command, each showing an icon chosen by
 * its active flag and an optional text. The constructor turns selected into one flag per command.
 * A tap updates the flags, asks the screen to refresh and then sends that button's command to the
 * handler.
 */
package de.talnolor.framework;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Eine Zeile mit Label und einer Reihe Auswahl-Buttons (Icon, aktiv mit eigenem Icon, optional
 * Text). mode 0: genau einer gewaehlt; mode 1: jeder einzeln an/aus. Ein Tipp schickt den Befehl
 * des Buttons an handler.
 */
public class FilterChoiceRow extends JourneyStop {

	private String[] choiceTexts;
	private MenuEntry[] commands;
	private ImageButtonDef[] icons;
	private ImageButtonDef[] activeIcons;
	private boolean[] active;
	private int mode;
	private MenuHandler handler;

	/**
	 * selected: bei mode 0 der Index des gewaehlten Buttons; bei mode 1 je Button sein Index
	 * (gewaehlt) oder -1.
	 */
	public FilterChoiceRow(TalnolorContext context, String label, String labelStyle, String[] texts,
			MenuEntry[] commands, ImageButtonDef[] icons, ImageButtonDef[] activeIcons, int[] selected, int mode,
			MenuHandler handler) {
		super(context, label);
		setStyles(new String[] {labelStyle});
		this.choiceTexts = texts;
		this.commands = commands;
		this.icons = icons;
		this.activeIcons = activeIcons;
		this.mode = mode;
		this.handler = handler;
		// One flag per command. icons and activeIcons are indexed the same way in createLayout, so
		// they must be at least as long as commands.
		this.active = new boolean[commands.length];
		for (int i = 0; i < selected.length; i++) {
			// Example: in mode 0, {2} marks only button 2, and out-of-range indexes are skipped.
			// In mode 1, {0, -1, 2} gives true, false, true.
			if (mode == 0 && selected[i] >= 0 && selected[i] < active.length) {
				active[selected[i]] = true;
			} else if (mode != 0 && i < active.length) {
				active[i] = selected[i] >= 0;
			}
		}
	}

	@Override
	public LinearLayout createLayout(int id) {
		LinearLayout layout = new LinearLayout(tabNavigator.getTalnolorApp());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setId(id);
		layout.addView(createText(getText(), styles[0]));
		for (int i = 0; i < commands.length; i++) {
			final int index = i;
			LinearLayout button = new LinearLayout(tabNavigator.getTalnolorApp());
			button.setOrientation(LinearLayout.VERTICAL);
			ImageView image = new ImageView(tabNavigator.getTalnolorApp());
			// The icon reflects the flag only when the layout is built.
			image.setImageBitmap((active[i] ? activeIcons[i] : icons[i]).getBitmap());
			button.addView(image);
			if (choiceTexts != null && i < choiceTexts.length) {
				TextView text = new TextView(tabNavigator.getTalnolorApp());
				text.setText(choiceTexts[i]);
				button.addView(text);
			}
			// Disabled when the row is not editable; choose checks editable again.
			button.setEnabled(editable);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					choose(index);
				}
			});
			layout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		return layout;
	}

	private void choose(int index) {
		if (!editable) {
			return;
		}
		// Mode 0 clears every other flag, so tapping the active button keeps it active. Mode 1
		// toggles only the tapped one.
		if (mode == 0) {
			for (int i = 0; i < active.length; i++) {
				active[i] = (i == index);
			}
		} else {
			active[index] = !active[index];
		}
		if (screen != null) {
			screen.refresh();
		}
		// The handler is called after the flags change, even when mode 0 leaves them unchanged.
		handler.onCommand(commands[index], screen);
	}
}
