package de.talnolor.android.livemap.impl;

import de.talnolor.android.livemap.MapView;
import de.talnolor.android.livemap.ViewFactory;
import de.talnolor.framework.TalnolorContext;

/**
 * Builds the app's own drawn map view.
 */
public class DefaultViewFactory implements ViewFactory {
	public MapView create(TalnolorContext screen) {
		return new DefaultMapView(screen);
	}
}
