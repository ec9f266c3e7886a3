package de.talnolor.android.livemap;

/**
 * A line drawn on the map through its items (for example a train's route); each item's colour
 * styles the segment that starts at it, and items with an image or name are marked.
 */
public interface MapLayer {
	/**
	 * The items the line runs through, first to last.
	 */
	public MapItem[] getItems();
}
