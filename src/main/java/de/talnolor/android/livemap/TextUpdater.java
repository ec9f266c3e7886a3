/*
 * Runnable that sets the MapScreen's loading text and shows its loading view; because it touches
 * views, it belongs on the UI thread.
 */
package de.talnolor.android.livemap;

import android.view.View;

class TextUpdater implements Runnable {
    final MapScreen owner;
    final String text;

    TextUpdater(MapScreen owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        owner.loadingText.setText(text);
        owner.loadingView.setVisibility(View.VISIBLE);
    }
}
