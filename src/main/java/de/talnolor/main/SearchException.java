package de.talnolor.main;

/**
 * A location search failed; the key names the message text.
 */
public class SearchException extends Exception {
	private final String key;

	public SearchException(String key) {
		// The key also serves as the exception message.
		super(key);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
