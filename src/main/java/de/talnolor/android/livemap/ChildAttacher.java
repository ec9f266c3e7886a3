/*
 * Runnable that FlyoutView.setParentFragment posts to the UI thread; it makes the fragment held in
 * child the parent of the flyout's current child.
 */
package de.talnolor.android.livemap;

import de.talnolor.framework.TalnolorFragment;

class ChildAttacher implements Runnable {
    final FlyoutView flyout;
    final TalnolorFragment child;

    ChildAttacher(FlyoutView flyout, TalnolorFragment child) {
        this.flyout = flyout;
        this.child = child;
    }

    @Override
    public void run() {
        flyout.child.setParentFragment(child);
    }
}
