/*
 * Adds every stored route as a layer and gives each named route item without a marker a new
 * MarkerData. It then places all markers, using the shared highlight icon for highlighted ones,
 * and rebuilds the highlighted list.
 */
package de.talnolor.android.livemap;

import android.graphics.Bitmap;

import de.talnolor.main.BoardFormat;
import de.talnolor.main.Location;

class UpdateMapTask implements Runnable {
	final MapScreen screen;
	
	UpdateMapTask(final MapScreen screen) {
		this.screen = screen;
	}
	
	public void run() {
		for(RouteData route : screen.routes) {
			screen.mapView.addLayer(route);
			
			for(MapItem item : route.getItems()) {
				Location loc = item.toLocation();
				
				if(loc.getName() != null && loc.getName().length() > 0 && !screen.hasMarker(loc)) {
					// The last argument is true exactly when the item has no image of its own.
					MarkerData marker = new MarkerData(screen, loc, item.image, item.image == null);
					screen.markers.add(marker);
				}
			}
		}
		
		screen.highlighted.clear();
		
		for(MarkerData marker : screen.markers) {
			Bitmap image = marker.highlighted ? MapScreen.HIGHLIGHT_ICON : marker.image;
			
			if(image == null) {
				image = BoardFormat.getLocationIcon(screen.talnolorContext, marker.location).getBitmap();
			}
			
			screen.mapView.addLocation(marker.location, image, marker.highlighted);
			
			if(marker.highlighted) {
				screen.highlighted.addElement(marker.location);
			}
		}
		
		// Fires a pending update once all markers are placed, then clears the flag.
		if(screen.pendingUpdate.isPending()){
			screen.pendingUpdate.fire();
			screen.pendingUpdate.setPending(false);
		}
	};
}
