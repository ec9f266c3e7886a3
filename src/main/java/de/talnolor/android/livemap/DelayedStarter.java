/*
 * Starts a LoadTask after a 50 ms pause, unless its loader was cancelled meanwhile.
 */
package de.talnolor.android.livemap;

class DelayedStarter implements Runnable {
    final LoadTask owner;

    DelayedStarter(LoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        if (!owner.loader.isCancelled()) {
            owner.owner.showLoading(owner.name);
            // The task thread is started first because LoadTask.run joins it, and joining a thread
            // that was never started returns at once.
            owner.thread.start();
            new Thread(owner).start();
        }
    }
}
