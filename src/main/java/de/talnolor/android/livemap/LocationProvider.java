/*
 * Supplies a Location on demand through its single method.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.Location;

public interface LocationProvider {
    public Location getLocation();
}
