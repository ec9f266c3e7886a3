/*
 * Runs a background task while the owning MapScreen shows a loading indicator. The constructor
 * wraps the task in a thread and hands its start to DelayedStarter. A second thread then waits for
 * the task and hides the indicator.
 */
package de.talnolor.android.livemap;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.RequestContext;
import de.talnolor.main.BaseListener;

class LoadTask implements BaseListener, Runnable {
    final MapScreen owner;
    String name;
    RequestContext loader;
    Thread thread;

    public LoadTask(MapScreen owner, TalnolorContext screen, String name,
                    Runnable task) {
        this.owner = owner;
        this.name = name;
        this.loader = new RequestContext(owner.talnolorContext);
        this.thread = new Thread(task);
        new Thread(this.createRunner()).start();
    }

    /**
     * A cancel inside the start delay keeps the task from ever starting; the indicator is hidden
     * straight away.
     */
    public void cancel() {
        loader.cancel();
        owner.hideLoading();
    }

    private Runnable createRunner() {
        return new DelayedStarter(this);
    }

    @Override
    public void setStatusText(String title) {
        owner.showLoading(title);
    }

    @Override
    public boolean isCancelled() {
        return loader.isCancelled();
    }

    @Override
    public RequestContext getRequestContext() {
        return loader;
    }

    /**
     * Runs on its own thread once the task thread has started; the indicator is hidden whether the
     * join ends normally or is interrupted, and an interrupt also cancels the loader.
     */
    @Override
    public void run() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            loader.cancel();
        }
        owner.hideLoading();
    }
}
