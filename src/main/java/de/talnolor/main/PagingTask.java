package de.talnolor.main;

import android.os.AsyncTask;

/**
 * Pages through the stored connections of an overview off the UI thread: mode 1 loads earlier,
 * mode 2 later connections. The overview is rebuilt afterwards.
 */
public class PagingTask extends AsyncTask<Integer, Void, Boolean> {
	private final ConnectionOverview overview;

	public PagingTask(ConnectionOverview overview) {
		this.overview = overview;
	}

	@Override
	protected Boolean doInBackground(Integer... mode) {
		// Any mode other than 1 loads later connections.
		if (mode[0].intValue() == 1) {
			return Boolean.valueOf(overview.searchResult.loadEarlier());
		}
		return Boolean.valueOf(overview.searchResult.loadLater());
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		// Runs on the UI thread; the items are rebuilt only when something new was loaded.
		if (loaded.booleanValue()) {
			overview.rebuildItems();
		}
	}
}
