package de.talnolor.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talnolor.main.TalnolorApp;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {

	/** Texts and bytes (offline trips keep theirs as bytes) come back from the store opened anew; removed keys are gone. */
	@Test
	public void valuesSurviveReopening() {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).create().get();
		// All 256 byte values, including ones that are not valid text, must come back unchanged.
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		// Each put uses a store opened anew, so the values must reach the store, not stay in one
		// instance.
		PrefStore.open(app, "offlinerp").put("trip", all);
		// A non-ASCII name checks that text survives the store's encoding.
		PrefStore.open(app, "offlinerp").put("name", "K\u00f6ln");
		PrefStore ps = PrefStore.open(app, "offlinerp");
		assertArrayEquals(all, ps.getBytes("trip"));
		assertEquals("K\u00f6ln", ps.get("name"));
		ps.remove("name");
		assertFalse(ps.contains("name"));
	}

	/** The start empties every store when the shipped DATA_VERSION differs from the stored one, and only then. */
	@Test
	public void newDataVersionEmptiesEveryStore() {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).create().get();
		// A stored "0" that differs from the shipped DATA_VERSION makes the start empty every
		// store.
		PrefStore.open(app, "firststart").put("DATA_VERSION", "0");
		PrefStore.open(app, "favoritenlist1").put("a", "b");
		app.startup();
		assertTrue(PrefStore.open(app, "favoritenlist1").isEmpty());
		// The shipped version is stored again, so the next start keeps the data.
		assertEquals(app.getConfig().get("DATA_VERSION"), PrefStore.open(app, "firststart").get("DATA_VERSION"));

		PrefStore.open(app, "favoritenlist1").put("a", "b");
		// Same version now, so this start leaves the entry alone.
		app.startup();
		assertEquals("b", PrefStore.open(app, "favoritenlist1").get("a"));
	}
}
