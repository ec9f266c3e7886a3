package de.talnolor.main;

import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.hci.HciSearchDispatcher;

import java.util.Vector;

/**
 * Location and POI search: over HCI when it is switched on, otherwise over the TALNOLOR location
 * and POI servers (or the offline plan).
 */
public class PoiSearcher {

	/**
	 * @param mode
	 *            0 searches by name; other values search POIs of this kind around the query
	 * @return the matching locations, or null when the request was cancelled
	 */
	public static Vector search(TalnolorContext context, RequestContext rc, Location query, int mode,
			String filter, int stopClass) throws TalnolorError, SearchException {
		// HCI wins whenever it is enabled; both back ends get the same trailing false and 0
		// arguments.
		if (context.getMainContext().isHciEnabled()) {
			return HciSearchDispatcher.searchLocations(context, rc, query, mode, filter, stopClass, false, false,
					0, 0, 0, 0);
		}
		return SearchResultList.findPois(context, rc, query, mode, filter, stopClass, false, false, 0, 0, 0, 0);
	}

	public static Vector searchByName(TalnolorContext context, RequestContext rc, Location query)
			throws TalnolorError, SearchException {
		// A name search is mode 0 with an empty filter and stop class 0.
		return search(context, rc, query, 0, "", 0);
	}
}
