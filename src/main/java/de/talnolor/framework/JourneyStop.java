package de.talnolor.framework;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Eine Zeile einer Liste oder eines Formulars: Texte in Spalten, Icons, Stil, Schluessel und Wert.
 * Spaltencodes (setStyles): erstes Zeichen 'B' fett, zweites Zeichen L/C/R Ausrichtung.
 */
public class JourneyStop implements View.OnClickListener {

	protected TalnolorContext tabNavigator;

	protected String label;
	protected String[] texts;
	protected String[] styles;
	protected ImageButtonDef[] icons;
	protected String info;
	// ganzer Text der Zeile fuer die Bedienungshilfe (Vorlesen)
	protected String detailText;
	// Textstil je Spalte (Setup.DEFAULT_STYLE, Setup.CANCELLED, Setup.CHANGED)
	protected int[] textStyles;
	// Stil der Zeile; "default", solange keiner gesetzt ist
	protected String style = "default";
	protected String key;
	// der Wert der Zeile
	protected Object config;

	protected ImageButtonDef startIcon;
	protected ImageButtonDef endIcon;
	protected ImageButtonDef[] buttons;
	protected ImageButtonDef[] smallButtons;
	protected int[] buttonModes;

	protected boolean visible = true;
	protected boolean editable = true;
	protected boolean fillWidth = true;
	protected boolean leftAligned = true;
	protected boolean backEnabled = true;
	protected boolean reversed = false;
	protected boolean separator = false;
	protected boolean centered = false;
	// Breite je Spalte: Setup.WRAP, Setup.FILL, Setup.COLUMN_NARROW, Setup.COLUMN_WIDE
	protected int[] columnStyles;
	// Richtung des letzten Wischens ueber die Zeile: 1 nach rechts, 2 nach links, 0 keins
	protected int swipeDirection = 0;
	protected boolean emphasized = false;
	protected boolean compact = false;
	protected boolean indented = false;
	protected int maxLines = 0;
	protected int[] colors;
	protected int textSize = 0;
	protected int backgroundColor = 0;
	protected boolean odd = false;
	private String sortText;

	// Befehle, die das Menue zeigt, solange die Zeile gewaehlt ist
	protected MenuEntry[] itemCommands;

	// Befehl beim Tipp auf die Zeile (sonst selectCommand des Screens)
	protected MenuEntry command;
	// Befehle und Empfaenger der Buttons neben der Zeile (subAreas)
	protected MenuEntry[] subCommands;
	protected MenuHandler subHandler;
	private View.OnClickListener clickListener;

	// Zeilen neben (subAreas) und unter (currentPage) dieser Zeile
	protected JourneyStop[] subAreas;
	protected JourneyStop[] currentPage;

	protected StartScreen screen;

	// vom Layout erzeugte Views
	protected int orientation;
	protected LinearLayout columnLayout;
	protected LinearLayout rowLayout;
	protected LinearLayout baseLayout;
	protected LinearLayout wrapperLayout;
	protected LinearLayout contentLayout;
	protected LinearLayout outerLayout;
	protected ImageView layoutBusy;
	protected ImageView rootView;
	private View fieldView;

	private static TalnolorBaseApp app;

	public JourneyStop(TalnolorContext context, String text) {
		this(context, (ImageButtonDef[]) null, new String[] {text}, null);
	}

	public JourneyStop(TalnolorContext context, String text, String info) {
		this(context, text);
		this.info = info;
	}

	public JourneyStop(TalnolorContext context, ImageButtonDef icon, String text) {
		this(context, new ImageButtonDef[] {icon}, new String[] {text}, null);
	}

	public JourneyStop(TalnolorContext context, ImageButtonDef icon, String text, String info) {
		this(context, icon, text);
		this.info = info;
	}

	public JourneyStop(TalnolorContext context, ImageButtonDef[] icons, String[] texts, String[] styles) {
		this.tabNavigator = context;
		this.icons = icons;
		this.texts = texts;
		this.styles = styles;
	}

	/**
	 * Merkt sich die App fuer die Schriftgroesse.
	 */
	public static void init(TalnolorBaseApp application) {
		app = application;
	}

	/**
	 * Standard-Schriftgroesse in Pixeln (18sp, skaliert nach Display).
	 */
	public static int getFontSize() {
		float scale = (app != null) ? app.getResources().getDisplayMetrics().scaledDensity : 1f;
		return (int) (18 * scale);
	}

	public void setTag(String key) {
		this.key = key;
	}

	public String getTag() {
		return key;
	}

	public void setKey(String key) {
		setTag(key);
	}

	public String getKey() {
		return getTag();
	}

	public void setActionId(String key) {
		setTag(key);
	}

	public String getActionId() {
		return getTag();
	}

	public void setType(String key) {
		setTag(key);
	}

	public void setSelectMode(String key) {
		setTag(key);
	}

	public void setValue(Object value) {
		this.config = value;
	}

	public Object getValue() {
		return config;
	}

	public void setData(Object value) {
		setValue(value);
	}

	public Object getData() {
		return getValue();
	}

	public void setLabel(String label) {
		this.label = label;
		layoutChildren();
	}

	public void setDisplayText(String text) {
		if (texts == null || texts.length == 0) {
			texts = new String[1];
		}
		texts[0] = text;
		layoutChildren();
	}

	public String getText() {
		return (texts == null || texts.length == 0) ? null : texts[0];
	}

	public void setValues(String[] values) {
		this.texts = values;
		layoutChildren();
	}

	public String[] getValues() {
		return texts;
	}

	public void setInfoText(String info) {
		this.info = info;
		layoutChildren();
	}

	/**
	 * Mehrere Infozeilen untereinander; leere werden ausgelassen.
	 */
	public void setInfoTexts(String[] infos) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < infos.length; i++) {
			if (infos[i] == null || infos[i].length() == 0) {
				continue;
			}
			if (b.length() > 0) {
				b.append('\n');
			}
			b.append(infos[i]);
		}
		setInfoText(b.toString());
	}

	public String getInfoText() {
		return info;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getStyle() {
		return style;
	}

	public void setTemplate(String style) {
		setStyle(style);
	}

	public void setAppearance(String style) {
		setStyle(style);
	}

	public void setStyles(String[] styles) {
		this.styles = styles;
		layoutChildren();
	}

	public void setColumns(String[] styles) {
		setStyles(styles);
	}

	public void setAlignments(String[] styles) {
		setStyles(styles);
	}

	public void setLayout(String[] styles) {
		setStyles(styles);
	}

	public void setStartIcon(ImageButtonDef icon) {
		this.startIcon = icon;
		layoutChildren();
	}

	public void setIcon(ImageButtonDef icon) {
		setStartIcon(icon);
	}

	public void setLeftIcon(ImageButtonDef icon) {
		setStartIcon(icon);
	}

	public void setRightIcon(ImageButtonDef icon) {
		this.endIcon = icon;
		layoutChildren();
	}

	/**
	 * Buttons der Zeile, gross und klein; modes gibt je Button an, wo er steht (0 rechts, 1 links).
	 */
	public void setButtons(ImageButtonDef[] buttons, ImageButtonDef[] smallButtons, int[] modes) {
		this.buttons = buttons;
		this.smallButtons = smallButtons;
		this.buttonModes = modes;
		layoutChildren();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		updateVisibility();
	}

	// eine Zeile mit Befehl, die nicht bedienbar ist (z.B. der Zugstart ohne Zug), wird nicht gezeigt
	private void updateVisibility() {
		final View view = fieldView;
		if (view != null) {
			final int visibility = visible && (editable || command == null) ? View.VISIBLE : View.GONE;
			if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
				view.setVisibility(visibility);
			} else {
				view.post(new Runnable() {
					public void run() {
						view.setVisibility(visibility);
					}
				});
			}
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		updateVisibility();
	}

	public boolean isEditable() {
		return editable;
	}

	public void setFullWidth(boolean fill) {
		this.fillWidth = fill;
	}

	public void setLeftAlign(boolean left) {
		this.leftAligned = left;
	}

	public void setSeparator(boolean separator) {
		this.separator = separator;
	}

	/**
	 * Breite je Spalte: Setup.WRAP so breit wie der Text, Setup.FILL, Setup.COLUMN_NARROW (Anteil 1)
	 * oder Setup.COLUMN_WIDE (Anteil 2) vom Platz der Zeile.
	 */
	public void setColumnStyles(int[] styles) {
		this.columnStyles = styles;
		layoutChildren();
	}

	/**
	 * Zeigt den Inhalt der Zeile mittig.
	 */
	public void setCentered(boolean centered) {
		this.centered = centered;
		if (outerLayout != null) {
			outerLayout.setGravity(centered ? Gravity.CENTER_HORIZONTAL : isLeftAligned() ? Gravity.LEFT : Gravity.RIGHT);
		}
	}

	/**
	 * Richtung, in die zuletzt ueber die Zeile gewischt wurde: 1 nach rechts, 2 nach links.
	 */
	public int getSwipeDirection() {
		return swipeDirection;
	}

	void setSwipeDirection(int direction) {
		this.swipeDirection = direction;
	}

	/**
	 * Buttons neben der Zeile; ein Tipp auf Button i schickt commands[i] an handler. Mit fill
	 * teilen sich Zeile und Buttons die Breite gleich.
	 */
	public void setButtons(JourneyStop[] buttons, MenuEntry[] commands, boolean fill, MenuHandler handler) {
		this.subAreas = buttons;
		this.subCommands = commands;
		this.fillWidth = fill;
		this.subHandler = handler;
		layoutChildren();
	}

	/**
	 * Befehle fuer die Zeile; der Screen zeigt sie im Menue, solange sie gewaehlt ist.
	 */
	public void setCommands(MenuEntry[] commands) {
		this.itemCommands = commands;
	}

	public void setIcons(ImageButtonDef[] icons) {
		this.icons = icons;
		layoutChildren();
	}

	public ImageButtonDef[] getIcons() {
		return icons;
	}

	/**
	 * Schriftgroesse der Texte in Pixeln, 0 fuer die Standardgroesse.
	 */
	public void setTextSize(int size) {
		this.textSize = size;
		layoutChildren();
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
		layoutChildren();
	}

	/**
	 * Stil fuer Zeilen im Wechsel; ungerade Zeilen werden leicht abgedunkelt.
	 */
	public void setAlternatingStyle(String style, boolean odd) {
		this.style = style;
		this.odd = odd;
		layoutChildren();
	}

	public void setGroupStyle(String style, boolean odd) {
		setAlternatingStyle(style, odd);
	}

	/**
	 * Schluessel, nach dem Listen die Zeile sortieren.
	 */
	public void setSortText(String text) {
		this.sortText = text;
	}

	public String getSortText() {
		return sortText;
	}

	public void setCommand(MenuEntry command) {
		this.command = command;
		updateVisibility();
	}

	/**
	 * Eigener Listener fuer den Tipp auf die Zeile statt der Auswahl im Screen.
	 */
	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void setEmphasized(boolean emphasized) {
		this.emphasized = emphasized;
		layoutChildren();
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
		layoutChildren();
	}

	public void setIndented(boolean indented) {
		this.indented = indented;
		layoutChildren();
	}

	/**
	 * Hoechstzahl der Zeilen je Text, 0 ohne Grenze.
	 */
	public void setMaxLines(int lines) {
		this.maxLines = lines;
		layoutChildren();
	}

	/**
	 * Textfarben je Spalte.
	 */
	public void setDetailText(String text) {
		this.detailText = text;
		layoutChildren();
	}

	public String getDetailText() {
		return detailText;
	}

	/**
	 * Textstil je Spalte: Setup.CANCELLED durchgestrichen in COLOR_CANCELLED, Setup.CHANGED in
	 * COLOR_CHANGED, sonst ein Typeface-Stil.
	 */
	public void setTextStyles(int[] styles) {
		this.textStyles = styles;
		layoutChildren();
	}

	public void setColors(int[] colors) {
		this.colors = colors;
		layoutChildren();
	}

	public void setChildren(JourneyStop[] children) {
		this.currentPage = children;
	}

	/**
	 * Markiert die Zeile als gewaehlt.
	 */
	public void setSelected(boolean selected) {
		if (fieldView != null) {
			fieldView.setSelected(selected);
		}
	}

	/**
	 * Zeilen mit dem Schluessel "no select" sind nicht waehlbar.
	 */
	public boolean isSelectable() {
		return !"no select".equals(key);
	}

	/**
	 * Oeffnet die Eingabe der Zeile; eine einfache Zeile meldet ihre Wahl dem Screen.
	 */
	public void openEditor(boolean noinput) {
		if (screen != null && command != null) {
			screen.dispatchCommand(command);
		} else if (screen != null && screen.getSelectedItem() == this) {
			screen.dispatchCommand(StartScreen.selectCommand);
		}
	}

	public void bindItem(StartScreen item) {
		this.screen = item;
		if (fieldView != null && isSelectable()) {
			fieldView.setOnClickListener(clickListener != null ? clickListener : this);
		}
	}

	@Override
	public void onClick(View view) {
		if (screen != null && editable && isSelectable()) {
			screen.onItemClicked(this);
		}
	}

	public View getFieldView() {
		return fieldView;
	}

	/**
	 * Erzeugt die View der Zeile und merkt sie sich.
	 */
	public View createView(int id, boolean full) {
		fieldView = full ? createLayout(id) : buildLayout(id, false);
		updateVisibility();
		return fieldView;
	}

	public LinearLayout createLayout(int id) {
		return buildLayout(id, true);
	}

	public LinearLayout buildLayout(int id, boolean full) {
		this.orientation = id;
		this.contentLayout = new LinearLayout(tabNavigator.getTalnolorApp());
		this.contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.contentLayout.setGravity(Gravity.CENTER_VERTICAL);
		this.contentLayout.setId(id);
		if (getBackgroundResource() != 0) {
			this.contentLayout.setBackgroundResource(getBackgroundResource());
		}
		this.outerLayout = new LinearLayout(tabNavigator.getTalnolorApp());
		this.outerLayout.setOrientation(LinearLayout.VERTICAL);
		this.outerLayout.setGravity(centered ? Gravity.CENTER_HORIZONTAL : isLeftAligned() ? Gravity.LEFT : Gravity.RIGHT);
		layoutChildren();
		return this.outerLayout;
	}

	/**
	 * Baut den Inhalt neu auf: Icon links, Label, Spaltentexte, Infotext, Icon rechts, Buttons,
	 * dann die Zeilen darunter und ggf. ein Trenner.
	 */
	protected void layoutChildren() {
		if (contentLayout == null || outerLayout == null) {
			return;
		}
		// Arbeits-Threads (z.B. Anfragen) aendern Zeilen: die Views baut der UI-Thread neu auf
		if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
			tabNavigator.getTalnolorApp().runOnUiThread(new Runnable() {
				public void run() {
					layoutChildren();
				}
			});
			return;
		}
		android.content.Context c = tabNavigator.getTalnolorApp();
		contentLayout.removeAllViews();
		outerLayout.removeAllViews();
		contentLayout.setContentDescription(detailText);
		if (backgroundColor != 0) {
			contentLayout.setBackgroundColor(backgroundColor);
		} else if (odd) {
			contentLayout.setBackgroundColor(0x10000000);
		}
		int pad = compact ? 1 : 6;
		contentLayout.setPadding(indented ? 32 : pad, pad, pad, pad);
		if (isTopImageVisible()) {
			ImageView line = new ImageView(c);
			line.setBackgroundResource(getTopImageResource());
			outerLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		addButtons(1);
		addIcon(startIcon);
		LinearLayout textColumn = new LinearLayout(c);
		textColumn.setOrientation(LinearLayout.VERTICAL);
		if (label != null && label.length() > 0) {
			textColumn.addView(createText(label, "  "));
		}
		LinearLayout columns = new LinearLayout(c);
		columns.setOrientation(LinearLayout.HORIZONTAL);
		int n = Math.max(texts == null ? 0 : texts.length, icons == null ? 0 : icons.length);
		for (int i = 0; i < n; i++) {
			int pos = reversed ? 0 : columns.getChildCount();
			if (icons != null && i < icons.length && icons[i] != null) {
				ImageView iv = new ImageView(c);
				iv.setImageBitmap(icons[i].getBitmap());
				iv.setPadding(2, 0, 4, 0);
				columns.addView(iv, pos);
				pos = reversed ? 0 : columns.getChildCount();
			}
			if (texts != null && i < texts.length && texts[i] != null) {
				String code = (styles != null && i < styles.length) ? styles[i] : null;
				TextView tv = createText(texts[i], code);
				if (colors != null && i < colors.length) {
					tv.setTextColor(colors[i]);
				}
				int width = 0;
				float weight = 1f;
				// ein Mustertext nach den zwei Codezeichen (z.B. "BR00:00") gibt der Spalte seine Breite,
				// damit die Spalten der Zeilen untereinander stehen
				if (code != null && code.length() > 2) {
					width = (int) tv.getPaint().measureText(code.substring(2)) + tv.getPaddingLeft() + tv.getPaddingRight();
					weight = 0f;
				}
				if (columnStyles != null && i < columnStyles.length) {
					if (columnStyles[i] == Setup.WRAP) {
						width = LinearLayout.LayoutParams.WRAP_CONTENT;
						weight = 0f;
					} else if (columnStyles[i] > 0) {
						weight = columnStyles[i];
					}
				}
				columns.addView(tv, pos,
						new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
			}
		}
		textColumn.addView(columns);
		if (info != null && info.length() > 0) {
			textColumn.addView(createText(info, "  "));
		}
		contentLayout.addView(textColumn, new LinearLayout.LayoutParams(isFillWidth() ? 0
				: LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		addIcon(endIcon);
		addButtons(0);
		if (subAreas != null) {
			for (int i = 0; i < subAreas.length; i++) {
				View b = subAreaView(i, subAreas[i].createView(orientation, false));
				contentLayout.addView(b, new LinearLayout.LayoutParams(fillWidth ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, fillWidth ? 1f : 0f));
			}
		}
		outerLayout.addView(contentLayout, new LinearLayout.LayoutParams(isFillWidth() ? LinearLayout.LayoutParams.MATCH_PARENT
				: LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if (currentPage != null) {
			for (int i = 0; i < currentPage.length; i++) {
				outerLayout.addView(currentPage[i].createView(orientation, true));
			}
		}
		if (isBottomImageVisible()) {
			ImageView line = new ImageView(c);
			line.setBackgroundResource(getBottomImageResource());
			outerLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}

	/**
	 * The view b of button i beside the row; a tap on it sends commands[i] to the handler.
	 */
	protected View subAreaView(int i, View b) {
		final MenuEntry cmd = (subCommands != null && i < subCommands.length) ? subCommands[i] : null;
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (subHandler != null && cmd != null) {
					subHandler.onCommand(cmd, screen);
				}
			}
		});
		return b;
	}

	private void addIcon(ImageButtonDef icon) {
		if (icon != null && icon.getBitmap() != null) {
			ImageView iv = new ImageView(tabNavigator.getTalnolorApp());
			iv.setImageBitmap(icon.getBitmap());
			iv.setPadding(4, 0, 4, 0);
			contentLayout.addView(iv);
		}
	}

	/**
	 * Buttons einer Seite (mode); kompakte Zeilen nehmen die kleinen Buttons, falls vorhanden.
	 */
	private void addButtons(int mode) {
		ImageButtonDef[] defs = (compact && smallButtons != null) ? smallButtons : buttons;
		if (defs == null) {
			return;
		}
		for (int i = 0; i < defs.length; i++) {
			int m = (buttonModes != null && i < buttonModes.length) ? buttonModes[i] : 0;
			if (m == mode && defs[i] != null) {
				ImageView iv = new ImageView(tabNavigator.getTalnolorApp());
				iv.setImageBitmap(defs[i].getBitmap());
				iv.setOnClickListener(this);
				contentLayout.addView(iv);
			}
		}
	}

	/**
	 * Text mit Spaltencode: 'B' an erster Stelle fett, L/C/R an zweiter Stelle die Ausrichtung.
	 */
	protected TextView createText(String text, String code) {
		TextView tv = new TextView(tabNavigator.getTalnolorApp());
		tv.setText(text);
		int column = -1;
		for (int i = 0; texts != null && i < texts.length; i++) {
			if (texts[i] == text) {
				column = i;
			}
		}
		if (textStyles != null && column >= 0 && column < textStyles.length) {
			int st = textStyles[column];
			if (st == Setup.CANCELLED) {
				tv.setPaintFlags(tv.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
				tv.setTextColor(Setup.COLOR_CANCELLED);
			} else if (st == Setup.CHANGED) {
				tv.setTextColor(Setup.COLOR_CHANGED);
			}
		}
		int gravity = Gravity.LEFT;
		if (code != null && code.length() > 1) {
			if (code.charAt(1) == 'R') {
				gravity = Gravity.RIGHT;
			} else if (code.charAt(1) == 'C') {
				gravity = Gravity.CENTER_HORIZONTAL;
			}
		}
		tv.setGravity(gravity | Gravity.CENTER_VERTICAL);
		tv.setTypeface(null, (emphasized || (code != null && code.length() > 0 && code.charAt(0) == 'B')) ? Typeface.BOLD
				: Typeface.NORMAL);
		if (maxLines > 0) {
			tv.setMaxLines(maxLines);
		}
		if (textSize > 0) {
			tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		tv.setPadding(4, compact ? 0 : 4, 4, compact ? 0 : 4);
		return tv;
	}

	/**
	 * Schriftstil der ersten Spalte (Typeface-Konstante).
	 */
	protected int getTextStyle() {
		return (styles != null && styles.length > 0 && styles[0] != null && styles[0].startsWith("B")) ? Typeface.BOLD
				: Typeface.NORMAL;
	}

	protected int getBackgroundResource() {
		return isSelectable() ? android.R.drawable.list_selector_background : 0;
	}

	protected int getTopImageResource() {
		return android.R.drawable.divider_horizontal_bright;
	}

	protected boolean isTopImageVisible() {
		return style != null && style.endsWith("_TOP");
	}

	protected int getBottomImageResource() {
		return android.R.drawable.divider_horizontal_bright;
	}

	protected boolean isBottomImageVisible() {
		return separator || "TA_SEPARATOR".equals(style);
	}

	protected boolean isLeftAligned() {
		return leftAligned;
	}

	protected boolean isFillWidth() {
		return fillWidth;
	}
}
