/*
 * Pairs a progress dialog with a background task. getDialog builds the dialog once, and its first
 * show starts task on a new thread. When task ends, whether it returns or throws, that thread
 * dismisses the dialog on the UI thread. The task reports through the BaseListener methods. The
 * abort button sets the cancel flag, cancels the request context, closes the dialog and tells the
 * listener, if there is one.
 */
package de.talnolor.framework;

import android.app.Dialog;
import android.content.DialogInterface;

import de.talnolor.main.ActionListener;
import de.talnolor.main.BaseListener;

/**
 * Fortschrittsdialog fuer eine Anfrage: sobald er erscheint, laeuft task in einem eigenen Thread;
 * danach schliesst er sich. Abbrechen bricht den RequestContext ab, schliesst den Dialog und
 * meldet listener.onAction(code).
 */
public class QuestionDialog extends DialogPage implements BaseListener, DialogInterface.OnShowListener,
		DialogInterface.OnClickListener {

	private String message;
	private Runnable task;
	private ActionListener listener;
	private int code;
	private RequestContext requestContext;
	private volatile boolean cancelled = false;
	private android.app.ProgressDialog dialog;
	private boolean started = false;

	public QuestionDialog(TalnolorContext context, String message, Runnable task, ActionListener listener, int code) {
		super(context);
		this.message = message;
		this.task = task;
		this.listener = listener;
		this.code = code;
		this.requestContext = new RequestContext(context);
	}

	@Override
	public Dialog getDialog() {
		if (dialog == null) {
			dialog = new android.app.ProgressDialog(talnolorContext.getTalnolorApp());
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			// With this set, back cannot close the dialog, so only the abort button ends it early.
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MessageStrings.get("CMD_ABORT"), this);
			dialog.setOnShowListener(this);
		}
		return dialog;
	}

	@Override
	public void onShow(DialogInterface d) {
		// onShow fires each time the dialog is shown again; started keeps task to a single run.
		if (started) {
			return;
		}
		started = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					talnolorContext.getTalnolorApp().runOnUiThread(new Runnable() {
						public void run() {
							// The dialog may already be closed, since abort dismisses it at once.
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		cancelled = true;
		requestContext.cancel();
		d.dismiss();
		if (listener != null) {
			listener.onAction(code);
		}
	}

	@Override
	public void setStatusText(final String text) {
		talnolorContext.getTalnolorApp().runOnUiThread(new Runnable() {
			public void run() {
				// Status can arrive before getDialog has built the dialog; that text is then
				// dropped.
				if (dialog != null) {
					dialog.setMessage(text);
				}
			}
		});
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public RequestContext getRequestContext() {
		return requestContext;
	}
}
