package de.talnolor.android.livemap.options;

/**
 * Behaviour switches a map view applies while the options set is active.
 */
public class MapOptions {
	public final boolean zoomEnabled;
	public final boolean scrollEnabled;
	/** Only station items can be selected. */
	public final boolean pickStationsOnly;

	public MapOptions(boolean zoomEnabled, boolean scrollEnabled, boolean pickStationsOnly) {
		this.zoomEnabled = zoomEnabled;
		this.scrollEnabled = scrollEnabled;
		this.pickStationsOnly = pickStationsOnly;
	}
}
