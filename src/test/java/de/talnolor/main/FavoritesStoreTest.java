package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import de.talnolor.framework.PrefStore;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store of favourites and history (FavoritesListScreen's statics, PrefStores favoritenlist_reqp,
 * favoritenlist_data, favoritenloc) that every search writes to and the favourites lists read.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {
	private TalnolorConfig config;
	private final TalnolorContext ctx = new TestContext();

	private static SearchRequest request(String from, String to, int time) {
		return new SearchRequest(new Location(from), new Location(to), TimeOfDay.of(StartApp.today(), time));
	}

	private int stored() {
		return PrefStore.open(ctx, "favoritenlist_reqp").size();
	}

	/** The same route at another time is one history entry used twice; the star belongs to that entry. */
	@Test
	public void sameRouteIsOneEntryAndCarriesTheStar() {
		FavoritesListScreen.storeConnection(ctx, request("Orsund Hafen", "Brunnweiler", 800));
		FavoritesListScreen.storeConnection(ctx, request("Orsund Hafen", "Brunnweiler", 1715));
		assertEquals(1, stored());
		// The only key, since both searches share one entry.
		String key = (String) PrefStore.open(ctx, "favoritenlist_reqp").keys().nextElement();
		// USAGELEVEL counts uses: two searches of the route give "2".
		assertEquals("2", PrefStore.open(ctx, "favoritenlist_data").get(key + "USAGELEVEL"));
		// Storing a route does not star it.
		assertFalse(FavoritesListScreen.isConnectionFavorite(ctx, request("Orsund Hafen", "Brunnweiler", 900)));

		// The star is set through a 09:00 request and read at 12:00, so time is not part of the
		// entry's key.
		FavoritesListScreen.setConnectionFavorite(ctx, request("Orsund Hafen", "Brunnweiler", 900), true);
		assertTrue(FavoritesListScreen.isConnectionFavorite(ctx, request("Orsund Hafen", "Brunnweiler", 1200)));
		// other products, another route: other entries without the star
		SearchRequest trainsOnly = request("Orsund Hafen", "Brunnweiler", 1200);
		trainsOnly.setProducts("4");
		assertFalse(FavoritesListScreen.isConnectionFavorite(ctx, trainsOnly));
		assertFalse(FavoritesListScreen.isConnectionFavorite(ctx, request("Brunnweiler", "Orsund Hafen", 1200)));
		// One favourite: the reads above added none.
		assertEquals(1, FavoritesListScreen.countFavorites(ctx));

		FavoritesListScreen.setConnectionFavorite(ctx, request("Orsund Hafen", "Brunnweiler", 900), false);
		assertEquals(0, FavoritesListScreen.countFavorites(ctx));
		// Removing the star keeps the history entry.
		assertEquals(1, stored());
	}

	/** A new entry beyond MAX_FAV (20) pushes out the oldest history entry, never a favourite. */
	@Test
	public void historyIsTrimmedOldestFirstButKeepsFavourites() throws InterruptedException {
		// The favourite is stored first, so it is the oldest entry, yet trimming keeps it.
		FavoritesListScreen.setConnectionFavorite(ctx, request("Tessow", "Kallmark", 800), true);
		for (int i = 0; i < 21; i++) {
			// Sleeps 2 ms so each entry is stored at a later time and "oldest first" picks Ort 0.
			Thread.sleep(2);
			FavoritesListScreen.storeConnection(ctx, request("Ort " + i, "Kallmark", 800));
		}
		// 22 stored and one trimmed leaves 21: the favourite plus 20 history entries, Ort 1 to Ort
		// 20.
		assertEquals(21, stored());
		assertTrue(FavoritesListScreen.isConnectionFavorite(ctx, request("Tessow", "Kallmark", 800)));
		// Keys begin with the start's name, so "Ort 0" marks the dropped entry. "Ort 10" does not
		// match this prefix.
		for (java.util.Enumeration e = PrefStore.open(ctx, "favoritenlist_reqp").keys(); e.hasMoreElements();)
			assertFalse(((String) e.nextElement()).startsWith("Ort 0"));
	}

	/** Stations: a station used as destination of a stored route counts as used; removing it drops its routes. */
	@Test
	public void stationsOfStoredRoutes() {
		FavoritesListScreen.storeConnection(ctx, request("Orsund Hafen", "Brunnweiler", 800));
		assertTrue(FavoritesListScreen.isStationInFavorites(ctx, new Location("Orsund Hafen")));
		assertTrue(FavoritesListScreen.isStationInFavorites(ctx, new Location("Brunnweiler")));
		assertFalse(FavoritesListScreen.isStationInFavorites(ctx, new Location("Kallmark")));

		Location kallmark = new Location("Kallmark");
		kallmark.setExtId("9100005");
		FavoritesListScreen.markStationFavorite(ctx, kallmark);
		assertTrue(FavoritesListScreen.isFavoriteStation(ctx, kallmark));
		// A station marked as favourite counts as in the favourites without any stored route.
		assertTrue(FavoritesListScreen.isStationInFavorites(ctx, kallmark));

		FavoritesListScreen.removeStationConnections(ctx, new Location("Brunnweiler"));
		// Removing the route's destination station drops the route too.
		assertEquals(0, stored());
		FavoritesListScreen.removeStationConnections(ctx, kallmark);
		// Removing a station's connections also clears its favourite mark.
		assertFalse(FavoritesListScreen.isFavoriteStation(ctx, kallmark));
	}
}
