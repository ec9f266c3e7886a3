package de.talnolor.framework;

/**
 * Receives a chosen menu entry or command together with the page it came from.
 */
public interface MenuHandler {
	/**
	 * origin is the page on which the entry was chosen.
	 */
	public void onCommand(MenuEntry item, TalnolorFragment origin);
}
