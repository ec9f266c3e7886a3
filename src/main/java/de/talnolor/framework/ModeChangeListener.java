/*
 * Receives the previous mode name and the new mode name on a mode change.
 */
package de.talnolor.framework;

public interface ModeChangeListener {
	public void onModeChanged(String oldMode, String newMode);
}
