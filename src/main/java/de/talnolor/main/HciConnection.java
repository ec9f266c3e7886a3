package de.talnolor.main;

import de.talnolor.hci.model.HCICommon;
import de.talnolor.hci.model.HCIConSection;
import de.talnolor.hci.model.HCIConSectionType;
import de.talnolor.hci.model.HCIConnection;
import de.talnolor.hci.model.HCIJourney;
import de.talnolor.hci.model.HCIJourneyStop;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCIServiceResult_TripSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * One connection of an HCI trip search: its sections' stops index the result's common location
 * list, their journeys its product list.
 */
public class HciConnection implements Connection {
	private final HCIConnection con;
	private final HCICommon common;
	private final Stops stops = new Stops();

	public HciConnection(HCIServiceResult_TripSearch tripSearch, int index) {
		// index must be within the result's connection list; common holds the locations and
		// products the sections index.
		con = tripSearch.getOutConL().get(index);
		common = tripSearch.getCommon();
	}

	/**
	 * The GIS context of the section for a GIS_ROUTE request, null if it has none.
	 */
	public String getSectionContext(int section) {
		// Null when the section carries no GIS part.
		return sec(section).getGis() != null ? sec(section).getGis().getCtx() : null;
	}

	private HCIConSection sec(int section) {
		return con.getSecL().get(section);
	}

	private HCILocation loc(HCIJourneyStop stop) {
		// locX is an index into the common location list, not a location id.
		return common.getLocL().get(stop.getLocX());
	}

	/**
	 * "HH:MM" or "<days>dHH:MM" as HHMM plus 2400 per day; -1 for no time.
	 */
	private static int parseTime(String s) {
		// A missing or empty time string gives -1.
		if (s == null || s.equals(""))
			return -1;
		// "08:15" has no 'd' (d is -1), so substring(0) keeps it whole and the result is 815.
		int d = s.indexOf('d');
		int days = d > 0 ? Integer.parseInt(s.substring(0, d)) : 0;
		String[] hm = s.substring(d + 1).split(":");
		// "1d08:15" gives 1 * 2400 + 8 * 100 + 15 = 3215, so the day offset stays in the number.
		return days * 2400 + Integer.parseInt(hm[0]) * 100 + Integer.parseInt(hm[1]);
	}

	public int getSectionCount() {
		return con.getSecL().size();
	}

	public int getSectionType(int section) {
		// Only JNY sections are rides (2); walks and every other type give 1.
		return sec(section).getType() == HCIConSectionType.JNY ? 2 : 1;
	}

	public int getDate() {
		return con.getDate();
	}

	public int getDepartureTime(int section) {
		return parseTime(sec(section).getDep().getDTimeS());
	}

	public int getArrivalTime(int section) {
		return parseTime(sec(section).getArr().getATimeS());
	}

	public String getDepartureName(int section) {
		return loc(sec(section).getDep()).getName();
	}

	public String getArrivalName(int section) {
		return loc(sec(section).getArr()).getName();
	}

	public String getTrainName(int section) {
		HCIJourney jny = sec(section).getJny();
		// A section without a journey, such as a walk, has an empty train name.
		return jny != null ? common.getProdL().get(jny.getProdX()).getName() : "";
	}

	/** The class bit of the section's product (its icon haf_prod_<class>), null for a walk. */
	public String getProductClass(int section) {
		HCIJourney jny = sec(section).getJny();
		return jny != null ? String.valueOf(common.getProdL().get(jny.getProdX()).getCls()) : null;
	}

	public int getDepartureId(int section) {
		String id = loc(sec(section).getDep()).getExtId();
		// The external id must be numeric or parseInt throws; a missing id gives 0.
		return id != null ? Integer.parseInt(id) : 0;
	}

	public int getArrivalId(int section) {
		String id = loc(sec(section).getArr()).getExtId();
		return id != null ? Integer.parseInt(id) : 0;
	}

	private static int[] coord(HCILocation l) {
		// The array is {x, y}, null when the location has no coordinates.
		return l.getCrd() != null ? new int[] { l.getCrd().getX(), l.getCrd().getY() } : null;
	}

	public int[] getDepartureCoordinates(int section) {
		return coord(loc(sec(section).getDep()));
	}

	public int[] getArrivalCoordinates(int section) {
		return coord(loc(sec(section).getArr()));
	}

	/**
	 * The stops of a section's journey between its departure and its arrival: the pass list stopL
	 * runs from the departure stop to the arrival stop, both included.
	 */
	private List<HCIJourneyStop> passList(int section) {
		HCIJourney jny = sec(section).getJny();
		List<HCIJourneyStop> l = jny != null ? jny.getStopL() : null;
		// Five stops in stopL give the three between the ends; two or fewer give an empty list.
		return l != null && l.size() > 2 ? l.subList(1, l.size() - 1) : new ArrayList<HCIJourneyStop>();
	}

	public int getStopCount(int section) {
		return passList(section).size();
	}

	public String getStopName(int section, int stop) {
		return loc(passList(section).get(stop)).getName();
	}

	public int[] getStopCoordinates(int section, int stop) {
		return coord(loc(passList(section).get(stop)));
	}

	public int getStopTime(int section, int stop, boolean realtime, boolean departure) {
		HCIJourneyStop s = passList(section).get(stop);
		// A stop without the requested time gives -1, as in parseTime.
		return parseTime(departure ? (realtime ? s.getDTimeR() : s.getDTimeS()) : (realtime ? s.getATimeR() : s.getATimeS()));
	}

	// "---" stands for no platform, as the callers test
	public String getDeparturePlatform(int section) {
		// A missing platform becomes "---".
		String p = sec(section).getDep().getDPlatfS();
		return p != null ? p : "---";
	}

	public String getArrivalPlatform(int section) {
		String p = sec(section).getArr().getAPlatfS();
		return p != null ? p : "---";
	}

	public String getDirection(int section) {
		HCIJourney jny = sec(section).getJny();
		// Without a direction text the section's arrival stop is named instead.
		return jny != null && jny.getDirTxt() != null ? jny.getDirTxt() : getArrivalName(section);
	}

	public String getJourneyId(int section) {
		HCIJourney jny = sec(section).getJny();
		return jny != null ? jny.getJid() : null;
	}

	public boolean hasRealtime() {
		// True as soon as any section has a realtime departure or arrival.
		for (int i = 0; i < getSectionCount(); i++)
			if (getRealtime(i, true) != -1 || getRealtime(i, false) != -1)
				return true;
		return false;
	}

	public int getRealtime(int section, boolean departure) {
		return parseTime(departure ? sec(section).getDep().getDTimeR() : sec(section).getArr().getATimeR());
	}

	/** The days the connection runs, as the server words them (its regular service days). */
	public String getServiceDays() {
		return con.getSDays() != null ? con.getSDays().getSDaysR() : null;
	}

	/**
	 * A ticket is sold for a train ride between stations (their numbers go to the ticket server),
	 * not for the alternatives of a SOT search, as the overview's ticket command.
	 */
	public boolean isOrderable(SearchRequest request) {
		int[] range = getExportRange();
		// range[0] is used as the first section and range[1] as the last; both ends need a station
		// number, and the first must be a ride.
		return !request.isSot() && getSectionType(range[0]) == 2 && getDepartureId(range[0]) != 0 && getArrivalId(range[1]) != 0;
	}

	public Stops getLoadedStops() {
		return stops;
	}
}
