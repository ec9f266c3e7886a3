package de.talnolor.framework;

import android.text.Html;
import android.widget.TextView;

/**
 * A row of a departure board: up to six columns (time, delay, line and direction, -, platform, -)
 * with their icons and colours, and sub-rows (cancel notice, messages, further times) below.
 */
public class ConnectionRow extends JourneyStop {


	private final String lineText;
	private int[] columnColors;
	private int[] secondaryColors;
	private int layoutType;

	/**
	 * lineText is shown in the line column (index 2) when setColumns leaves it empty.
	 */
	public ConnectionRow(TalnolorContext context, String lineText) {
		super(context, lineText);
		this.lineText = lineText;
		// There are six icon slots, one per column, and unset slots stay null.
		this.icons = new ImageButtonDef[6];
	}

	public ImageButtonDef[] getColumnIcons() {
		return icons;
	}

	public void setColumnIcons(ImageButtonDef[] icons) {
		this.icons = icons;
		layoutChildren();
	}

	/** Column texts and their layout codes; the arrays are copied. */
	public void setColumns(String[] columnTexts, String[] layouts) {
		// layouts is cloned, so later changes by the caller do not alter the row.
		this.styles = layouts.clone();
		setColumnTexts(columnTexts);
	}

	/** A copy of the column texts, to change and give back with setColumnTexts. */
	public String[] getColumnTexts() {
		// Without texts an empty six-slot array is returned, matching the six columns.
		return texts == null ? new String[6] : texts.clone();
	}

	public void setColumnTexts(String[] columnTexts) {
		String[] t = columnTexts.clone();
		// Only an empty line column (index 2) falls back to lineText. Arrays of length 2 or less
		// are left as they are.
		if (t.length > 2 && t[2] == null) {
			t[2] = lineText;
		}
		setValues(t);
	}

	/** Text colour per column. */
	public void setColumnColors(int[] colors) {
		this.columnColors = colors;
		layoutChildren();
	}

	/** Colour per column of the second text line. */
	public void setSecondaryColors(int[] colors) {
		this.secondaryColors = colors;
		layoutChildren();
	}

	public void setLayoutType(int type) {
		this.layoutType = type;
	}

	/** The text read out by accessibility services; given as simple HTML. */
	public void setAccessibilityText(String html) {
		// The HTML is flattened to plain text, so the detail text holds no markup.
		setDetailText(Html.fromHtml(html).toString());
	}

	public void setSubRows(JourneyStop[] rows) {
		setChildren(rows);
		layoutChildren();
	}

	@Override
	protected TextView createText(String text, String code) {
		TextView tv = super.createText(text, code);
		// A layout code starting with 'S' strikes the text through.
		if (code != null && code.length() > 0 && code.charAt(0) == 'S') {
			tv.setPaintFlags(tv.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
		}
		if (texts != null && columnColors != null) {
			for (int i = 0; i < texts.length && i < columnColors.length; i++) {
				// This matches by reference, not equals, so the text must be the very string held
				// in texts. A colour of 0 keeps the default.
				if (texts[i] == text && columnColors[i] != 0) {
					tv.setTextColor(columnColors[i]);
				}
			}
		}
		return tv;
	}
}
