/*
 * Receives map events: pan start and end, zoom with its minimum and maximum, scroll offsets,
 * selection changes of a location, text and title changes, and item clicks; MapView.setMapCallback
 * registers it.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.Location;

public interface MapCallback {

    public void onPanStart();
    
    public void onPanEnd();
    
	public void onZoomChanged(float zoom, float minZoom, float maxZoom);

	public void onScrolled(int left, int top);

	public void onLocationSelected(Location location, boolean selected);

	public void onTextChanged(String text);

	public void onTitleChanged(String title);

	public void onItemClicked(Location loc);
	
}
