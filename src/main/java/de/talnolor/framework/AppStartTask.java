package de.talnolor.framework;

import android.content.Intent;

import de.talnolor.android.TalnolorStarter;
import de.talnolor.main.MenuItem2;

/**
 * Runs the startup check off the UI thread and posts every UI change through runOnUiThread.
 */
class AppStartTask implements Runnable {

	final TalnolorBaseApp activity;

	AppStartTask(TalnolorBaseApp activity) {
		this.activity = activity;
	}

	public void run() {

		// startup aufrufen
		MenuItem2 start_result = new MenuItem2(null, null, 0);
		// Once started, the check is skipped and the placeholder item goes straight to
		// handleStartResult.
		if (!activity.initialized) {
			// The progress indicator shows and input stays disabled while startup blocks.
			activity.runOnUiThread(new ShowProgressRunnable(this));
			start_result = activity.startup();
			activity.runOnUiThread(new HideProgressRunnable(this));
		}

		handleStartResult(start_result);
	}

	/**
	 * prueft nur die Benutzerinteraktion vor dem eigentlichen Starten
	 */
	final void handleStartResult(MenuItem2 startresult) {
		if (startresult == null)
			finishStartup();
		else {
			switch (startresult.getId()) {

			case 1:
				activity.showStatus(startresult.getText(), true);
				// After the message, the parent item continues the chain.
				handleStartResult(startresult.getParent());
				break;
			case 2:
				ConnectionTask task = new ConnectionTask(activity, startresult.getName(), startresult.getText(),
						new ResultProgressCallback(this, startresult), 0);
				activity.showDialog(task);
				break;
			case 3:
				// On this path startup never finishes; the dialog's callback shuts the app down.
				ConnectionTask t1 = new ConnectionTask(activity, startresult.getName(), startresult.getText(),
						new ShutdownCallback(activity), 0);
				activity.showDialog(t1);
				break;
			case 4:
				Intent i = new Intent();
				i.setClass(activity, TalnolorStarter.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The current pid is passed so the started activity can tell which process to
				// restart.
				i.putExtra("RestartProcess", android.os.Process.myPid());
				activity.startActivity(i);
				break;
			case 5:
				// ggf. Meldung ausgeben
				AlertDialogTask t = new AlertDialogTask(activity, new UpdateRequiredCallback(this, startresult),
						startresult.getName(), startresult.getText(), 0);
				activity.showDialog(t);
				break;

			case 6:
				AlertDialogTask t2 = new AlertDialogTask(activity, new ChoiceResultCallback(this, startresult),
						startresult.getName(), startresult.getText(), startresult.getFlags(),
						MessageStrings.get("CMD_YES"), MessageStrings.get("CMD_NO"));
				activity.showDialog(t2);
				break;
			default:
				// Unknown ids end the chain the same way as null.
				finishStartup();
				break;
			}
		}
	}

	/**
	 * finale Handlungen beim Beenden des Startdialogs (unabhaengig vom Format
	 * des Fehlers)
	 */
	private void finishStartup() {
		// wenn bis hierhin nicht vorher ein finish() oder ein Absturz kommt,
		// ist die Anwendung gestartet
		if (!activity.isFinishing()) {
			// Set before the splash is hidden, so a later run skips startup.
			activity.initialized = true;
			activity.runOnUiThread(new SplashRunnable(this));

			// falls eine Action uebergeben wurde
			if (activity.handleIntent())
				activity.setIntent(null);
			else
				activity.openStack(activity.getMainStackName());
		}
	}

}
