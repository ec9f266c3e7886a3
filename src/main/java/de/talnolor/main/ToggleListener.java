/*
 * Notified when the item at a given position is shown or hidden.
 */
package de.talnolor.main;

public interface ToggleListener {
    public void onToggle(boolean toggle, int pos);
}
