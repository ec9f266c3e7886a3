package de.talnolor.main;

/**
 * Builds the overview row of a connection of its ConnectionOverview, e.g. for the details page.
 */
public class RowListener {
	private final ConnectionOverview overview;

	public RowListener(ConnectionOverview overview) {
		this.overview = overview;
	}

	/**
	 * @return whether the connection is one of the overview's connections
	 */
	public boolean matches(Connection con) {
		return indexOf(con) >= 0;
	}

	public de.talnolor.framework.JourneyStop createRow(Connection con) {
		// The row index is the connection's position in the overview, or -1 when it is not there.
		return ConnectionOverview.createConnectionRow(overview.talnolorContext, overview.searchResult, con,
				new java.util.Vector(), new java.util.Vector(), false, false, indexOf(con), this);
	}

	private int indexOf(Connection con) {
		ConnectionList list = overview.searchResult;
		// With no search result, nothing matches.
		for (int i = 0; list != null && i < list.size(); i++) {
			// Identity is checked first, then the checksum, so a connection loaded again still
			// matches its row.
			if (list.get(i) == con || list.get(i).getChecksum().equals(con.getChecksum())) {
				return i;
			}
		}
		return -1;
	}
}
