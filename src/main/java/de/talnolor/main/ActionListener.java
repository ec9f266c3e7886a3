package de.talnolor.main;

/**
 * Receives the result code of a dialog or action.
 */
public interface ActionListener {
	/**
	 * The meaning of the code is up to the dialog that calls it.
	 */
	public void onAction(int code);
}
