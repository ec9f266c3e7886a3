package de.talnolor.framework;

/**
 * Runs a task on the UI thread and then wakes the thread waiting on this object in
 * runOnUiThreadAndWait.
 */
class UiThreadRunnable implements Runnable {
	final Runnable task;

	UiThreadRunnable(TalnolorBaseApp app, Runnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		try {
			task.run();
		} finally {
			// notifyAll is in the finally block, so the waiting thread wakes even when the task
			// throws.
			synchronized (this) {
				notifyAll();
			}
		}
	}
}
