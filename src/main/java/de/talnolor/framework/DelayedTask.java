/*
 * Timer task that calls a BoardListener's trigger with the stored delay. By default the call is
 * posted to the UI thread through DelayedTaskRunnable; otherwise it runs directly on the timer
 * thread.
 */
package de.talnolor.framework;

import java.util.TimerTask;

import de.talnolor.main.BoardListener;

public class DelayedTask extends TimerTask {

	// verwendet wenn BoardListener im UI-Thread ausgeloest werden muss
	private boolean runtouiThread;
	int delay = 0;

	private TalnolorContext context;
	BoardListener target;

	public DelayedTask(TalnolorContext context, BoardListener target,
			int delay, boolean runonuiThread) {
		// A context is required in every case, because the UI-thread path reaches the app through
		// it.
		if (context == null) {
			throw new RuntimeException();
		}
		this.context = context;
		this.target = target;
		this.delay = delay;
		this.runtouiThread = runonuiThread;
	}

	public DelayedTask(TalnolorContext context, BoardListener target) {
		this(context, target, 0, true);
	}

	public DelayedTask(TalnolorContext context, BoardListener target, int delay) {
		this(context, target, delay, true);
	}

	public void run() {
		if (runtouiThread) {
			context.getTalnolorApp().runOnUiThread(
					new DelayedTaskRunnable(this));
		} else {
			target.trigger(delay);
		}
	}
}
