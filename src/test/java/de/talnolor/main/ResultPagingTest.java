package de.talnolor.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.stub.HciServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Paging to earlier and later connections (ConnectionRequest.fetchNextPage over HCI): the page
 * comes from the scroll context of the result held, and is joined to it in time order.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultPagingTest {
	private TalnolorConfig config;
	private final TalnolorContext ctx = new TalnolorContext() {
		public TalnolorConfig getMainContext() {
			if (config == null)
				config = TalnolorConfig.create(this);
			return config;
		}

		public TalnolorApp getTalnolorApp() {
			return null;
		}

		public Context getContext() {
			return RuntimeEnvironment.getApplication();
		}
	};
	private HciServer server;

	@Before
	public void startServer() throws Exception {
		server = StartApp.startServer();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static int[] departures(ConnectionResult r) {
		int[] t = new int[r.getConnectionCount()];
		for (int i = 0; i < t.length; i++)
			t[i] = r.getConnection(i).getDepartureTime(0);
		return t;
	}

	@Test
	public void laterAndEarlierPagesJoinInTimeOrder() throws TalnolorError {
		SearchRequest sr = JourneyTestSupport.request(ctx, "Orsund Hafen", "Brunnweiler", 20261212, 800);
		TripResultList page = JourneyTestSupport.firstPage(ctx, sr);
		assertArrayEquals(new int[] { 830, 930, 1030, 1130 }, departures(page));
		RequestContext rc = new RequestContext(ctx);
		DirectRequestResult later = ConnectionRequest.fetchNextPage(ctx, rc, page, null, 0, null, true, null, false);
		assertSame(page.getResult(), later);
		assertArrayEquals(new int[] { 830, 930, 1030, 1130, 1230, 1330, 1430, 1530 }, departures(new TripResultList(sr, later, null)));
		// earlier goes before the first connection held, back into the evening before
		TripResultList all = new TripResultList(sr, ConnectionRequest.fetchNextPage(ctx, rc, new TripResultList(sr, later, null), null, 0,
				null, false, null, false), null);
		assertArrayEquals(new int[] { 2150, 630, 730, 820, 830, 930, 1030, 1130, 1230, 1330, 1430, 1530 }, departures(all));
		assertEquals(20261211, all.getConnection(0).getDate());
		assertEquals(20261212, all.getConnection(1).getDate());
	}

	/** A result without HCI scroll context (e.g. one computed offline) pages nothing. */
	@Test
	public void onlyAnHciResultPages() {
		assertNull(ConnectionRequest.fetchNextPage(ctx, new RequestContext(ctx), null, null, 0, null, true, null, false));
	}
}
