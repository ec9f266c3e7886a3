package de.talnolor.android.livemap;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import de.talnolor.android.livemap.options.MapOptions;
import de.talnolor.framework.DialogPage;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.Location;

/**
 * Contract for a map display that shows locations and layers on a grid, with zoom, scrolling,
 * selection and overlays. State can be captured into or restored from a Bundle. Events go to a
 * MapCallback registered through setMapCallback. Instances are obtained from MapViewFactory, which
 * delegates to a ViewFactory.
 */
public interface MapView{

	public void setInteractive(boolean value);
	
	public void addOverlayView(int width, int height, int offsetX, int offsetY, View content);

	public void restoreState(Bundle in);

	public void setMapCallback(MapCallback callback);
	
	public void setBounds(int width, int height, int maxWidth, int maxHeight);

	public void setOptions(MapOptions options);

	/**
	 * Takes the same MapOptions as setOptions plus an int mode, the same type setMode takes.
	 */
	public void setOptionsWithMode(MapOptions options, int mode);

	/**
	 * Takes the same four sizes as setBounds plus an int padding.
	 */
	public void setBoundsWithPadding(int width, int height, int maxWidth, int maxHeight, int padding);

	public void zoomTo(int x, int y, float zoom, boolean animate);

	public void zoomIn();

	public void zoomOut();

	public void invalidate();

	public void addLayer(MapLayer mapLayer);

	/**
	 * Returns a new Bundle, while saveState fills one handed in; restoreState and applyState both
	 * take a Bundle back in.
	 */
	public Bundle createState(boolean animate);

	public void setZoomEnabled(boolean enabled);

	public void clearSelection();

	public void setMode(int mode);

	public void setAnimated(boolean animated);

	public void removeLayer(MapLayer mapLayer);

	public void pause();

	public void applyState(Bundle savedState);

	public boolean isInteractive();

	public void setTitle();

	public void zoomToFit();

	public void saveState(Bundle outState);

	public boolean containsLocation(Location loc);

	public void removeLocation(Location loc);

	public void highlightLocation(Location loc);

	public void centerOn(Location loc, float zoom, boolean animated);

	public void recenter();

	public void reset();

	public void resume();
	
	public String getTitleFor(TalnolorContext context);
	
	public MapItem getCurrentItem();

	/**
	 * Same two int arguments as toGridPoint, but returns an android.graphics.Point instead of a
	 * GridPoint.
	 */
	public Point toScreenPoint(int x, int y);

	/**
	 * Converts a screen point into map grid coordinates.
	 */
	public GridPoint toGridPoint(int x, int y);

	public DialogPage createMapDisplay(TalnolorContext context, TalnolorFragment fragms);

	public void addLocation(Location loc, Bitmap myImage, boolean b);

	public void setScrollEnabled(boolean enabled);

	public boolean isReady();

	public View getMapView();


	public boolean isAnimating();

	public MapItem getFirstItem();
	
    public Location getSelectedLocation();

    public void setLoading(boolean loading);
    
    public void focusLocation(Location loc);

	public void selectLocation(Location loc);

	public void setLocationSelected(Location loc, boolean selected);

	public float getZoom();

	public boolean hasSelection();

	public void removeOptions(MapOptions OptionsPickStationsOnly);

	public void clearOverlays();

	/**
	 * Returns the items as an array of the MapItem type that getCurrentItem and getFirstItem also
	 * return.
	 */
	public MapItem[] getItems();
}
