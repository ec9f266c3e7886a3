/*
 * Zoom and inclusive tile index bounds chosen by TileCalculator.computeRange; all start at zero.
 */
package de.talnolor.android.livemap;

class TileRange {
    final TileCalculator owner;
    int zoom;
    int minX;
    int maxX;
    int minY;
    int maxY;

    TileRange(TileCalculator owner) {
        this.owner = owner;
    }
}
