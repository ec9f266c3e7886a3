/*
 * Listens once on the overview, and either outcome unregisters it. On success it finds the shown
 * connection in the reloaded list by checksum and opens the details of the next or previous entry.
 */
package de.talnolor.main;

/**
 * Continues swiping from a connection's details to its neighbour once the overview has loaded
 * further connections.
 */
public class NavigationCallback implements UiThreadRunnable {
	private final ConnectionDetails details;
	private final boolean forward;
	private final ConnectionOverview overview;

	public NavigationCallback(ConnectionDetails details, boolean forward, ConnectionOverview overview) {
		this.details = details;
		this.forward = forward;
		this.overview = overview;
	}

	@Override
	public void onSuccess() {
		overview.removeListener(this);
		ConnectionList list = details.connectionSet;
		int index = -1;
		// The loop keeps the last match; if the connection is no longer in the list, nothing is
		// shown.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getChecksum().equals(details.connection.getChecksum())) {
				index = i;
			}
		}
		if (index == -1) {
			return;
		}
		index += forward ? 1 : -1;
		// At either end of the list nothing happens, and the current details stay shown.
		if (index >= 0 && index < list.size()) {
			ConnectionDetails next = new ConnectionDetails(details.talnolorContext, list.get(index), list,
					details.parentScreen);
			details.talnolorContext.getTalnolorApp().showScreen(next, details, 9);
		}
	}

	@Override
	public void onFailure() {
		overview.removeListener(this);
	}
}
