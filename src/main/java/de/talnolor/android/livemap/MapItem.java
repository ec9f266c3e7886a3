/*
 * One item placed on the map at grid coordinates, with a type, name, optional bitmap and several
 * route-related int attributes. It can be built either from raw values or from a Location.
 * toLocation turns it back into a Location.
 */
package de.talnolor.android.livemap;

import android.graphics.Bitmap;

import de.talnolor.main.Location;

public class MapItem {
    public int y;
    public int x;
    public Location location;
    public final int locType;
    public Bitmap image;
    public String name;
    public int tag;
    /**
     * Stays at -1 until an index is assigned.
     */
    public int index = -1;
    public int level;
    public int id;
    public int rank;
    /** Colour of the route segment that starts at this item. */
    public int color;
    /** Section type of the route part (1 walk, 2 train). */
    public int kind;
    public int time;
    public int order;
    public int delay;

    /**
     * The argument order puts y before x; location stays null, so toLocation builds a new
     * Location.
     */
    public MapItem(int y, int x, int locType, Bitmap image, String name) {
        this.y = y;
        this.x = x;
        this.locType = locType;
        this.image = image;
        this.name = name;
    }

    /**
     * Copies the coordinates, type, name and parsed id from loc and keeps loc itself, which
     * toLocation then returns unchanged.
     */
    public MapItem(Location loc) {
        this.y = loc.getCoordY();
        this.x = loc.getCoordX();
        this.location = loc;
        this.locType = loc.getLocType();
        this.name = loc.getName();
        this.id = loc.parseId();
    }

    public Location toLocation() {
        if (this.location != null)
            return this.location;

        Location result = null;
        // An id of 0 means none was set, so the Location is built from the name and coordinates
        // alone.
        if (id != 0) {
            result = new Location(name, id, getX(), getY());
        } else {
            result = new Location(name, getX(), getY());
        }
        result.setLocType(locType);
        return result;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
