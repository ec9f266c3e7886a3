package de.talnolor.framework;

import android.widget.TextView;

/**
 * A stop row of a train's stop list: labelled columns with their formats, colours and a tooltip;
 * the "perl" (line graphic) is the detail row's.
 */
public class TableRow extends DetailRow {

	private int[] backgroundColors;
	private int[] fontColors;
	private String tooltip;

	/** name: the stop, shown as the label before the columns. */
	public TableRow(TalnolorContext context, String name) {
		super(context, null, null, null);
		setLabel(name);
	}

	/** Column texts with their column formats. */
	public void setLabels(String[] labels, String[] formats) {
		this.styles = formats;
		setValues(labels);
	}

	public String[] getLabels() {
		return getValues();
	}

	public void updateLabels(String[] labels) {
		setValues(labels);
	}

	/** Icons per column (e.g. the cancel mark of a realtime column), six slots. */
	public ImageButtonDef[] getButtons() {
		// Grows the array to six slots and keeps the icons already set; a longer array is returned
		// as it is.
		if (icons == null || icons.length < 6) {
			ImageButtonDef[] columns = new ImageButtonDef[6];
			if (icons != null) {
				System.arraycopy(icons, 0, columns, 0, icons.length);
			}
			icons = columns;
		}
		return icons;
	}

	@Override
	public void setButtons(ImageButtonDef[] columnIcons) {
		setIcons(columnIcons);
	}

	/** Background colour per column (0 none). */
	public void setBackgroundColors(int[] colors) {
		this.backgroundColors = colors;
		// The row is laid out again so the new colours reach the columns already shown.
		layoutChildren();
	}

	/** Text colour per column (0 default). */
	public void setFontColors(int[] colors) {
		this.fontColors = colors;
		layoutChildren();
	}

	/** Shown when the row is long-pressed. */
	public void setTooltip(String text) {
		this.tooltip = text;
		layoutChildren();
	}

	@Override
	protected TextView createText(String text, String code) {
		TextView tv = super.createText(text, code);
		// The column is found by identity (==), not equality, so the text must be the same String
		// instance as in texts; two columns holding one instance both resolve to the first of
		// them.
		int column = -1;
		if (texts != null) {
			for (int i = 0; i < texts.length; i++) {
				if (texts[i] == text) {
					column = i;
					break;
				}
			}
		}
		// A colour of 0 leaves the default, and colour arrays shorter than the columns leave the
		// remaining columns unchanged.
		if (column >= 0 && fontColors != null && column < fontColors.length && fontColors[column] != 0) {
			tv.setTextColor(fontColors[column]);
		}
		if (column >= 0 && backgroundColors != null && column < backgroundColors.length && backgroundColors[column] != 0) {
			tv.setBackgroundColor(backgroundColors[column]);
		}
		return tv;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (contentLayout == null) {
			return;
		}
		// Without a tooltip no long-press listener is set here.
		if (tooltip != null) {
			// Copied to a final local because the anonymous listener can only capture final
			// variables.
			final String text = tooltip;
			contentLayout.setOnLongClickListener(new android.view.View.OnLongClickListener() {
				@Override
				public boolean onLongClick(android.view.View v) {
					android.widget.Toast.makeText(v.getContext(), text, android.widget.Toast.LENGTH_LONG).show();
					return true;
				}
			});
		}
	}
}
