package de.talnolor.framework;

import de.talnolor.main.ActionListener;

/**
 * Shows the error for a lost server session or a missing network connection.
 */
public class SessionHandler {
	/** error key of a search that failed because there is no network */
	public static final String NO_NETWORK = "NO_NETWORK";

	public static void showError(TalnolorContext context, ActionListener listener, int id) {
		// The text is always ERR_NO_NETWORK under the caption CAP_ERROR.
		context.getTalnolorApp().showDialog(new ConnectionTask(context, MessageStrings.get("CAP_ERROR"),
				MessageStrings.get("ERR_NO_NETWORK"), listener, id));
	}
}
