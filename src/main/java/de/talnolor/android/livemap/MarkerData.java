/*
 * Holds a marker's Location, bitmap and highlighted flag together with the MapScreen it belongs
 * to.
 */
package de.talnolor.android.livemap;

import android.graphics.Bitmap;

import de.talnolor.main.Location;

class MarkerData {
    final MapScreen owner;
    public Location location;
    public Bitmap image;
    public boolean highlighted;

    public MarkerData(MapScreen owner, Location location, Bitmap image,
                      boolean highlighted) {
        this.owner = owner;
        this.location = location;
        this.image = image;
        this.highlighted = highlighted;
    }
}
