/*
 * Passes each toggle's enabled state to Capabilities for the held app and ignores the flags value.
 */
package de.talnolor.main;

class AppToggleListener implements ToggleListener {
    final TalnolorApp app;

    AppToggleListener(TalnolorApp app) {
        this.app = app;
    }

    @Override
    public void onToggle(boolean enabled, int flags) {
        Capabilities.setEnabled(app, enabled);
    }
}
