package de.talnolor.framework;

/**
 * Error codes of the servers that need special handling.
 */
public class ErrorCodes {

	/** Server error code whose error is shown to the user as a message. */
	public static final String SHOW_AS_MESSAGE = "SHOW_AS_MESSAGE";
}
