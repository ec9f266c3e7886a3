package de.talnolor.android.request;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.main.Location;
import de.talnolor.main.SearchRequest;
import de.talnolor.main.TimeOfDay;

/**
 * Makes new requests of the app's screens.
 */
public class RequestFactory {

	private static RequestFactory instance;

	public static synchronized RequestFactory getInstance(TalnolorContext context) {
		if (instance == null) {
			instance = new RequestFactory();
		}
		return instance;
	}

	/**
	 * A departure board request (type 1) for the station from now; without a station, for an
	 * empty one still to be chosen.
	 */
	public SearchRequest createRequest(Location station) {
		SearchRequest request = new SearchRequest(station != null ? station : new Location(), (String) null, new TimeOfDay());
		request.setDeparture(true);
		return request;
	}
}
