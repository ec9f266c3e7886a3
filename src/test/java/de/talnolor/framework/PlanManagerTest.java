package de.talnolor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class PlanManagerTest {

	/**
	 * Gives the shipped config without a started activity.
	 */
	private final TalnolorContext ctx = new TestContext();

	@Before
	@After
	public void notYetLoaded() throws Exception {
		// the plan state is static: each test starts as a fresh app would and leaves none for others
		PlanManager.initialized = false;
		// These two fields are set through reflection, unlike initialized, which the test assigns
		// directly.
		for (String name : new String[] { "talnolorLoaded", "planDirectory" }) {
			Field f = PlanManager.class.getDeclaredField(name);
			f.setAccessible(true);
			// The cast boxes false so both branches are Objects. Field.set unboxes it again for a
			// boolean field.
			f.set(null, name.equals("talnolorLoaded") ? (Object) false : null);
		}
	}

	/** The plan directory of the config key (OFFLINE_PLAN_DIR, _NEW, _OLD) on external storage. */
	private File dir(String key) {
		// The directory names come from the config, so the tests never spell them out.
		return new File(Environment.getExternalStorageDirectory(), ctx.getMainContext().getValue(key));
	}

	/** A plan directory holding a planb and the given file. */
	private void plan(String key, String file) throws Exception {
		File d = dir(key);
		// mkdirs returns false for an existing directory, so each key can be planted only once per
		// test.
		assertTrue(d.mkdirs());
		assertTrue(new File(d, "planb").createNewFile());
		assertTrue(new File(d, file).createNewFile());
	}

	/**
	 * The start opens the included plan: a directory without "planb" or "pooldir" is no plan, one
	 * with such an entry is opened by the kernel, and the offline timetable counts as loaded.
	 */
	@Test
	public void initOpensOnlyADirectoryWithAPlan() throws Exception {
		// The included plan is read from the app's files directory, not from external storage.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "included-plan");
		assertTrue(dir.mkdirs());

		// An empty directory is no plan: init fails and the offline timetable is not loaded.
		assertFalse(PlanManager.init(ctx));
		assertFalse(PlanManager.getTalnolorLoaded());

		FileOutputStream planb = new FileOutputStream(new File(dir, "planb"));
		// A planb entry of 12 bytes is what makes the directory a plan.
		planb.write(new byte[12]);
		planb.close();

		assertTrue(PlanManager.init(ctx));
		assertTrue(PlanManager.getTalnolorLoaded());
		// 0 here means nothing waits for a restart.
		assertEquals(0, PlanManager.checkUpdateSecondPart(ctx));
	}

	/**
	 * A finished download is installed before the kernel loads: the active plan becomes the backup,
	 * the download the active plan with a start marker. Once the kernel runs, the marker and the
	 * backup go; a download finished while the kernel runs waits for a restart (2).
	 */
	@Test
	public void finishedDownloadIsInstalledAndCommitted() throws Exception {
		plan("OFFLINE_PLAN_DIR", "old");
		plan("OFFLINE_PLAN_DIR_NEW", "finish");

		// Run before init, while the kernel is not loaded, so the download is installed now.
		assertEquals(0, PlanManager.checkUpdateFirstPart(ctx));
		assertTrue(new File(dir("OFFLINE_PLAN_DIR"), "finish").exists());
		// starttest marks the installed plan's first start. If it is still there at the next first
		// part, that start failed.
		assertTrue(new File(dir("OFFLINE_PLAN_DIR"), "starttest").exists());
		assertTrue(new File(dir("OFFLINE_PLAN_DIR_OLD"), "old").exists());
		// The download is moved into place, so its own directory is gone.
		assertFalse(dir("OFFLINE_PLAN_DIR_NEW").exists());

		assertTrue(PlanManager.init(ctx));
		// After init, the second part commits the plan: marker and backup are removed.
		assertEquals(0, PlanManager.checkUpdateSecondPart(ctx));
		assertFalse(new File(dir("OFFLINE_PLAN_DIR"), "starttest").exists());
		assertFalse(dir("OFFLINE_PLAN_DIR_OLD").exists());

		plan("OFFLINE_PLAN_DIR_NEW", "finish");
		// The kernel runs now, so the new download stays where it is and 2 asks for a restart.
		assertEquals(2, PlanManager.checkUpdateFirstPart(ctx));
	}

	/**
	 * A start marker left from the last start means the installed plan failed: it goes back to the
	 * download place (not to be installed again) and the backup becomes the active plan.
	 */
	@Test
	public void failedStartRollsBack() throws Exception {
		// A plan still holding starttest, as if the last start never reached the second part.
		plan("OFFLINE_PLAN_DIR", "starttest");
		plan("OFFLINE_PLAN_DIR_OLD", "old");

		assertEquals(0, PlanManager.checkUpdateFirstPart(ctx));
		assertTrue(new File(dir("OFFLINE_PLAN_DIR"), "old").exists());
		assertFalse(new File(dir("OFFLINE_PLAN_DIR"), "starttest").exists());
		// The failed plan goes back to the _NEW place together with its marker.
		assertTrue(new File(dir("OFFLINE_PLAN_DIR_NEW"), "starttest").exists());
		assertFalse(dir("OFFLINE_PLAN_DIR_OLD").exists());
	}
}
