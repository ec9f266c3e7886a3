package de.talnolor.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {

	private final TalnolorContext ctx = new TalnolorContext() {
		public TalnolorConfig getMainContext() {
			return null;
		}

		public TalnolorApp getTalnolorApp() {
			return null;
		}

		public Context getContext() {
			return RuntimeEnvironment.getApplication();
		}
	};

	/** The start stores DATA_VERSION and version in "firststart" and reads them on the next start. */
	@Test
	public void valuesSurviveReopening() {
		PrefStore.open(ctx, "firststart").put("DATA_VERSION", "4");
		PrefStore.open(ctx, "firststart").put("rp", new byte[] { 0, 1, (byte) 0xff });
		PrefStore ps = PrefStore.open(ctx, "firststart");
		assertEquals("4", ps.get("DATA_VERSION"));
		assertArrayEquals(new byte[] { 0, 1, (byte) 0xff }, ps.getBytes("rp"));
		assertTrue(ps.contains("DATA_VERSION"));
		ps.remove("DATA_VERSION");
		assertNull(ps.get("DATA_VERSION"));
	}

	/** A changed DATA_VERSION empties every store; deleting one store leaves the others. */
	@Test
	public void clearAllEmptiesEveryStoreAndDeleteOnlyOne() {
		PrefStore.open(ctx, "i18n").put("CMD_OK", "OK");
		PrefStore.open(ctx, "favoritenlist1").put("a", "b");
		PrefStore.delete(ctx, "i18n");
		assertTrue(PrefStore.open(ctx, "i18n").isEmpty());
		assertFalse(PrefStore.open(ctx, "favoritenlist1").isEmpty());
		PrefStore.clearAll(ctx);
		assertTrue(PrefStore.open(ctx, "favoritenlist1").isEmpty());
	}
}
