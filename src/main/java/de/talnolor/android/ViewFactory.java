package de.talnolor.android;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.TextView;

import de.talnolor.framework.ImageButtonDef;

/**
 * Erzeugt einfache Android-Views fuer Formularzeilen.
 */
public class ViewFactory {

	/**
	 * Ein Label mit optionalem Icon links; style ist eine Typeface-Konstante, padding in Pixeln.
	 */
	public static TextView createLabel(Context context, String text, ImageButtonDef icon, boolean multiline,
			int style, int padding) {
		TextView view = new TextView(context);
		view.setText(text);
		// A null typeface with a style gives the default typeface in that style.
		view.setTypeface(null, style);
		view.setSingleLine(!multiline);
		view.setPadding(padding, padding, padding, padding);
		// An icon without a bitmap shows no icon.
		if (icon != null && icon.getBitmap() != null) {
			// Intrinsic bounds draw the bitmap at its own size, left of the text.
			view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), icon.getBitmap()),
					null, null, null);
		}
		return view;
	}

	/**
	 * Eine Checkbox, mit label als Text (oder ohne Text bei null).
	 */
	public static CheckBox createCheckBox(Context context, String label) {
		CheckBox box = new CheckBox(context);
		if (label != null) {
			box.setText(label);
		}
		return box;
	}
}
