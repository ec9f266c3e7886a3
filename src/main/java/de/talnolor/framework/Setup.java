package de.talnolor.framework;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * The look of list rows: layout sizes, column alignments and styles, colours and the icons that
 * need a context.
 */
public class Setup {
	public static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
	public static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

	public static final int DEFAULT_ALIGN = Gravity.LEFT;
	public static final int DISTANCE_ALIGN = Gravity.RIGHT;

	public static final int DEFAULT_STYLE = Typeface.NORMAL;
	public static final int MAP_ITEM_STYLE = Typeface.BOLD;
	public static final int ONLINE_ITEM_STYLE = Typeface.ITALIC;
	/** Marks a column (alignment and style) as cancelled or changed; the row draws it in that colour. */
	public static final int CANCELLED = 0x100;
	/**
	 * These flags lie above the alignment and style values defined here, so they can be or'ed onto
	 * them, e.g. DEFAULT_ALIGN | CHANGED.
	 */
	public static final int CHANGED = 0x200;

	public static final int COLUMN_NARROW = 1;
	public static final int COLUMN_WIDE = 2;

	public static final int COLOR_TEXT = Color.BLACK;
	public static final int COLOR_DEFAULT = COLOR_TEXT;
	public static final int COLOR_TIME = Color.BLACK;
	public static final int COLOR_SECONDARY = Color.GRAY;
	public static final int COLOR_BACKGROUND = Color.WHITE;
	public static final int COLOR_INFO = Color.rgb(0, 0x66, 0xcc);
	public static final int COLOR_PUNCTUAL = Color.rgb(0, 0x99, 0);
	public static final int COLOR_DELAY = Color.RED;
	public static final int COLOR_CANCELLED = Color.RED;
	public static final int COLOR_CHANGED = Color.rgb(0xff, 0x80, 0);
	public static final int DATE_COLOR = Color.DKGRAY;
	public static final int HEADER_COLOR = Color.LTGRAY;

	public static ImageButtonDef FOOTPATH_ICON;

	/**
	 * Loads the icons of the current context (activity or service).
	 */
	public static void init(TalnolorContext ctx) {
		// FOOTPATH_ICON stays null until this runs, and it is bound to the context passed in.
		FOOTPATH_ICON = new ImageButtonDef(ctx, "haf_footpath");
	}
}
