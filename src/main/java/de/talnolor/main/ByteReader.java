/*
 * Parses a binary answer in one pass in the constructor into header fields, named values and
 * connections, and write builds the same layout from the trip searches of an HCI answer so that
 * the constructor can read it back. Each connection becomes an Entry that keeps its sections as
 * parallel int and text arrays. All fields are final, but the getters hand out the reader's own
 * table and vector.
 */
package de.talnolor.main;

import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_TripSearch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the binary TALNOLOR answer (also stored as offline channel data). Layout, big-endian
 * ints and modified-UTF-8 strings as written by DataOutputStream:
 * errorCode, talnolorError, sessionIdent, sessionSeqNr, loadBalance, n named values (key,
 * value)*; addressMode (boolean), fromName, stationId, stationName, extended (boolean), address,
 * filter, message, creationDate (yyyyMMdd); n connections, each: date, n sections, each: type,
 * trainName, departureName, departureTime, departurePlatform, arrivalName, arrivalTime,
 * arrivalPlatform. Absent texts are "---".
 */
public class ByteReader implements DirectRequestResult {
	private final byte[] data;
	private final int errorCode, talnolorError, seqNr, creationDate;
	private final String sessionIdent, loadBalance, fromName, stationId, stationName, address, filter, message;
	private final boolean addressMode, extended;
	private final Hashtable<String, String> namedValues = new Hashtable<String, String>();
	private final Vector<Connection> connections = new Vector<Connection>();

	/**
	 * Reads strictly in layout order; input that ends early throws an EOFException from
	 * DataInputStream, and bytes after the last connection are ignored.
	 */
	public ByteReader(byte[] data) throws IOException {
		this.data = data;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		errorCode = in.readInt();
		talnolorError = in.readInt();
		sessionIdent = in.readUTF();
		seqNr = in.readInt();
		loadBalance = in.readUTF();
		// A count of zero or below reads no pairs; a repeated key keeps the later value.
		for (int n = in.readInt(); n > 0; n--)
			namedValues.put(in.readUTF(), in.readUTF());
		addressMode = in.readBoolean();
		fromName = in.readUTF();
		stationId = in.readUTF();
		stationName = in.readUTF();
		extended = in.readBoolean();
		address = in.readUTF();
		filter = in.readUTF();
		message = in.readUTF();
		creationDate = in.readInt();
		// Same count rule as the named values: zero or below gives no connections.
		for (int n = in.readInt(); n > 0; n--) {
			int date = in.readInt();
			// The section count sizes both arrays; a negative count throws
			// NegativeArraySizeException.
			String[][] texts = new String[in.readInt()][];
			int[][] ints = new int[texts.length][];
			for (int s = 0; s < texts.length; s++) {
				ints[s] = new int[3];
				texts[s] = new String[5];
				// The stream interleaves ints and texts: the type goes to ints[s][0], then the
				// train and departure names to texts[s][0] and [1], then the departure time to
				// ints[s][1], and so on, matching the getters of Entry.
				ints[s][0] = in.readInt();
				texts[s][0] = in.readUTF();
				texts[s][1] = in.readUTF();
				ints[s][1] = in.readInt();
				texts[s][2] = in.readUTF();
				texts[s][3] = in.readUTF();
				ints[s][2] = in.readInt();
				texts[s][4] = in.readUTF();
			}
			connections.addElement(new Entry(date, ints, texts));
		}
	}

	/**
	 * One connection of the answer; per section ints {type, depTime, arrTime} and texts
	 * {train, depName, depPlatform, arrName, arrPlatform}.
	 */
	static class Entry implements Connection {
		private final int date;
		private final int[][] ints;
		private final String[][] texts;

		Entry(int date, int[][] ints, String[][] texts) {
			this.date = date;
			this.ints = ints;
			this.texts = texts;
		}

		/**
		 * Starts empty; nothing in the read data fills it.
		 */
		private final Stops stops = new Stops();

		public Stops getLoadedStops() { return stops; }
		/**
		 * Each getter indexes the arrays directly, so a section index of getSectionCount or above
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public int getSectionCount() { return ints.length; }
		public int getSectionType(int s) { return ints[s][0]; }
		public int getDate() { return date; }
		public int getDepartureTime(int s) { return ints[s][1]; }
		public int getArrivalTime(int s) { return ints[s][2]; }
		public String getTrainName(int s) { return texts[s][0]; }
		public String getDepartureName(int s) { return texts[s][1]; }
		public String getDeparturePlatform(int s) { return texts[s][2]; }
		public String getArrivalName(int s) { return texts[s][3]; }
		public String getArrivalPlatform(int s) { return texts[s][4]; }



	}

	/**
	 * The connections of an HCI answer's trip searches in this layout, as a result is kept for
	 * offline use (HCIResult.getData).
	 */
	public static byte[] write(HCIResult result) {
		// Gathers every connection of every trip-search frame in frame order, wrapping each index
		// of outConL; frames of other methods are skipped.
		Vector<Connection> cons = new Vector<Connection>();
		for (HCIServiceResultFrame frame : result.getSvcResL())
			if (frame.getRes() instanceof HCIServiceResult_TripSearch)
				for (int i = 0; i < ((HCIServiceResult_TripSearch) frame.getRes()).getOutConL().size(); i++)
					cons.addElement(new HciConnection((HCIServiceResult_TripSearch) frame.getRes(), i));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		try {
			// Header in the order the constructor reads it: both error codes 0, placeholder
			// session texts, sequence number 0, and a named-value count of 0.
			out.writeInt(0);
			out.writeInt(0);
			out.writeUTF("---");
			out.writeInt(0);
			out.writeUTF("---");
			out.writeInt(0);
			out.writeBoolean(false);
			// fromName is the departure name of the first section of the first connection, so a
			// first trip starting at stop X gives X; with no connections it is "---".
			out.writeUTF(cons.isEmpty() ? "---" : text(cons.elementAt(0).getDepartureName(0)));
			out.writeUTF("---");
			out.writeUTF("---");
			out.writeBoolean(false);
			// address, filter and message.
			for (int i = 0; i < 3; i++)
				out.writeUTF("---");
			// The creation date is the date of the first connection, or 0 when there are none.
			out.writeInt(cons.isEmpty() ? 0 : cons.elementAt(0).getDate());
			out.writeInt(cons.size());
			// Sections are written in the same interleaved order the constructor reads, so new
			// ByteReader(write(r)) yields these connections with null texts turned into "---".
			for (Connection c : cons) {
				out.writeInt(c.getDate());
				out.writeInt(c.getSectionCount());
				for (int s = 0; s < c.getSectionCount(); s++) {
					out.writeInt(c.getSectionType(s));
					out.writeUTF(text(c.getTrainName(s)));
					out.writeUTF(text(c.getDepartureName(s)));
					out.writeInt(c.getDepartureTime(s));
					out.writeUTF(text(c.getDeparturePlatform(s)));
					out.writeUTF(text(c.getArrivalName(s)));
					out.writeInt(c.getArrivalTime(s));
					out.writeUTF(text(c.getArrivalPlatform(s)));
				}
			}
		} catch (IOException e) {
			// a byte array takes every write
		}
		return b.toByteArray();
	}

	/**
	 * writeUTF throws NullPointerException on null, so absent texts become the placeholder.
	 */
	private static String text(String s) {
		return s == null ? "---" : s;
	}

	/**
	 * Returns the reader's own vector, in stream order.
	 */
	public Vector<Connection> getConnections() {
		return connections;
	}

	public int getDirectRequestErrorCode() { return errorCode; }
	public int getDirectRequestTalnolorError() { return talnolorError; }
	public byte[] getData() { return data; }
	/**
	 * Returns the reader's own table; it is empty when the answer had no named values.
	 */
	public Hashtable getGeneralNamedValues() { return namedValues; }
	public String getDirectRequestSessionIdent() { return sessionIdent; }
	public int getDirectRequestSessionSeqNr() { return seqNr; }
	public String getDirectRequestLoadBalance() { return loadBalance; }
	public boolean isAddressMode() { return addressMode; }
	public String getFromName() { return fromName; }
	public String getStationId() { return stationId; }
	public String getStationName() { return stationName; }
	public boolean isExtended() { return extended; }
	public String getAddress() { return address; }
	public String getFilter() { return filter; }
	public String getMessage() { return message; }
	public int getCreationDate() { return creationDate; }
}
