package de.talnolor.framework;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Eine Zeile der Verbindungsdetails mit der "Perle" des Fahrtverlaufs links (Start, Halt,
 * Umstieg, Ziel, Linie als Drawable), in der Farbe der Linie.
 */
public class DetailRow extends JourneyStop {

	private int perlType = 0;
	private int perlColor = 0;
	private int lineColor = 0;
	private int perlIndex = -1;
	private int stopIndex = -1;
	private int sectionIndex = -1;
	private int[] alignments;

	/** text: the stop (or a message), shown as the label above the columns that setColumns sets. */
	public DetailRow(TalnolorContext context, String text) {
		// This row has no icons, texts or styles; the stop text is only its label.
		super(context, (ImageButtonDef[]) null, null, null);
		setLabel(text);
	}

	public DetailRow(TalnolorContext context, ImageButtonDef[] icons, String[] texts, String[] styles) {
		super(context, icons, texts, styles);
	}

	public void setPerlIcon(int drawable) {
		this.perlType = drawable;
		layoutChildren();
	}

	public int getPerlIcon() {
		return perlType;
	}

	public void setPerlColor(int color) {
		this.perlColor = color;
		layoutChildren();
	}

	public int getPerlColor() {
		return perlColor;
	}

	public void setLineColor(int color) {
		this.lineColor = color;
		layoutChildren();
	}

	public int getLineColor() {
		return lineColor;
	}

	/**
	 * Index des Abschnitts bzw. Halts, zu dem die Perle gehoert.
	 */
	public void setPerlIndex(int index) {
		this.perlIndex = index;
	}

	public void setPosition(int stop, int section) {
		this.stopIndex = stop;
		this.sectionIndex = section;
	}

	/**
	 * Spaltentexte mit ihren Spaltencodes (wie setStyles).
	 */
	public void setColumns(String[] texts, String[] formats) {
		// The arrays are kept as given, not copied, so later changes by the caller show up at the
		// next layout.
		this.texts = texts;
		this.styles = formats;
		layoutChildren();
	}

	public String[] getColumns() {
		return texts;
	}

	public String[] getColumnFormat() {
		return styles;
	}

	/**
	 * Ausrichtung je Spalte als Gravity (Setup.DEFAULT_ALIGN, Setup.DISTANCE_ALIGN); Setup.CANCELLED
	 * und Setup.CHANGED lassen die Ausrichtung des Spaltencodes.
	 */
	public void setAlignments(int[] alignments) {
		this.alignments = alignments;
		layoutChildren();
	}

	public int[] getAlignments() {
		return alignments;
	}

	public void setButtons(ImageButtonDef[] buttons) {
		setButtons(buttons, null, null);
	}

	public void setButton(ImageButtonDef button) {
		// A null button clears all buttons.
		setButtons(button == null ? null : new ImageButtonDef[] { button });
	}

	@Override
	protected android.widget.TextView createText(String text, String code) {
		android.widget.TextView tv = super.createText(text, code);
		for (int i = 0; alignments != null && texts != null && i < texts.length && i < alignments.length; i++) {
			// This matches by reference. CANCELLED and CHANGED keep the code's alignment, and any
			// other gravity is combined with vertical centring.
			if (texts[i] == text && alignments[i] != Setup.CANCELLED && alignments[i] != Setup.CHANGED) {
				tv.setGravity(alignments[i] | android.view.Gravity.CENTER_VERTICAL);
			}
		}
		return tv;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Without a content layout there is nothing to decorate yet.
		if (contentLayout == null) {
			return;
		}
		// A value of 0 means no line, and likewise no perl or no tint.
		if (lineColor != 0) {
			View line = new View(tabNavigator.getTalnolorApp());
			line.setBackgroundColor(lineColor);
			// Both views go in at index 0, so the perl added after the line ends up first: perl,
			// line, then the columns.
			contentLayout.addView(line, 0, new LinearLayout.LayoutParams(3, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		if (perlType != 0) {
			ImageView perl = new ImageView(tabNavigator.getTalnolorApp());
			perl.setImageResource(perlType);
			if (perlColor != 0) {
				// SRC_ATOP tints only the opaque pixels, so the drawable keeps its shape in the
				// given colour.
				perl.setColorFilter(perlColor, PorterDuff.Mode.SRC_ATOP);
			}
			contentLayout.addView(perl, 0);
		}
	}
}
