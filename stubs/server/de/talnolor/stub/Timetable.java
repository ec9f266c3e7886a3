// Stand-in for the timetable server: the timetable of the HCI stand-in (HciServer), read from
// timetable.txt beside it, and the searches that the HCI methods run over it.
package de.talnolor.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

public class Timetable {
	static final int DAY = 1440;
	static final int NONE = Integer.MAX_VALUE;
	static final int DEP_AFTER = 0, ARR_BEFORE = 1, DEP_BEFORE = 2;
	static final int MAX_TRIPS = 4, MAX_BOARD = 20, WALK_RADIUS = 2000;

	/** A station (extId > 0), a point of interest or a point named in a request (type S, P or A). */
	static class Place {
		final int extId;
		final String name;
		final int x, y;
		final String type;
		int products;

		Place(int extId, String name, int x, int y, String type) {
			this.extId = extId;
			this.name = name;
			this.x = x;
			this.y = y;
			this.type = type;
		}
	}

	static class Line {
		String name;
		int cls;
		int[] stops;
		int[] mins;
		String[] platf;
	}

	/** One run of a line: start is its first departure in minutes from midnight of the search date. */
	class Run {
		final Line line;
		final boolean back;
		final int start;

		Run(Line line, boolean back, int start) {
			this.line = line;
			this.back = back;
			this.start = start;
		}

		int size() {
			return line.stops.length;
		}

		private int k(int i) {
			return back ? size() - 1 - i : i;
		}

		int place(int i) {
			return line.stops[k(i)];
		}

		int time(int i) {
			return start + (back ? line.mins[size() - 1] - line.mins[k(i)] : line.mins[k(i)]);
		}

		String platform(int i) {
			return line.platf[k(i)];
		}

		int day() {
			return Math.floorDiv(start, DAY);
		}

		Place last() {
			return places.get(place(size() - 1));
		}
	}

	/** A ride on a run from its stop i to its stop j, or a walk (run null). */
	static class Leg {
		final Run run;
		final int i, j;
		final Place from, to;
		final int dep, arr;

		Leg(Run run, int i, int j, Place from, Place to, int dep, int arr) {
			this.run = run;
			this.i = i;
			this.j = j;
			this.from = from;
			this.to = to;
			this.dep = dep;
			this.arr = arr;
		}
	}

	static class Trip {
		final List<Leg> legs;

		Trip(List<Leg> legs) {
			this.legs = legs;
		}

		int dep() {
			return legs.get(0).dep;
		}

		int arr() {
			return legs.get(legs.size() - 1).arr;
		}
	}

	final List<Place> places = new ArrayList<Place>();
	final List<Line> lines = new ArrayList<Line>();
	/** The runs of one day, starting within it. */
	final List<Run> daily = new ArrayList<Run>();

	public static Timetable load() throws IOException {
		try (InputStream in = Timetable.class.getResourceAsStream("timetable.txt")) {
			return new Timetable(in);
		}
	}

	Timetable(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		Map<Integer, Integer> byId = new HashMap<Integer, Integer>();
		for (String s; (s = r.readLine()) != null;) {
			String[] f = s.split(";");
			switch (f[0]) {
			case "S":
				byId.put(Integer.parseInt(f[1]), places.size());
				places.add(new Place(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]), "S"));
				break;
			case "P":
				places.add(new Place(0, f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), "P"));
				break;
			case "L":
				Line l = new Line();
				l.name = f[1];
				l.cls = Integer.parseInt(f[2]);
				String[] st = f[3].split(",");
				l.stops = new int[st.length];
				l.mins = new int[st.length];
				l.platf = new String[st.length];
				for (int i = 0; i < st.length; i++) {
					String[] p = st[i].split(":");
					l.stops[i] = byId.get(Integer.parseInt(p[0]));
					l.mins[i] = Integer.parseInt(p[1]);
					l.platf[i] = p[2].equals("-") ? null : p[2];
					places.get(l.stops[i]).products |= l.cls;
				}
				lines.add(l);
				break;
			case "T":
				for (Line line : lines)
					if (line.name.equals(f[1]))
						for (int t = minute(f[3]); t <= minute(f[4]); t += Integer.parseInt(f[5]))
							daily.add(new Run(line, f[2].equals("R"), t));
				break;
			}
		}
	}

	static int minute(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	static int addDays(int date, int days) {
		LocalDate d = LocalDate.of(date / 10000, date / 100 % 100, date % 100).plusDays(days);
		return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
	}

	/** Metres between two points in micro-degrees. */
	static int distance(int x1, int y1, int x2, int y2) {
		double dx = (x2 - x1) * 1e-6 * 111320 * Math.cos(Math.toRadians((y1 + y2) / 2e6));
		double dy = (y2 - y1) * 1e-6 * 110540;
		return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
	}

	static int walkMinutes(int metres) {
		return Math.max(1, (metres + 69) / 70);
	}

	/** Places of the type (ALL for any) whose name holds every word of the pattern: the same name first, then those starting with it. */
	List<Place> match(String pattern, String type) {
		final String p = pattern.trim().toLowerCase(Locale.ROOT);
		List<Place> found = new ArrayList<Place>();
		for (Place pl : places) {
			boolean all = type.equals("ALL") || type.equals(pl.type);
			for (String w : p.split("\\s+"))
				all &= pl.name.toLowerCase(Locale.ROOT).contains(w);
			if (all)
				found.add(pl);
		}
		found.sort(Comparator.comparingInt((Place pl) -> {
			String n = pl.name.toLowerCase(Locale.ROOT);
			return n.equals(p) ? 0 : n.startsWith(p) ? 1 : 2;
		}).thenComparing(pl -> pl.name));
		return found;
	}

	/** The places within radius metres of the point, nearest first. */
	List<Place> around(int x, int y, int radius) {
		List<Place> found = new ArrayList<Place>();
		for (Place p : places)
			if (distance(x, y, p.x, p.y) <= radius)
				found.add(p);
		found.sort(Comparator.comparingInt(p -> distance(x, y, p.x, p.y)));
		return found;
	}

	/** The place a lid names: a station by its L= number, otherwise the point at X=/Y=; null if neither. */
	Place place(String lid) {
		if (lid == null)
			return null;
		Map<String, String> f = new HashMap<String, String>();
		for (String part : lid.split("@")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				f.put(part.substring(0, eq), part.substring(eq + 1));
		}
		try {
			if (f.containsKey("L")) {
				for (Place p : places)
					if (p.extId == Integer.parseInt(f.get("L")))
						return p;
			} else if (f.containsKey("X") && f.containsKey("Y")) {
				return new Place(0, f.getOrDefault("O", ""), Integer.parseInt(f.get("X")), Integer.parseInt(f.get("Y")),
						"4".equals(f.get("A")) ? "P" : "A");
			}
		} catch (NumberFormatException e) {
			// not a number: no such place
		}
		return null;
	}

	static String lid(Place p) {
		return "A=" + (p.type.equals("S") ? 1 : p.type.equals("P") ? 4 : 2) + "@O=" + p.name + "@X=" + p.x + "@Y=" + p.y + "@"
				+ (p.extId > 0 ? "L=" + p.extId + "@" : "");
	}

	/** yyyyMMdd/line/H|R/first departure minute, date being the date of the run's day. */
	String jid(Run r, int date) {
		return addDays(date, r.day()) + "/" + lines.indexOf(r.line) + "/" + (r.back ? "R" : "H") + "/" + Math.floorMod(r.start, DAY);
	}

	/** The run a jid names, on its own date; null if there is none. */
	Run run(String jid) {
		String[] f = jid.split("/");
		for (Run r : daily)
			if (lines.indexOf(r.line) == Integer.parseInt(f[1]) && r.back == f[2].equals("R") && r.start == Integer.parseInt(f[3]))
				return r;
		return null;
	}

	/**
	 * Whether a product class passes the filter: one character per class bit, '1' lets it pass.
	 * No filter, or a class beyond its length, passes.
	 */
	static boolean allowed(int cls, String filter) {
		int bit = Integer.numberOfTrailingZeros(cls);
		return filter == null || bit >= filter.length() || filter.charAt(bit) == '1';
	}

	/** The stations a place is reached from: a station itself, otherwise those within walking radius, with the minutes on foot. */
	Map<Integer, Integer> near(Place p) {
		Map<Integer, Integer> m = new HashMap<Integer, Integer>();
		if (p.extId > 0)
			m.put(places.indexOf(p), 0);
		else
			for (int i = 0; i < places.size(); i++) {
				Place s = places.get(i);
				int d = distance(p.x, p.y, s.x, s.y);
				if (s.extId > 0 && d <= WALK_RADIUS)
					m.put(i, walkMinutes(d));
			}
		return m;
	}

	/** The runs of the search date and the days beside it that the product filter lets pass, and their hops by departure. */
	class Search {
		final List<Run> runs = new ArrayList<Run>();
		final List<int[]> hops = new ArrayList<int[]>();

		Search(String products) {
			for (int d = -1; d <= 1; d++)
				for (Run r : daily)
					if (allowed(r.line.cls, products))
						runs.add(new Run(r.line, r.back, r.start + d * DAY));
			for (int n = 0; n < runs.size(); n++)
				for (int i = 0; i + 1 < runs.get(n).size(); i++)
					hops.add(new int[] { n, i });
			hops.sort(Comparator.comparingInt(h -> runs.get(h[0]).time(h[1])));
		}

		/**
		 * The rides that reach an end place first, from the places with a ready minute, with at most
		 * maxLegs rides (one scan per ride count). ready and end hold NONE where a place is no start
		 * or no end; end holds the minutes from there on to the target.
		 */
		List<Leg> earliest(int[] ready, int[] end, int maxLegs, int minChg) {
			int[][] arr = new int[maxLegs + 1][];
			Leg[][] via = new Leg[maxLegs + 1][places.size()];
			arr[0] = ready;
			int best = NONE, bestK = 0, bestAt = -1;
			for (int k = 1; k <= maxLegs; k++) {
				arr[k] = arr[k - 1].clone();
				int[] board = new int[runs.size()];
				Arrays.fill(board, -1);
				for (int[] h : hops) {
					Run r = runs.get(h[0]);
					int t = arr[k - 1][r.place(h[1])];
					// boarding after a ride needs the change time
					if (board[h[0]] < 0 && t != NONE && t + (t == ready[r.place(h[1])] ? 0 : minChg) <= r.time(h[1]))
						board[h[0]] = h[1];
					int to = r.place(h[1] + 1);
					if (board[h[0]] >= 0 && r.time(h[1] + 1) < arr[k][to]) {
						arr[k][to] = r.time(h[1] + 1);
						via[k][to] = new Leg(r, board[h[0]], h[1] + 1, places.get(r.place(board[h[0]])), places.get(to),
								r.time(board[h[0]]), r.time(h[1] + 1));
					}
				}
				for (int p = 0; p < places.size(); p++)
					if (end[p] != NONE && arr[k][p] < ready[p] && arr[k][p] + end[p] < best) {
						best = arr[k][p] + end[p];
						bestK = k;
						bestAt = p;
					}
			}
			LinkedList<Leg> legs = new LinkedList<Leg>();
			for (int k = bestK, p = bestAt; k > 0; k--)
				if (via[k][p] != null) {
					legs.addFirst(via[k][p]);
					p = places.indexOf(via[k][p].from);
				}
			return legs.isEmpty() ? null : legs;
		}
	}

	/** The trip through the points (origin, vias, destination) that leaves at t or later and arrives first; null if none. */
	Trip trip(Search s, List<Place> points, int t, int maxLegs, int minChg) {
		List<Leg> legs = new ArrayList<Leg>();
		for (int v = 0; v + 1 < points.size(); v++) {
			Place a = points.get(v), b = points.get(v + 1);
			int[] ready = new int[places.size()], end = new int[places.size()];
			Arrays.fill(ready, NONE);
			Arrays.fill(end, NONE);
			Map<Integer, Integer> from = near(a), to = near(b);
			for (Map.Entry<Integer, Integer> e : from.entrySet())
				ready[e.getKey()] = t + e.getValue();
			for (Map.Entry<Integer, Integer> e : to.entrySet())
				end[e.getKey()] = e.getValue();
			List<Leg> part = s.earliest(ready, end, maxLegs, minChg);
			if (part == null)
				return null;
			Leg first = part.get(0), last = part.get(part.size() - 1);
			if (a.extId == 0)
				legs.add(new Leg(null, 0, 0, a, first.from, first.dep - from.get(places.indexOf(first.from)), first.dep));
			legs.addAll(part);
			if (b.extId == 0)
				legs.add(new Leg(null, 0, 0, last.to, b, last.arr, last.arr + to.get(places.indexOf(last.to))));
			t = legs.get(legs.size() - 1).arr + minChg;
		}
		return new Trip(legs);
	}

	/**
	 * Up to MAX_TRIPS trips through the points, by departure: those leaving at t or later
	 * (DEP_AFTER), arriving by t (ARR_BEFORE) or leaving before t (DEP_BEFORE). t is in minutes from
	 * midnight of the search date. A trip that leaves no later and arrives no earlier than another
	 * one is dropped; after trips are found, the search goes on until a later start can no longer
	 * arrive before the last kept one.
	 */
	List<Trip> trips(List<Place> points, int t, int mode, int maxLegs, int minChg, String products) {
		Search s = new Search(products);
		Map<Integer, Integer> start = near(points.get(0));
		TreeSet<Integer> starts = new TreeSet<Integer>();
		for (int[] h : s.hops) {
			Run r = s.runs.get(h[0]);
			Integer w = start.get(r.place(h[1]));
			if (w != null)
				starts.add(r.time(h[1]) - w);
		}
		NavigableSet<Integer> order = mode == DEP_AFTER ? starts.tailSet(t, true)
				: starts.headSet(t, mode == ARR_BEFORE).descendingSet();
		List<Trip> found = new ArrayList<Trip>();
		int tries = 0;
		for (int c : order) {
			if (++tries > 100 || found.size() >= MAX_TRIPS && (mode != DEP_AFTER || c > found.get(MAX_TRIPS - 1).arr()))
				break;
			Trip trip = trip(s, points, c, maxLegs, minChg);
			if (trip == null || mode == ARR_BEFORE && trip.arr() > t || mode == DEP_BEFORE && trip.dep() >= t)
				continue;
			boolean worse = false;
			for (Iterator<Trip> it = found.iterator(); it.hasNext();) {
				Trip o = it.next();
				if (o.dep() >= trip.dep() && o.arr() <= trip.arr())
					worse = true;
				else if (trip.dep() >= o.dep() && trip.arr() <= o.arr())
					it.remove();
			}
			if (!worse)
				found.add(trip);
		}
		found.sort(Comparator.comparingInt(Trip::dep));
		return found.subList(0, Math.min(MAX_TRIPS, found.size()));
	}

	/**
	 * The runs that leave the station (or reach it, for arrivals) at t or later, by time, as legs
	 * whose i and j are the station's index on the run; with dir, only runs that call there after
	 * the station (before it, for arrivals).
	 */
	List<Leg> board(Place station, int t, boolean departures, Place dir, String products) {
		int at = places.indexOf(station), towards = dir == null ? -1 : places.indexOf(dir);
		List<Leg> found = new ArrayList<Leg>();
		for (Run r : new Search(products).runs)
			for (int i = 0; i < r.size(); i++)
				if (r.place(i) == at && (departures ? i + 1 < r.size() : i > 0) && r.time(i) >= t
						&& (towards < 0 || calls(r, departures ? i + 1 : 0, departures ? r.size() : i, towards)))
					found.add(new Leg(r, i, i, station, station, r.time(i), r.time(i)));
		found.sort(Comparator.comparingInt(l -> l.dep));
		return found.subList(0, Math.min(MAX_BOARD, found.size()));
	}

	private static boolean calls(Run r, int from, int to, int place) {
		for (int i = from; i < to; i++)
			if (r.place(i) == place)
				return true;
		return false;
	}
}
