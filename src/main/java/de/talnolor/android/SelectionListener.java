package de.talnolor.android;

/**
 * Receives the key of the navigation entry (drawer item, list entry or tab) the user chose.
 */
public interface SelectionListener {
	/**
	 * Called with the key of the entry the user chose.
	 */
	void onSelected(String key);
}
