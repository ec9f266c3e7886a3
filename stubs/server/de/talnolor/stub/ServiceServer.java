// Stand-in for the servers other than HCI that the app reaches, one port, by path, all answers computed
// from timetable.txt beside it: news channel list and feeds (/news/), train search by number (/trainsearch),
// match me (/matchme), push subscriptions (/push/save|delete|detail|token), train id, stopovers and train
// info (/stopover/tid, /stopover/tr, /stopover/traininfo/<jid>), route geometry (/rg) and the legacy
// location and POI search (/location, /poi), the sync of connections and station tables (/p2w,
// /abfahrtstafel, ConnectionSyncService)
// and the price and ticket shop pages (/price, /ticket, FareService).
package de.talnolor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.talnolor.stub.Timetable.Line;
import de.talnolor.stub.Timetable.Place;
import de.talnolor.stub.Timetable.Run;

/**
 * Reads the request line itself, like HciServer: push and match me append raw JSON and XML to the
 * query. Parameters (name=value&...) are percent-decoded as Latin-1, as UrlBuilder encodes them; the
 * raw JSON/XML query as UTF-8.
 */
public class ServiceServer {
	static final int PUIC = 80;
	private final Timetable timetable;
	private final ServerSocket socket = new ServerSocket();
	private final Map<Integer, JsonObject> subscriptions = new ConcurrentHashMap<Integer, JsonObject>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final AtomicInteger lastId = new AtomicInteger();
	private final ConnectionSyncService sync;
	private final FareService fares;

	public ServiceServer(int port) throws IOException {
		timetable = Timetable.load();
		sync = new ConnectionSyncService(timetable);
		fares = new FareService(timetable);
		socket.bind(new InetSocketAddress("localhost", port));
	}

	/** java de.talnolor.stub.ServiceServer [port], default 8090 */
	public static void main(String[] args) throws IOException {
		ServiceServer server = new ServiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		server.start();
		System.out.println("news, train search, match me, push, stopover, route, POI, sync, price and ticket stand-in on http://localhost:" + server.socket.getLocalPort() + "/");
	}

	public void start() {
		HciServer.serve(socket, this::serve, "service-stand-in");
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void serve(Socket c) {
		try (Socket s = c) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = HciServer.readLine(in), host = "localhost:" + socket.getLocalPort();
			for (String h; !(h = HciServer.readLine(in)).isEmpty();)
				if (h.toLowerCase(Locale.ROOT).startsWith("host:"))
					host = h.substring(5).trim();
			String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
			int q = target.indexOf('?');
			String[] answer = answer(q < 0 ? target : target.substring(0, q), q < 0 ? "" : target.substring(q + 1), host);
			byte[] body = answer[1].getBytes("application/octet-stream".equals(answer[0]) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + (answer[0] == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + answer[0]
					+ "; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// a broken request: the connection closes without an answer
		}
	}

	static String decode(String raw, Charset charset) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] in = raw.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < in.length; i++)
			if (in[i] == '%' && i + 2 < in.length) {
				b.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
				i += 2;
			} else
				b.write(in[i]);
		return new String(b.toByteArray(), charset);
	}

	static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : query.split("&"))
			if (!kv.isEmpty())
				p.put(decode(kv.replaceAll("=.*", ""), StandardCharsets.ISO_8859_1), kv.contains("=") ? decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.ISO_8859_1) : "");
		return p;
	}

	/** {content type (null: not found), body} */
	String[] answer(String path, String query, String host) {
		Map<String, String> p = params(query);
		try {
			if (path.equals("/news/channels.xml"))
				return xml(channels(host));
			if (path.startsWith("/news/") && line(path.substring(6).replace(".xml", "")) != null)
				return xml(feed(line(path.substring(6).replace(".xml", ""))));
			if (path.equals("/trainsearch"))
				return new String[] { "application/json", trainSearch(p) };
			if (path.equals("/matchme"))
				return xml(matchMe(decode(query, StandardCharsets.UTF_8)));
			if (path.startsWith("/push/"))
				return new String[] { "application/json", push(path.substring(6), JsonParser.parseString(decode(query, StandardCharsets.UTF_8)).getAsJsonObject()) };
			if (path.equals("/stopover/tid") || path.equals("/stopover/tr")) {
				Run r = boardRun(p);
				return xml(r == null ? "<ResC><Err code=\"H890\"/></ResC>" : path.endsWith("tid") ? "<ResC><JHandle tNr=\"" + trainNumber(r)
						+ "\" cycle=\"" + timetable.lines.indexOf(r.line) + "\" puic=\"" + PUIC + "\"/></ResC>" : stops(r));
			}
			if (path.startsWith("/stopover/traininfo/") && timetable.run(path.substring(20)) != null)
				return xml(stops(timetable.run(path.substring(20))));
			if (path.equals("/rg"))
				return new String[] { "application/json", route(p.get("tid")) };
			if (path.equals("/location"))
				return new String[] { "text/plain", locations(timetable.match(p.getOrDefault("S", ""), new String[] { "ALL", "S", "A", "P" }[Integer.parseInt(p.getOrDefault("T", "0"))]), 0, 0, 50) };
			if (path.equals("/poi"))
				return new String[] { "text/plain", pois(p) };
			if (path.startsWith("/p2w") || path.startsWith("/abfahrtstafel"))
				return sync.answer(path, p, host);
			if (path.equals("/ticket") && fares.ticket(p) != null)
				return new String[] { "text/html", fares.ticket(p) };
			if (path.equals("/price") && fares.price(p) != null)
				return new String[] { "text/html", fares.price(p) };
			// live map (MapScreen): the trains in an area at a time, a train's route
			if (path.equals("/livemap/trains"))
				return new String[] { "application/json", liveTrains(p) };
			if (path.equals("/livemap/route") && run(Integer.parseInt(p.get("trainid"))) != null)
				return new String[] { "application/json", liveRoute(run(Integer.parseInt(p.get("trainid")))) };
		} catch (RuntimeException e) {
			// an unreadable request: not found
		}
		return new String[] { null, "not found: " + path };
	}

	private static String[] xml(String body) {
		return new String[] { "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body };
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String hhmm(int minute) {
		int m = Math.floorMod(minute, Timetable.DAY);
		return String.format("%02d:%02d", m / 60, m % 60);
	}

	static String id(Line l) {
		return l.name.toLowerCase(Locale.ROOT).replace(' ', '-');
	}

	Line line(String id) {
		for (Line l : timetable.lines)
			if (id(l).equals(id))
				return l;
		return null;
	}

	/** One channel per line; trains (classes below bus) are fixed, the others to subscribe. */
	private String channels(String host) {
		StringBuilder b = new StringBuilder("<newschannels>");
		for (Line l : timetable.lines)
			b.append("<newschannel id=\"").append(id(l)).append("\" link=\"http://").append(host).append("/news/").append(id(l))
					.append(".xml\" fixed=\"").append(l.cls < 32).append("\"/>");
		return b.append("</newschannels>").toString();
	}

	/** The line's route as summary, and a notice per direction: its stops and its trips of the day. */
	private String feed(Line l) {
		StringBuilder b = new StringBuilder("<rss version=\"2.0\"><channel><title>").append(esc(l.name)).append("</title><description>");
		for (int i = 0; i < l.stops.length; i++)
			b.append(i > 0 ? " - " : "").append(esc(timetable.places.get(l.stops[i]).name));
		b.append("</description>");
		for (boolean back : new boolean[] { false, true }) {
			List<Run> runs = new ArrayList<Run>();
			for (Run r : timetable.daily)
				if (r.line == l && r.back == back)
					runs.add(r);
			if (runs.isEmpty())
				continue;
			Run first = runs.get(0), last = runs.get(runs.size() - 1);
			b.append("<item><title>").append(esc(l.name + " to " + first.last().name)).append("</title><description>")
					.append(esc("From " + timetable.places.get(first.place(0)).name + " " + hhmm(first.start) + " to " + hhmm(last.start)
							+ (runs.size() > 1 ? ", every " + (runs.get(1).start - first.start) + " minutes" : "") + "; "
							+ (first.time(first.size() - 1) - first.start) + " minutes to " + first.last().name + "."))
					.append("</description></item>");
		}
		return b.append("</channel></rss>").toString();
	}

	/** The train number of a run: line, direction and first departure, e.g. 15332 = line 1 back at 05:32. */
	int trainNumber(Run r) {
		return (timetable.lines.indexOf(r.line) + 1) * 10000 + (r.back ? 5000 : 0) + Math.floorMod(r.start, Timetable.DAY);
	}

	static String norm(String s) {
		return s.toLowerCase(Locale.ROOT).replace(" ", "");
	}

	private static int index(Run r, int place) {
		for (int i = 0; i < r.size(); i++)
			if (r.place(i) == place)
				return i;
		return -1;
	}

	int station(String extId) {
		for (int i = 0; i < timetable.places.size(); i++)
			if (extId != null && ("" + timetable.places.get(i).extId).equals(extId))
				return i;
		return -1;
	}

	/**
	 * Trains whose line name holds the number (or whose train number it is), calling at the station if
	 * one is given, leaving it (or their first stop) at or after the time, the earliest first; an empty
	 * number is too complex.
	 */
	private String trainSearch(Map<String, String> p) {
		String q = norm(p.getOrDefault("trainno", ""));
		if (q.isEmpty())
			return "{\"error\":\"ResultTooComplex\"}";
		int station = station(p.get("station")), after = p.containsKey("time") ? Timetable.minute(p.get("time")) : 0;
		JsonArray list = new JsonArray();
		List<Run> runs = new ArrayList<Run>(timetable.daily);
		runs.sort((a, b) -> a.time(Math.max(0, index(a, station))) - b.time(Math.max(0, index(b, station))));
		for (Run r : runs) {
			int i = station >= 0 ? index(r, station) : 0;
			if (list.size() >= 8 || i < 0 || i == r.size() - 1 || r.time(i) < after
					|| !norm(r.line.name).contains(q) && !q.equals("" + trainNumber(r)))
				continue;
			JsonObject s = new JsonObject();
			s.addProperty("value", r.line.name);
			s.addProperty("dep", timetable.places.get(r.place(i)).name);
			s.addProperty("arr", r.last().name);
			s.addProperty("depDate", p.getOrDefault("date", ""));
			s.addProperty("depTime", hhmm(r.time(i)));
			s.addProperty("vt", "daily");
			s.addProperty("trainLink", timetable.jid(r, date(p.get("date"))));
			s.addProperty("administration", "" + PUIC);
			s.addProperty("id", trainNumber(r));
			s.addProperty("cycle", timetable.lines.indexOf(r.line));
			s.addProperty("pool", PUIC);
			list.add(s);
		}
		if (list.size() == 0)
			return "{\"error\":\"NoResultsFound\"}";
		JsonObject o = new JsonObject();
		o.add("suggestions", list);
		return o.toString();
	}

	/** dd.MM.yyyy as yyyyMMdd; today without one. */
	static int date(String ddmmyyyy) {
		if (ddmmyyyy == null || ddmmyyyy.isEmpty()) {
			LocalDateTime now = LocalDateTime.now();
			return now.getYear() * 10000 + now.getMonthValue() * 100 + now.getDayOfMonth();
		}
		String[] f = ddmmyyyy.split("\\.");
		return Integer.parseInt(f[2]) * 10000 + Integer.parseInt(f[1]) * 100 + Integer.parseInt(f[0]);
	}

	/** Where the run is at the minute (between two stops, by the time), null before its start and after its end. */
	private int[] position(Run r, int minute) {
		for (int i = 0; i + 1 < r.size(); i++)
			if (r.time(i) <= minute && minute <= r.time(i + 1)) {
				Place a = timetable.places.get(r.place(i)), b = timetable.places.get(r.place(i + 1));
				double f = (minute - r.time(i)) / (double) Math.max(1, r.time(i + 1) - r.time(i));
				return new int[] { (int) (a.x + f * (b.x - a.x)), (int) (a.y + f * (b.y - a.y)) };
			}
		return null;
	}

	/**
	 * The trains on their way at the trace points' times within 2 km of them (at the present time
	 * without a trace), whose line name holds the search string if one is given.
	 */
	private String matchMe(String request) {
		Element req;
		try {
			req = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("MatchReq").item(0);
		} catch (Exception e) {
			return "<ResC><Err code=\"PARSE\"/></ResC>";
		}
		String search = norm(req.getAttribute("searchString"));
		NodeList trace = req.getElementsByTagName("TracePoint");
		LocalDateTime now = LocalDateTime.now();
		StringBuilder b = new StringBuilder("<ResC>");
		for (Run r : timetable.daily) {
			boolean near = trace.getLength() == 0 && position(r, now.getHour() * 60 + now.getMinute()) != null;
			for (int t = 0; t < trace.getLength() && !near; t++) {
				Element e = (Element) trace.item(t);
				int[] at = position(r, Timetable.minute(e.getAttribute("timeStart").substring(0, 2) + ":" + e.getAttribute("timeStart").substring(2, 4)));
				near = at != null && Timetable.distance(at[0], at[1], micro(e.getAttribute("x")), micro(e.getAttribute("y"))) <= Timetable.WALK_RADIUS;
			}
			if (near && norm(r.line.name).contains(search))
				b.append("<Journey name=\"").append(esc(r.line.name)).append("\" dir=\"").append(esc(r.last().name))
						.append("\" jid=\"").append(timetable.jid(r, date(null))).append("\"/>");
		}
		return b.append("</ResC>").toString();
	}

	/** A coordinate in micro-degrees, given in degrees or already in micro-degrees. */
	static int micro(String v) {
		double d = Double.parseDouble(v);
		return (int) Math.round(Math.abs(d) < 1000 ? d * 1e6 : d);
	}

	/**
	 * save: a subscription of journeys that all exist; delete: of a known id; detail: the
	 * subscriptions (one by its id) with their trains; token: the device's registration.
	 */
	private String push(String call, JsonObject q) {
		JsonObject a = new JsonObject();
		a.addProperty("resultCode", "OK");
		switch (call) {
		case "save":
			JsonArray journeys = q.has("journeys") ? q.getAsJsonArray("journeys") : new JsonArray();
			for (JsonElement j : journeys)
				if (timetable.run(j.getAsString()) == null)
					return "{\"resultCode\":\"ERROR\",\"text\":\"unknown journey " + j.getAsString() + "\"}";
			if (journeys.size() == 0)
				return "{\"resultCode\":\"ERROR\",\"text\":\"no journeys\"}";
			int id = lastId.incrementAndGet();
			subscriptions.put(id, q);
			a.addProperty("subscriptionId", id);
			return a.toString();
		case "delete":
			int del = q.get("subscriptionId").getAsInt();
			if (subscriptions.remove(del) == null)
				return "{\"resultCode\":\"ERROR\",\"text\":\"no subscription " + del + "\"}";
			a.addProperty("subscriptionId", del);
			return a.toString();
		case "detail":
			JsonArray list = new JsonArray();
			for (Map.Entry<Integer, JsonObject> s : subscriptions.entrySet())
				if (!q.has("subscriptionId") || q.get("subscriptionId").getAsString().equals("" + s.getKey())) {
					JsonObject o = new JsonObject();
					o.addProperty("subscriptionId", s.getKey());
					JsonArray trains = new JsonArray();
					for (JsonElement j : s.getValue().getAsJsonArray("journeys")) {
						Run r = timetable.run(j.getAsString());
						trains.add(r.line.name + " " + hhmm(r.start) + " " + timetable.places.get(r.place(0)).name + " - " + r.last().name);
					}
					o.add("trains", trains);
					list.add(o);
				}
			a.add("subscriptions", list);
			return a.toString();
		case "token":
			tokens.put(q.get("userId").getAsString(), q.getAsJsonObject("notifications").getAsJsonObject("channels")
					.getAsJsonObject("PUSH_ANDROID").get("registrationId").getAsString());
			return a.toString();
		default:
			return "{\"resultCode\":\"ERROR\",\"text\":\"no call " + call + "\"}";
		}
	}

	/**
	 * The run named train that leaves (boardtype dep) or reaches (arr) the station (stid "#extId" or a
	 * station lid) at the time.
	 */
	private Run boardRun(Map<String, String> p) {
		Place st = p.containsKey("stid") ? timetable.places.get(station(p.get("stid").substring(1))) : timetable.place(p.get("station"));
		int place = timetable.places.indexOf(st), minute = Timetable.minute(p.get("time"));
		boolean dep = !"arr".equals(p.get("boardtype"));
		for (Run r : timetable.daily) {
			int i = index(r, place);
			if (i >= 0 && norm(r.line.name).equals(norm(p.getOrDefault("train", ""))) && (dep ? i < r.size() - 1 : i > 0)
					&& Math.floorMod(r.time(i), Timetable.DAY) == minute)
				return r;
		}
		return null;
	}

	/** The stops of a run as St elements. */
	private String stops(Run r) {
		StringBuilder b = new StringBuilder("<ResC>");
		for (int i = 0; i < r.size(); i++) {
			Place s = timetable.places.get(r.place(i));
			b.append("<St evaId=\"").append(s.extId).append("\" name=\"").append(esc(s.name)).append('"');
			if (i > 0)
				b.append(" arrTime=\"").append(hhmm(r.time(i))).append('"');
			if (i < r.size() - 1)
				b.append(" depTime=\"").append(hhmm(r.time(i))).append('"');
			if (r.platform(i) != null)
				b.append(" platform=\"").append(esc(r.platform(i))).append('"');
			b.append(" x=\"").append(s.x).append("\" y=\"").append(s.y).append("\"/>");
		}
		return b.append("</ResC>").toString();
	}

	/** The run of a train number. */
	Run run(int number) {
		for (Run r : timetable.daily)
			if (trainNumber(r) == number)
				return r;
		return null;
	}

	/**
	 * The masked train id offA*3/(tNr+offA)/offB*2/(|offA-offB|+cycle)/puic of TrainInfoPage: stops at
	 * every other route point, with a point half-way between two stops.
	 */
	private String route(String tid) {
		String[] f = tid.split("/");
		int offA = Integer.parseInt(f[0]) / 3;
		Run r = run(Integer.parseInt(f[1]) - offA);
		JsonArray stops = new JsonArray(), points = new JsonArray();
		for (int i = 0; i < r.size(); i++) {
			Place s = timetable.places.get(r.place(i));
			if (i > 0) {
				Place prev = timetable.places.get(r.place(i - 1));
				points.add(point((prev.x + s.x) / 2, (prev.y + s.y) / 2));
			}
			JsonObject stop = new JsonObject();
			stop.addProperty("pathIdx", points.size());
			stops.add(stop);
			points.add(point(s.x, s.y));
		}
		JsonObject o = new JsonObject();
		o.add("stops", stops);
		o.add("rgpoints", points);
		return o.toString();
	}

	private static JsonObject point(int x, int y) {
		JsonObject o = new JsonObject();
		o.addProperty("x", x);
		o.addProperty("y", y);
		return o;
	}

	/** Lines type|name|lid|x|y|distance; type 1 station, 2 address, 3 POI. */
	private String locations(List<Place> found, int x, int y, int max) {
		StringBuilder b = new StringBuilder();
		for (Place pl : found.subList(0, Math.min(max, found.size())))
			b.append(pl.type.equals("S") ? 1 : pl.type.equals("A") ? 2 : 3).append('|').append(pl.name).append('|').append(Timetable.lid(pl))
					.append('|').append(pl.x).append('|').append(pl.y).append('|')
					.append(x == 0 && y == 0 ? 0 : Timetable.distance(x, y, pl.x, pl.y)).append('\n');
		return b.toString();
	}

	/** The places around x/y (in the box minx..maxy if given) within walking radius, nearest first, as many as number. */
	private String pois(Map<String, String> p) {
		boolean box = p.containsKey("minx");
		int x = box ? (Integer.parseInt(p.get("minx")) + Integer.parseInt(p.get("maxx"))) / 2 : Integer.parseInt(p.get("x"));
		int y = box ? (Integer.parseInt(p.get("miny")) + Integer.parseInt(p.get("maxy"))) / 2 : Integer.parseInt(p.get("y"));
		List<Place> found = new ArrayList<Place>();
		for (Place pl : timetable.around(x, y, box ? Integer.MAX_VALUE : Timetable.WALK_RADIUS))
			if (!box || pl.x >= Integer.parseInt(p.get("minx")) && pl.x <= Integer.parseInt(p.get("maxx"))
					&& pl.y >= Integer.parseInt(p.get("miny")) && pl.y <= Integer.parseInt(p.get("maxy")))
				found.add(pl);
		return locations(found, x, y, Integer.parseInt(p.getOrDefault("number", "30")));
	}

	// ---- live map

	/**
	 * The trains on their way at the time (HH:mm) whose position lies in the box x1/y1 - x2/y2, as
	 * [{"id": train number, "name", "x", "y"}].
	 */
	private String liveTrains(Map<String, String> p) {
		int x1 = Integer.parseInt(p.get("x1")), y1 = Integer.parseInt(p.get("y1")), x2 = Integer.parseInt(p.get("x2")), y2 = Integer.parseInt(p.get("y2"));
		int minute = Timetable.minute(p.get("time"));
		JsonArray list = new JsonArray();
		for (Run r : timetable.daily) {
			int[] at = position(r, minute);
			if (at == null || at[0] < Math.min(x1, x2) || at[0] > Math.max(x1, x2) || at[1] < Math.min(y1, y2) || at[1] > Math.max(y1, y2))
				continue;
			JsonObject t = new JsonObject();
			t.addProperty("id", "" + trainNumber(r));
			t.addProperty("name", r.line.name + " " + hhmm(r.start) + " " + timetable.places.get(r.place(0)).name + " - " + r.last().name);
			t.addProperty("x", at[0]);
			t.addProperty("y", at[1]);
			list.add(t);
		}
		return list.toString();
	}

	/** The route of a run through its stops, as {"stops": [{"x", "y"}]}. */
	private String liveRoute(Run r) {
		JsonArray stops = new JsonArray();
		for (int i = 0; i < r.size(); i++)
			stops.add(point(timetable.places.get(r.place(i)).x, timetable.places.get(r.place(i)).y));
		JsonObject o = new JsonObject();
		o.add("stops", stops);
		return o.toString();
	}
}
