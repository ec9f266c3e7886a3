package de.talnolor.main;

import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.TalnolorContext;

import java.util.Vector;

/**
 * Builds the list row of one connection in the columns of ConnectionOverview.layoutSpecsA:
 * departure time, departure station, arrival time, arrival station, changes, duration. The
 * station columns are filled only when the stations of the connections differ from the request.
 */
public class ConnectionRowBuilder {
	private final TalnolorContext context;
	private final Connection con;
	private final Vector startStations;
	private final Vector endStations;
	private final boolean stopsChanged;

	public ConnectionRowBuilder(TalnolorContext context, ConnectionList list, Connection con, Vector startStations,
			Vector endStations, boolean stopsChanged, boolean sotInTrain, int index, RowListener rowListener) {
		this.context = context;
		this.con = con;
		this.startStations = startStations;
		this.endStations = endStations;
		this.stopsChanged = stopsChanged;
	}

	public JourneyStop build() {
		int last = con.getSectionCount() - 1;
		String depName = con.getDepartureName(0);
		String arrName = con.getArrivalName(last);
		// This is the time in minutes from the first departure to the last arrival.
		int duration = con.getDuration();
		// There are seven texts in the column order of layoutSpecsA, and the last one is empty. A
		// station column is filled only when stops changed and more than one station is in play.
		String[] texts = new String[] {
				de.talnolor.framework.MessageStrings.formatTime(con.getDepartureTime(0)),
				stopsChanged && startStations.size() > 1 ? depName : "",
				de.talnolor.framework.MessageStrings.formatTime(con.getArrivalTime(last)),
				stopsChanged && endStations.size() > 1 ? arrName : "",
				con.getChangeCount() + "x",
				de.talnolor.framework.MessageStrings.formatDuration(duration, false),
				"" };
		JourneyStop row = new JourneyStop(context, null, texts, ConnectionOverview.layoutSpecsA);
		return row;
	}
}
