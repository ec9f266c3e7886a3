package de.talnolor.framework;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import de.talnolor.main.ToggleListener;

/**
 * Ja/Nein-Frage; die Antwort geht als listener.onToggle(ja, id) zurueck.
 */
public class AlertDialogTask extends DialogPage implements DialogInterface.OnClickListener {

	private ToggleListener listener;
	private String caption;
	private String text;
	private int id;
	private String yesText;
	private String noText;
	private Dialog dialog;

	public AlertDialogTask(TalnolorContext context, ToggleListener listener, String text, int id) {
		this(context, listener, null, text, id, MessageStrings.get("CMD_YES"), MessageStrings.get("CMD_NO"));
	}

	public AlertDialogTask(TalnolorContext context, ToggleListener listener, String title, String text, int id) {
		this(context, listener, title, text, id, MessageStrings.get("CMD_YES"), MessageStrings.get("CMD_NO"));
	}

	public AlertDialogTask(TalnolorContext context, ToggleListener listener, String text, int id, String yes,
			String no) {
		this(context, listener, null, text, id, yes, no);
	}

	public AlertDialogTask(TalnolorContext context, ToggleListener listener, String title, String text, int id,
			String yes, String no) {
		super(context);
		this.listener = listener;
		this.caption = title;
		this.text = text;
		this.id = id;
		this.yesText = yes;
		this.noText = no;
	}

	@Override
	public Dialog getDialog() {
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(talnolorContext.getTalnolorApp());
			if (caption != null) {
				builder.setTitle(caption);
			}
			builder.setMessage(text);
			builder.setPositiveButton(yesText, this);
			builder.setNegativeButton(noText, this);
			builder.setCancelable(false);
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		d.dismiss();
		if (listener != null) {
			listener.onToggle(which == DialogInterface.BUTTON_POSITIVE, id);
		}
	}
}
