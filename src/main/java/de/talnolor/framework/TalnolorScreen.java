package de.talnolor.framework;

/**
 * Das Formular der Verbindungsanfrage, mit den Befehlen fuer Einstellungen und "Jetzt".
 */
public class TalnolorScreen extends FormScreen {

	/**
	 * Static, so every instance of the screen shares these same two entries.
	 */
	public static final MenuEntry settingsCommand = new MenuEntry(MessageStrings.get("CMD_OPTION"), MenuEntry.TYPE_SCREEN, 6);
	public static final MenuEntry nowCommand = new MenuEntry(MessageStrings.get("CMD_TIME"), MenuEntry.TYPE_SCREEN, 4);

	public TalnolorScreen(TalnolorContext context) {
		super(context);
	}

	/**
	 * Timer tick: the screen is drawn again, so times relative to now are current.
	 */
	public void trigger(int delay) {
		invalidateContentView();
	}
}
