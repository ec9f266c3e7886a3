/*
 * Checks the store of synced routes. After addConnectionEntry, a request with the same start,
 * destination and options counts as synced and reports the stored time as text. This holds until
 * removeConnection clears it.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store of synced routes (ConnectionSync, PrefStores hafasrequestmap*) that decides whether a
 * search may use the synced data of its route.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSyncTest {
	private final TalnolorContext ctx = new TestContext();

	/**
	 * Builds a new request on each call, at 08:00 today, so the checks rely on matching route and
	 * options rather than on the same object.
	 */
	private static SearchRequest request(String from, String to) {
		return new SearchRequest(new Location(from), new Location(to), TimeOfDay.of(StartApp.today(), 800));
	}

	@Test
	public void routeIsSyncedForTheSameOptionsUntilRemoved() {
		ConnectionSync.addConnectionEntry(ctx, request("Orsund Hafen", "Brunnweiler"), "url", TimeOfDay.of(StartApp.today(), 1830));
		assertTrue(ConnectionSync.isConnectionSynced(ctx, request("Orsund Hafen", "Brunnweiler")));
		assertEquals(MessageStrings.formatTime(TimeOfDay.of(StartApp.today(), 1830)), ConnectionSync.getConnectionTimeText(ctx,
				request("Orsund Hafen", "Brunnweiler")));
		// the way back, or the route with other options, is not synced
		assertFalse(ConnectionSync.isConnectionSynced(ctx, request("Brunnweiler", "Orsund Hafen")));
		// Same route as the stored one, with only the direct-only option changed, and that alone
		// makes it count as not synced.
		SearchRequest direct = request("Orsund Hafen", "Brunnweiler");
		direct.setDirectOnly(true);
		assertFalse(ConnectionSync.isConnectionSynced(ctx, direct));

		ConnectionSync.removeConnection(ctx, request("Orsund Hafen", "Brunnweiler"));
		assertFalse(ConnectionSync.isConnectionSynced(ctx, request("Orsund Hafen", "Brunnweiler")));
		// Once the route is removed, the time text is an empty string, not null.
		assertEquals("", ConnectionSync.getConnectionTimeText(ctx, request("Orsund Hafen", "Brunnweiler")));
	}
}
