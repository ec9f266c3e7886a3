package de.talnolor.framework;

import de.talnolor.main.BaseListener;
import de.talnolor.main.Capabilities;
import de.talnolor.main.ToggleListener;

/**
 * A row that runs a request in the background for its screen. In offline mode it first asks
 * whether to go online; while the request runs, the row (or, for a row without a list, the status
 * bar) shows the status texts of the request.
 */
public class OfflineButton extends JourneyStop implements BaseListener, ToggleListener {
	private final boolean background;
	private RequestContext requestContext;
	/**
	 * volatile, as it is set on one thread and read on the request thread.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The task waiting for the user's answer; onToggle takes it and clears it.
	 */
	private Runnable pendingTask;

	public OfflineButton(TalnolorContext context, ImageButtonDef icon, String text, String info) {
		this(context, icon, text, info, false);
	}

	/**
	 * @param background
	 *            true when the row is not shown in a list, so its status goes to the status bar
	 */
	public OfflineButton(TalnolorContext context, ImageButtonDef icon, String text, String info, boolean background) {
		super(context, icon, text, info);
		this.background = background;
		this.requestContext = new RequestContext(context);
	}

	public void setScreen(StartScreen screen) {
		bindItem(screen);
	}

	/**
	 * Runs task in the background; if ask is set and the app is in offline mode, only after the
	 * user agreed to the question msg.
	 */
	public void showPrompt(String msg, Runnable task, TalnolorFragment anchor, boolean ask, String stackName) {
		if (ask && Capabilities.isOfflineMode(tabNavigator)) {
			// Only one task can wait; a second prompt replaces the first.
			pendingTask = task;
			tabNavigator.getTalnolorApp().showDialog(new AlertDialogTask(tabNavigator, this, msg, 0));
		} else {
			start(task);
		}
	}

	@Override
	public void onToggle(boolean yes, int id) {
		Runnable task = pendingTask;
		// Cleared first, so a repeated answer cannot start the task twice.
		pendingTask = null;
		if (yes && task != null) {
			start(task);
		} else {
			// Declining marks the row cancelled, and the task never runs.
			cancelled = true;
		}
	}

	/**
	 * Runs task on a new thread with a fresh request context.
	 */
	public void start(final Runnable task) {
		cancelled = false;
		// A fresh context per run, so cancelling an earlier request does not stop this one.
		requestContext = new RequestContext(tabNavigator);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} finally {
					if (background) {
						// The status bar is cleared even when the task throws.
						tabNavigator.getTalnolorApp().showStatus(null, false);
					}
				}
			}
		}).start();
	}

	public void cancel() {
		cancelled = true;
		requestContext.cancel();
	}

	@Override
	public boolean isCancelled() {
		// Either this row's cancel or a cancel of the request context counts.
		return cancelled || requestContext.isCancelled();
	}

	@Override
	public RequestContext getRequestContext() {
		return requestContext;
	}

	@Override
	public void setStatusText(final String text) {
		if (background) {
			tabNavigator.getTalnolorApp().showStatus(text, true);
		} else {
			// The row text changes on the UI thread, since status texts may come from the request
			// thread.
			tabNavigator.getTalnolorApp().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setInfoText(text);
				}
			});
		}
	}
}
