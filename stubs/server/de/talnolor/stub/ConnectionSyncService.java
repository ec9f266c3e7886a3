// Stand-in for the "P2W" sync server of connections (ConnectionRequest.buildUrl, ConnectionSync.syncEntry),
// served by ServiceServer under /p2w and computed from timetable.txt: registering a route answers until when
// its data holds and where to ask for it (time=, url=); that address answers where to download it (error=0,
// url=); the download is the day's connections of the route in the binary layout of the app's ByteReader.
// A station table (the board's sync, ConnectionRequest.buildUrl for boards) goes the same way under
// /abfahrtstafel, for station= instead of the route: its download is the day's departures of the station.
package de.talnolor.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import de.talnolor.stub.Timetable.Leg;
import de.talnolor.stub.Timetable.Place;
import de.talnolor.stub.Timetable.Trip;

class ConnectionSyncService {
	private final Timetable timetable;

	ConnectionSyncService(Timetable timetable) {
		this.timetable = timetable;
	}

	/** {content type, body}: key=value lines, or the data as Latin-1 text of its bytes. */
	String[] answer(String path, Map<String, String> p, String host) {
		boolean board = path.startsWith("/abfahrtstafel");
		String lid = p.get(board ? "station" : "start");
		Place from = timetable.place(lid), to = board ? from : timetable.place(p.get("ziel"));
		if (from == null || to == null)
			return table("error=5\nerrortext=unknown station");
		String prod = board && p.containsKey("prod") ? p.get("prod").substring(2) : p.get("prod"); // boards send "1:" + products
		List<Trip> day = board ? departures(from, prod) : connections(from, to, prod);
		if (day.isEmpty())
			return table("error=1\nerrortext=no connections");
		String base = board ? "/abfahrtstafel" : "/p2w";
		String route = (board ? "station=" + enc(lid) : "start=" + enc(lid) + "&ziel=" + enc(p.get("ziel")))
				+ (p.containsKey("prod") ? "&prod=" + enc(p.get("prod")) : "");
		int today = today();
		if (path.equals(base)) {
			int last = day.get(day.size() - 1).dep();
			return table(String.format("time=%02d.%02d.%d %s\nurl=http://%s%s/version?%s", today % 100, today / 100 % 100, today / 10000,
					ServiceServer.hhmm(last), host, base, route));
		}
		if (path.equals(base + "/version"))
			return table("error=0\nurl=http://" + host + base + "/data?" + route);
		return new String[] { "application/octet-stream", new String(data(from, lid, day, today), StandardCharsets.ISO_8859_1) };
	}

	private static String[] table(String lines) {
		return new String[] { "text/plain", lines + "\n" };
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.ISO_8859_1);
	}

	private static int today() {
		LocalDate d = LocalDate.now();
		return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
	}

	/** The connections that leave during the day, by departure. */
	private List<Trip> connections(Place from, Place to, String products) {
		List<Trip> day = new ArrayList<Trip>();
		for (int t = 0; t < Timetable.DAY;) {
			List<Trip> found = timetable.trips(Arrays.asList(from, to), t, Timetable.DEP_AFTER, 4, 3, products);
			for (Trip trip : found)
				if (trip.dep() >= t && trip.dep() < Timetable.DAY)
					day.add(trip);
			if (found.isEmpty())
				break;
			t = found.get(found.size() - 1).dep() + 1;
		}
		return day;
	}

	/** The departures of the day at the station, each a ride to its run's last stop. */
	private List<Trip> departures(Place at, String products) {
		List<Trip> day = new ArrayList<Trip>();
		for (int t = 0; t < Timetable.DAY;) {
			List<Leg> found = timetable.board(at, t, true, null, products);
			for (Leg l : found) {
				int last = l.run.size() - 1;
				if (l.dep < Timetable.DAY)
					day.add(new Trip(Arrays.asList(new Leg(l.run, l.i, last, at, timetable.places.get(l.run.place(last)), l.dep, l.run.time(last)))));
			}
			if (found.isEmpty())
				break;
			t = found.get(found.size() - 1).dep + 1;
		}
		return day;
	}

	private static int time(int minute) {
		return minute / 60 * 100 + minute % 60;
	}

	private static String text(String s) {
		return s == null ? "---" : s;
	}

	private static byte[] data(Place from, String lid, List<Trip> day, int date) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(b), from, lid, day, date);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return b.toByteArray();
	}

	private static void write(DataOutputStream out, Place from, String lid, List<Trip> day, int date) throws IOException {
		out.writeInt(0);
		out.writeInt(0);
		out.writeUTF("p2w");
		out.writeInt(0);
		out.writeUTF("---");
		out.writeInt(0);
		out.writeBoolean(false);
		out.writeUTF(from.name);
		out.writeUTF(lid);
		out.writeUTF(from.name);
		out.writeBoolean(false);
		for (int i = 0; i < 3; i++)
			out.writeUTF("---");
		out.writeInt(date);
		out.writeInt(day.size());
		for (Trip trip : day) {
			out.writeInt(date);
			out.writeInt(trip.legs.size());
			for (Leg l : trip.legs) {
				out.writeInt(l.run == null ? 1 : 2);
				out.writeUTF(l.run == null ? "---" : l.run.line.name);
				out.writeUTF(l.from.name);
				out.writeInt(time(l.dep));
				out.writeUTF(text(l.run == null ? null : l.run.platform(l.i)));
				out.writeUTF(l.to.name);
				out.writeInt(time(l.arr));
				out.writeUTF(text(l.run == null ? null : l.run.platform(l.j)));
			}
		}
	}
}
