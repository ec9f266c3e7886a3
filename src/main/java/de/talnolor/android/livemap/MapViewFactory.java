/*
 * Single shared entry point that creates MapView instances through a held DefaultViewFactory.
 */
package de.talnolor.android.livemap;

import de.talnolor.android.livemap.impl.DefaultViewFactory;
import de.talnolor.framework.TalnolorContext;

public class MapViewFactory {

	private static MapViewFactory instance = null;
	private ViewFactory factory = new DefaultViewFactory();
	/**
	 * The instance is created on the first call, and later calls return that same one.
	 */
	public static MapViewFactory getInstance() {
		if(instance == null)
			instance = new MapViewFactory();
		return instance;
	}
	private MapViewFactory(){}
	
	public MapView createView(TalnolorContext screen)
	{
		return factory.create(screen);
	}

    
	
	
}
