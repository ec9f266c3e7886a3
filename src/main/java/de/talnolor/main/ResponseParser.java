package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;

import java.util.Vector;

/**
 * The legacy location and POI search. Query: "S=<name>&T=<location type>". Answer (UTF-8), one
 * location per line: "type|name|params|x|y|distance"; a line "ERROR|<message key>" reports a
 * failure.
 */
public class ResponseParser {
	private final TalnolorContext context;
	private String error;

	public ResponseParser(TalnolorContext context) {
		this.context = context;
	}

	public String buildQuery(TalnolorContext ctx, Location l) {
		// A null name is sent as an empty S: a location of type 2 without a name gives "S=&T=2".
		return "S=" + UrlBuilder.encodeUrl(l.getName() == null ? "" : l.getName()) + "&T=" + l.getLocType();
	}

	/**
	 * With keepDuplicates false, a location whose name came before is dropped.
	 */
	public Vector<Location> parse(byte[] data, boolean keepDuplicates) {
		Vector<Location> v = new Vector<Location>();
		// Reset on each parse, so getError reports only the latest answer.
		error = null;
		// Carriage returns are removed so that CRLF answers split like LF ones.
		for (String line : BoardFormat.split(BoardFormat.decode(data).replace("\r", ""), "\n")) {
			String[] f = BoardFormat.split(line, "|");
			// An ERROR line does not end the parse. Locations on other lines are still returned,
			// and a later ERROR line replaces the earlier message.
			if (f[0].equals("ERROR")) {
				error = f.length > 1 ? f[1] : "ERROR";
			} else if (f.length >= 5) {
				// Lines with fewer than five fields, empty ones included, are skipped. A
				// non-numeric type or coordinate throws NumberFormatException and ends the parse.
				Location l = new Location(f[1], f[2]);
				l.setLocType(Integer.parseInt(f[0]));
				l.setCoordX(Integer.parseInt(f[3]));
				l.setCoordY(Integer.parseInt(f[4]));
				// The sixth field is optional.
				if (f.length > 5)
					l.setType(Integer.parseInt(f[5]));
				// Duplicates are judged by Location's equals, with a linear search over the
				// locations kept so far.
				if (keepDuplicates || !v.contains(l))
					v.addElement(l);
			}
		}
		return v;
	}

	public String getError() {
		return error;
	}
}
