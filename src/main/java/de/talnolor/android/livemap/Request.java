/*
 * Tile request for the grid rectangle between from and to at a TimeOfDay; TileCalculator replaces
 * a null one.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.TimeOfDay;

public class Request {
    public GridPoint from;
    public GridPoint to;
    TimeOfDay context;

    public Request(GridPoint from, GridPoint to, TimeOfDay context) {
        this.from = from;
        this.to = to;
        this.context = context;
    }
}
