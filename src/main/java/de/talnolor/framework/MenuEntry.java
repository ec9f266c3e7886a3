package de.talnolor.framework;

/**
 * Ein Menue- oder Befehlseintrag: Text, Typ und Reihenfolge, optional ein Icon.
 */
public class MenuEntry {

	public static final int TYPE_SCREEN = 1;
	/**
	 * TYPE_COMMAND and DEFAULT_TYPE equal TYPE_SCREEN, so the type alone cannot tell a screen
	 * entry from a command.
	 */
	public static final int TYPE_COMMAND = TYPE_SCREEN;
	public static final int DEFAULT_TYPE = TYPE_SCREEN;
	public static final int BACK = 2;
	public static final int CANCEL = 3;
	public static final int OK = 4;
	public static final int HELP = 5;
	public static final int STOP = 6;
	public static final int EXIT = 7;
	public static final int ITEM = 8;
	// never shown, only dispatched
	public static final int HIDDEN = 9;
	// shown as button in the page, not in the options menu
	public static final int ACTION = 10;
	// shown in the action bar
	public static final int ACTION_BAR = 11;
	public static final int SECONDARY_BACK = 12;
	public static final int CLOSE = 13;
	public static final int EMPTY = 14;

	private String text;
	private String data;
	private int type;
	private int order;
	private ImageButtonDef icon;

	/**
	 * Handlers compare entries by identity (entry == backCommand), so each entry object is itself
	 * the command.
	 */
	public MenuEntry(String text, int type, int order) {
		this.text = text;
		this.type = type;
		this.order = order;
	}

	/**
	 * Eintrag mit zusaetzlichem Datenwert (z.B. dem Index der Zeile, die er betrifft).
	 */
	public MenuEntry(String text, String data, int type, int order) {
		this(text, type, order);
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}

	public int getOrder() {
		return order;
	}

	public ImageButtonDef getIcon() {
		return icon;
	}

	public void setIcon(ImageButtonDef icon) {
		this.icon = icon;
	}
}
