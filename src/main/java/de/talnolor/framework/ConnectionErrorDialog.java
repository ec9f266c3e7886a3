package de.talnolor.framework;

import de.talnolor.main.ActionListener;

/**
 * The dialog shown when the server could not be reached; its button reports code to the listener.
 */
public class ConnectionErrorDialog {

	public static void show(TalnolorContext context, ActionListener listener, int code) {
		// The dialog has one OK button. Pressing it passes code to listener.onAction.
		context.getTalnolorApp().showDialog(new ConnectionTask(context, MessageStrings.get("INET_ERR_PRE"),
				MessageStrings.get("INET_ERR_0"), listener, code));
	}
}
