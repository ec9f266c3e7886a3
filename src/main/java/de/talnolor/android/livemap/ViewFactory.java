package de.talnolor.android.livemap;

import de.talnolor.framework.TalnolorContext;

/**
 * Builds MapView instances for a given screen.
 */
public interface ViewFactory{
     /**
      * Creates a map view for the given screen.
      */
     public MapView create(TalnolorContext screen);
}
