// Stand-in for the price page (URL_PRICE_*, ConnectionDetails' price row) and the ticket shop page (URL_TICKET_*,
// ConnectionOverview.openTicketUrl), served by ServiceServer under /price and /ticket: the fare of the
// connection asked for, computed from timetable.txt by the distance ridden (a base fare and a price per
// started kilometre).
package de.talnolor.stub;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import de.talnolor.stub.Timetable.Leg;
import de.talnolor.stub.Timetable.Place;
import de.talnolor.stub.Timetable.Trip;

class FareService {
	static final int BASE = 150, PER_KM = 20;
	private final Timetable timetable;

	FareService(Timetable timetable) {
		this.timetable = timetable;
	}

	/** start and ziel are station numbers, time "dd.MM.yyyy HH:mm"; null if there is no such connection. */
	String ticket(Map<String, String> p) {
		String time = p.get("time");
		return time == null ? null : page("Ticket", timetable.place("L=" + p.get("start")), timetable.place("L=" + p.get("ziel")),
				Timetable.minute(time.substring(time.length() - 5)));
	}

	/** id names the connection as "yyyyMMdd_HHMM_start_destination" (Connection.getId); null if there is no such connection. */
	String price(Map<String, String> p) {
		String[] f = p.getOrDefault("id", "").split("_", 4);
		if (f.length < 4)
			return null;
		int hhmm = Integer.parseInt(f[1]);
		return page("Price", station(f[2]), station(f[3]), hhmm / 100 * 60 + hhmm % 100);
	}

	private Place station(String name) {
		for (Place pl : timetable.match(name, "S"))
			if (pl.name.equals(name))
				return pl;
		return null;
	}

	private String page(String title, Place from, Place to, int minute) {
		if (from == null || to == null)
			return null;
		List<Trip> trips = timetable.trips(Arrays.asList(from, to), minute, Timetable.DEP_AFTER, 4, 3, null);
		if (trips.isEmpty())
			return null;
		Trip trip = trips.get(0);
		int cents = fare(trip);
		return "<html><body><h1>" + title + "</h1><p>" + ServiceServer.esc(from.name) + " " + ServiceServer.hhmm(trip.dep()) + " - "
				+ ServiceServer.esc(to.name) + " " + ServiceServer.hhmm(trip.arr()) + "</p><p id=\"fare\">" + cents / 100 + ","
				+ String.format("%02d", cents % 100) + " EUR</p></body></html>";
	}

	/** The base fare and the price of each started kilometre ridden between the stops of the trip's rides. */
	int fare(Trip trip) {
		int metres = 0;
		for (Leg l : trip.legs)
			for (int k = l.i; l.run != null && k < l.j; k++) {
				Place a = timetable.places.get(l.run.place(k)), b = timetable.places.get(l.run.place(k + 1));
				metres += Timetable.distance(a.x, a.y, b.x, b.y);
			}
		return BASE + PER_KM * ((metres + 999) / 1000);
	}
}
