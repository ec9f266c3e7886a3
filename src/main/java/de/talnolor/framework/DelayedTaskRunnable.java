/*
 * Runs on the UI thread and calls the parent task's target with its delay.
 */
package de.talnolor.framework;

class DelayedTaskRunnable implements Runnable {
	final DelayedTask parent;

	DelayedTaskRunnable(DelayedTask task) {
		this.parent = task;
	}

	@Override
	public void run() {
		parent.target.trigger(parent.delay);

	}
}
