// Stand-in for the timetable server: answers the app's HCI requests (LOC_MATCH, LOC_GEO_POS,
// TRIP_SEARCH, STATION_BOARD, JOURNEY_DETAILS, GIS_ROUTE) from the timetable in timetable.txt beside it.
package de.talnolor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import de.talnolor.stub.Timetable.Leg;
import de.talnolor.stub.Timetable.Place;
import de.talnolor.stub.Timetable.Trip;

/**
 * The app appends the request JSON raw to the URL query ("GET /doc?{...}"), which
 * com.sun.net.httpserver refuses (its request-line check answers 400), so this reads the request
 * line itself: one GET (or a POST body) per connection, the query percent-decoded as UTF-8.
 */
public class HciServer {
	private final Timetable timetable;
	private final ServerSocket socket = new ServerSocket();
	private final AtomicInteger sessions = new AtomicInteger();

	public HciServer(int port) throws IOException {
		timetable = Timetable.load();
		socket.bind(new InetSocketAddress("localhost", port));
	}

	/** java de.talnolor.stub.HciServer [port], default 8089 */
	public static void main(String[] args) throws IOException {
		HciServer server = new HciServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		server.start();
		System.out.println("HCI stand-in on http://localhost:" + server.getPort() + "/ (any path)");
	}

	public void start() {
		serve(socket, this::serve, "hci-stand-in");
	}

	/** Serves each connection of socket on a thread of its own until the socket is closed. */
	static void serve(ServerSocket socket, java.util.function.Consumer<Socket> serve, String name) {
		new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket c = socket.accept();
					Thread t = new Thread(() -> serve.accept(c));
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, name).start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void serve(Socket c) {
		try (Socket s = c) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			int length = 0;
			for (String h; !(h = readLine(in)).isEmpty();)
				if (h.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(h.substring(15).trim());
			String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
			int q = target.indexOf('?');
			byte[] raw = q >= 0 ? target.substring(q + 1).getBytes(StandardCharsets.ISO_8859_1) : in.readNBytes(length);
			byte[] body = answer(ServiceServer.decode(new String(raw, StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// a broken request: the connection closes without an answer
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int ch; (ch = in.read()) != '\n';) {
			if (ch < 0)
				throw new IOException("end of request");
			if (ch != '\r')
				b.write(ch);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	/** The HCI answer to one request: core error OK (PARSE if unreadable) and one result frame per request frame. */
	String answer(String request) {
		JsonObject out = new JsonObject();
		JsonArray frames = new JsonArray();
		try {
			JsonObject req = JsonParser.parseString(request).getAsJsonObject();
			out.add("ver", req.get("ver"));
			out.add("lang", req.get("lang"));
			out.addProperty("id", req.has("id") ? req.get("id").getAsString() : "S" + sessions.incrementAndGet());
			out.addProperty("err", "OK");
			for (JsonElement f : req.getAsJsonArray("svcReqL"))
				frames.add(frame(f.getAsJsonObject()));
		} catch (RuntimeException e) {
			out.addProperty("err", "PARSE");
		}
		out.add("svcResL", frames);
		return out.toString();
	}

	private JsonObject frame(JsonObject f) {
		String meth = String.valueOf(str(f, "meth"));
		JsonObject req = f.has("req") ? f.getAsJsonObject("req") : new JsonObject();
		try {
			switch (meth) {
			case "LOC_MATCH":
				return locMatch(req);
			case "LOC_GEO_POS":
				return locGeoPos(req);
			case "TRIP_SEARCH":
				return tripSearch(req);
			case "STATION_BOARD":
				return stationBoard(req);
			case "JOURNEY_DETAILS":
				return journeyDetails(req);
			case "GIS_ROUTE":
				return gisRoute(req);
			default:
				return error(meth, "METHOD");
			}
		} catch (RuntimeException e) {
			return error(meth, "PARAMETER");
		}
	}

	private static JsonObject ok(String meth, JsonObject res) {
		JsonObject f = new JsonObject();
		f.addProperty("meth", meth);
		f.addProperty("err", "OK");
		f.add("res", res);
		return f;
	}

	/** An error frame without result; JourneyDetailsHandler reads the result before the frame's error, so it gets an empty one. */
	private static JsonObject error(String meth, String err) {
		JsonObject f = new JsonObject();
		f.addProperty("meth", meth);
		f.addProperty("err", err);
		if (meth.equals("JOURNEY_DETAILS"))
			f.add("res", new JsonObject());
		return f;
	}

	private static String str(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private Place place(JsonObject req, String key) {
		JsonElement e = req.get(key);
		if (e != null && e.isJsonArray())
			e = e.getAsJsonArray().size() > 0 ? e.getAsJsonArray().get(0) : null;
		return e != null && e.isJsonObject() ? timetable.place(str(e.getAsJsonObject(), "lid")) : null;
	}

	/** The value of the PROD filter, null without one. */
	private static String products(JsonObject req) {
		if (req.has("jnyFltrL"))
			for (JsonElement e : req.getAsJsonArray("jnyFltrL"))
				if ("PROD".equals(str(e.getAsJsonObject(), "type")))
					return str(e.getAsJsonObject(), "value");
		return null;
	}

	private static JsonObject location(Place p) {
		JsonObject l = new JsonObject();
		l.addProperty("lid", Timetable.lid(p));
		l.addProperty("type", p.type);
		l.addProperty("name", p.name);
		if (p.extId > 0)
			l.addProperty("extId", "" + p.extId);
		JsonObject crd = new JsonObject();
		crd.addProperty("x", p.x);
		crd.addProperty("y", p.y);
		l.add("crd", crd);
		l.addProperty("pCls", p.products);
		return l;
	}

	/** "<days>dHH:MM" for minutes from midnight of the date the answer counts from. */
	static String time(int m) {
		int clock = Math.floorMod(m, Timetable.DAY);
		return Math.floorDiv(m, Timetable.DAY) + "d" + String.format("%02d:%02d", clock / 60, clock % 60);
	}

	/** A stop; null times and platforms are left out. */
	private static JsonObject stop(int locX, String aTime, String dTime, String aPlatf, String dPlatf) {
		JsonObject s = new JsonObject();
		s.addProperty("locX", locX);
		String[] keys = { "aTimeS", "dTimeS", "aPlatfS", "dPlatfS" }, values = { aTime, dTime, aPlatf, dPlatf };
		for (int i = 0; i < keys.length; i++)
			if (values[i] != null)
				s.addProperty(keys[i], values[i]);
		return s;
	}

	/** The common lists (locations, products) that the stops and journeys of one answer index. */
	private static class Common {
		final Map<Object, Integer> index = new IdentityHashMap<Object, Integer>();
		final JsonObject json = new JsonObject();
		final JsonArray locL = new JsonArray(), prodL = new JsonArray();

		Common() {
			json.add("locL", locL);
			json.add("prodL", prodL);
			json.add("remL", new JsonArray());
		}

		int loc(Place p) {
			return index.computeIfAbsent(p, k -> {
				locL.add(location(p));
				return locL.size() - 1;
			});
		}

		int prod(Timetable.Line l) {
			return index.computeIfAbsent(l, k -> {
				JsonObject prod = new JsonObject();
				prod.addProperty("name", l.name);
				prod.addProperty("cls", l.cls);
				prodL.add(prod);
				return prodL.size() - 1;
			});
		}
	}

	/** The journey of a run; date is the date its start counts from. */
	private JsonObject journey(Timetable.Run r, int date, Common common) {
		JsonObject j = new JsonObject();
		j.addProperty("jid", timetable.jid(r, date));
		j.addProperty("date", Timetable.addDays(date, r.day()));
		j.addProperty("prodX", common.prod(r.line));
		j.addProperty("dirTxt", r.last().name);
		return j;
	}

	private JsonObject locMatch(JsonObject req) {
		JsonObject input = req.getAsJsonObject("input");
		JsonObject loc = input.getAsJsonObject("loc");
		String name = String.valueOf(str(loc, "name"));
		String type = loc.has("type") ? str(loc, "type") : "ALL";
		int max = input.has("maxLoc") && input.get("maxLoc").getAsInt() > 0 ? input.get("maxLoc").getAsInt() : 30;
		List<Place> found = timetable.match(name, type);
		if (found.isEmpty())
			return error("LOC_MATCH", "LOCATION");
		JsonArray locL = new JsonArray();
		for (Place p : found.subList(0, Math.min(max, found.size()))) {
			JsonObject l = location(p);
			l.addProperty("state", "F");
			l.addProperty("dist", 0);
			locL.add(l);
		}
		JsonObject match = new JsonObject();
		match.add("locL", locL);
		JsonObject res = new JsonObject();
		res.add("match", match);
		return ok("LOC_MATCH", res);
	}

	/** The places within the ring (2 km round its centre) or the rectangle, nearest to the centre first, with their distance. */
	private JsonObject locGeoPos(JsonObject req) {
		JsonObject ring = req.getAsJsonObject("ring"), rect = req.getAsJsonObject("rect");
		JsonObject ll = rect != null ? rect.getAsJsonObject("llCrd") : null, ur = rect != null ? rect.getAsJsonObject("urCrd") : null;
		int x = ring != null ? ring.getAsJsonObject("cCrd").get("x").getAsInt() : (ll.get("x").getAsInt() + ur.get("x").getAsInt()) / 2;
		int y = ring != null ? ring.getAsJsonObject("cCrd").get("y").getAsInt() : (ll.get("y").getAsInt() + ur.get("y").getAsInt()) / 2;
		JsonArray locL = new JsonArray();
		for (Place p : timetable.around(x, y, ring != null ? Timetable.WALK_RADIUS : Integer.MAX_VALUE))
			if (ring != null || p.x >= ll.get("x").getAsInt() && p.x <= ur.get("x").getAsInt() && p.y >= ll.get("y").getAsInt()
					&& p.y <= ur.get("y").getAsInt()) {
				JsonObject l = location(p);
				l.addProperty("state", "F");
				l.addProperty("dist", Timetable.distance(x, y, p.x, p.y));
				locL.add(l);
			}
		JsonObject res = new JsonObject();
		res.add("locL", locL);
		return ok("LOC_GEO_POS", res);
	}

	/**
	 * Trips from depLocL over viaLocL to arrLocL after outDate/outTime (before it when frwd is false);
	 * ctxScr ("F|date|minute" or "B|date|minute", handed out as outCtxScrF/B) pages later or earlier.
	 */
	private JsonObject tripSearch(JsonObject req) {
		List<Place> points = new ArrayList<Place>();
		Place dep = place(req, "depLocL"), arr = place(req, "arrLocL");
		if (dep == null)
			return error("TRIP_SEARCH", "DEPARTURE");
		if (arr == null)
			return error("TRIP_SEARCH", "ARRIVAL");
		points.add(dep);
		if (req.has("viaLocL"))
			for (JsonElement v : req.getAsJsonArray("viaLocL")) {
				Place via = timetable.place(str(v.getAsJsonObject(), "lid"));
				if (via == null)
					return error("TRIP_SEARCH", "LOCATION");
				points.add(via);
			}
		points.add(arr);
		int date = Integer.parseInt(str(req, "outDate"));
		String outTime = str(req, "outTime");
		int t = Integer.parseInt(outTime.substring(0, 2)) * 60 + Integer.parseInt(outTime.substring(2, 4));
		int mode = req.get("frwd").getAsBoolean() ? Timetable.DEP_AFTER : Timetable.ARR_BEFORE;
		String ctx = str(req, "ctxScr");
		if (ctx != null) {
			String[] c = ctx.split("\\|");
			mode = c[0].equals("F") ? Timetable.DEP_AFTER : Timetable.DEP_BEFORE;
			date = Integer.parseInt(c[1]);
			t = Integer.parseInt(c[2]);
		}
		date = Timetable.addDays(date, Math.floorDiv(t, Timetable.DAY));
		t = Math.floorMod(t, Timetable.DAY);
		int maxLegs = req.has("maxChg") ? req.get("maxChg").getAsInt() + 1 : 4;
		int minChg = req.has("minChgTime") ? req.get("minChgTime").getAsInt() : 3;
		List<Trip> trips = timetable.trips(points, t, mode, maxLegs, minChg, products(req));
		if (trips.isEmpty())
			return error("TRIP_SEARCH", "H890");
		Common common = new Common();
		JsonArray outConL = new JsonArray();
		for (Trip trip : trips)
			outConL.add(connection(trip, date, common));
		JsonObject res = new JsonObject();
		res.add("common", common.json);
		res.add("outConL", outConL);
		res.addProperty("outCtxScrF", "F|" + date + "|" + (trips.get(trips.size() - 1).dep() + 1));
		res.addProperty("outCtxScrB", "B|" + date + "|" + trips.get(0).dep());
		return ok("TRIP_SEARCH", res);
	}

	/** A connection counts its times from the date it leaves on; walks carry their ends as GIS context. */
	private JsonObject connection(Trip trip, int date, Common common) {
		int day = Math.floorDiv(trip.dep(), Timetable.DAY), base = day * Timetable.DAY;
		JsonArray secL = new JsonArray();
		for (Leg l : trip.legs) {
			JsonObject sec = new JsonObject();
			sec.addProperty("type", l.run == null ? "WALK" : "JNY");
			sec.add("dep", stop(common.loc(l.from), null, time(l.dep - base), null, l.run == null ? null : l.run.platform(l.i)));
			sec.add("arr", stop(common.loc(l.to), time(l.arr - base), null, l.run == null ? null : l.run.platform(l.j), null));
			if (l.run == null) {
				JsonObject gis = new JsonObject();
				gis.addProperty("ctx", "W|" + l.from.x + "|" + l.from.y + "|" + l.to.x + "|" + l.to.y);
				sec.add("gis", gis);
			} else {
				JsonObject jny = journey(l.run, date, common);
				JsonArray stopL = new JsonArray();
				for (int k = l.i; k <= l.j; k++)
					stopL.add(stop(common.loc(timetable.places.get(l.run.place(k))), k > l.i ? time(l.run.time(k) - base) : null,
							k < l.j ? time(l.run.time(k) - base) : null, l.run.platform(k), l.run.platform(k)));
				jny.add("stopL", stopL);
				sec.add("jny", jny);
			}
			secL.add(sec);
		}
		JsonObject con = new JsonObject();
		con.addProperty("date", Timetable.addDays(date, day));
		con.add("secL", secL);
		con.add("sDays", JsonParser.parseString("{\"sDaysR\":\"daily\"}")); // every day runs the same timetable
		return con;
	}

	/** Departures (arrivals for type ARR) at stbLoc from date/time on (yyyyMMdd, HHMM), towards dirLoc if given. */
	private JsonObject stationBoard(JsonObject req) {
		Place station = place(req, "stbLoc"), dir = place(req, "dirLoc");
		if (station == null || station.extId == 0 || req.has("dirLoc") && dir == null)
			return error("STATION_BOARD", "LOCATION");
		int date = req.get("date").getAsInt(), time = req.get("time").getAsInt();
		boolean departures = !"ARR".equals(str(req, "type"));
		Common common = new Common();
		common.loc(station);
		JsonArray jnyL = new JsonArray();
		for (Leg l : timetable.board(station, time / 100 * 60 + time % 100, departures, dir, products(req))) {
			JsonObject j = journey(l.run, date, common);
			if (!departures) // an arrival board names where the train comes from
				j.addProperty("dirTxt", timetable.places.get(l.run.place(0)).name);
			int base = l.run.day() * Timetable.DAY, last = l.run.size() - 1;
			j.add("stbStop", stop(0, l.i > 0 ? time(l.dep - base) : null, l.i < last ? time(l.dep - base) : null,
					l.run.platform(l.i), l.run.platform(l.i)));
			jnyL.add(j);
		}
		JsonObject res = new JsonObject();
		res.add("common", common.json);
		res.add("jnyL", jnyL);
		return ok("STATION_BOARD", res);
	}

	/** The stops of the journey jid with their times, and its course as encoded polyline. */
	private JsonObject journeyDetails(JsonObject req) {
		String jid = str(req, "jid");
		Timetable.Run r = jid == null ? null : timetable.run(jid);
		if (r == null)
			return error("JOURNEY_DETAILS", "PARAMETER");
		Common common = new Common();
		JsonArray stopL = new JsonArray();
		List<int[]> course = new ArrayList<int[]>();
		for (int i = 0; i < r.size(); i++) {
			Place p = timetable.places.get(r.place(i));
			stopL.add(stop(common.loc(p), i > 0 ? time(r.time(i)) : null, i < r.size() - 1 ? time(r.time(i)) : null,
					r.platform(i), r.platform(i)));
			course.add(new int[] { p.x, p.y });
		}
		JsonObject journey = journey(r, Integer.parseInt(jid.substring(0, 8)), common);
		journey.add("stopL", stopL);
		journey.add("poly", poly(course));
		JsonObject res = new JsonObject();
		res.add("common", common.json);
		res.add("journey", journey);
		return ok("JOURNEY_DETAILS", res);
	}

	/**
	 * The walk that a GIS context "W|x1|y1|x2|y2" names: along the x axis first, then along the
	 * y axis, one segment each with its turn, text and length.
	 */
	private JsonObject gisRoute(JsonObject req) {
		String[] c = str(req, "gisCtx").split("\\|");
		if (!c[0].equals("W"))
			return error("GIS_ROUTE", "PARAMETER");
		int x1 = Integer.parseInt(c[1]), y1 = Integer.parseInt(c[2]), x2 = Integer.parseInt(c[3]), y2 = Integer.parseInt(c[4]);
		List<int[]> points = new ArrayList<int[]>();
		points.add(new int[] { x1, y1 });
		if (x1 != x2 && y1 != y2)
			points.add(new int[] { x2, y1 });
		if (x1 != x2 || y1 != y2)
			points.add(new int[] { x2, y2 });
		JsonArray segL = new JsonArray();
		for (int i = 0; i + 1 < points.size(); i++) {
			int[] a = points.get(i), b = points.get(i + 1);
			int dist = Timetable.distance(a[0], a[1], b[0], b[1]);
			JsonObject seg = new JsonObject();
			// the turn from east/west onto north/south: left when both go the same way round
			seg.addProperty("man", i == 0 ? "START" : Integer.signum(x2 - x1) * Integer.signum(y2 - y1) > 0 ? "LEFT" : "RIGHT");
			seg.addProperty("manTx", "Walk " + dist + " m " + (b[0] > a[0] ? "east" : b[0] < a[0] ? "west" : b[1] > a[1] ? "north" : "south"));
			seg.addProperty("polyS", i);
			seg.addProperty("polyE", i + 1);
			seg.addProperty("dist", dist);
			segL.add(seg);
		}
		JsonObject gis = new JsonObject();
		gis.addProperty("ctx", str(req, "gisCtx"));
		gis.add("segL", segL);
		gis.add("poly", poly(points));
		JsonObject sec = new JsonObject();
		sec.addProperty("type", "WALK");
		sec.add("gis", gis);
		JsonArray secL = new JsonArray();
		secL.add(sec);
		JsonObject con = new JsonObject();
		con.add("secL", secL);
		JsonArray conL = new JsonArray();
		conL.add(con);
		JsonObject res = new JsonObject();
		res.add("conL", conL);
		return ok("GIS_ROUTE", res);
	}

	/**
	 * The points (micro-degrees) as encoded polyline (HCIPolylineEncoding.GPA): per point the
	 * change of latitude, then of longitude, in 1e-5 degrees.
	 */
	static JsonObject poly(List<int[]> points) {
		StringBuilder sb = new StringBuilder();
		int px = 0, py = 0;
		for (int[] p : points) {
			int x = Math.floorDiv(p[0], 10), y = Math.floorDiv(p[1], 10);
			encode(sb, y - py);
			encode(sb, x - px);
			px = x;
			py = y;
		}
		JsonObject poly = new JsonObject();
		poly.addProperty("crdEncYX", sb.toString());
		return poly;
	}

	private static void encode(StringBuilder sb, int v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		for (; v >= 0x20; v >>= 5)
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
		sb.append((char) (v + 63));
	}
}
