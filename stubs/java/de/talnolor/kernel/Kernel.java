// Stand-in for the native offline timetable kernel (libtalnolor, JNI): its static entry points.
// It opens a plan directory as the engine does but holds no timetable data, so every search
// ends at once without a result and the app falls back to its online paths.
package de.talnolor.kernel;

import java.io.File;

public class Kernel {
	public static final String VERSION = "0.1 stand-in";

	private static String planDirectory;
	private static int initMode;
	private static int language;
	private static boolean loaded;
	private static String lastError = "";
	private static final KernelPlanConfig planConfig = new KernelPlanConfig();
	private static final KernelInfo info = new KernelInfo();

	public static void setPlanDirectory(String dir) {
		planDirectory = dir;
	}

	public static void setInitMode(int mode) {
		initMode = mode;
	}

	/** Opens the plan directory; true when it holds a "planb" or "pooldir" file. */
	public static boolean initialize(int langIndex, boolean planbMode) {
		language = langIndex;
		loaded = planDirectory != null
				&& (new File(planDirectory, "planb").exists() || new File(planDirectory, "pooldir").exists());
		lastError = loaded ? "" : "no plan in " + planDirectory;
		return loaded;
	}

	public static String getLastError() {
		return lastError;
	}

	public static void setLanguage(int langIndex) {
		language = langIndex;
	}

	static KernelSetup getSetup() {
		return new KernelSetup(planDirectory, initMode, language, loaded);
	}

	/** True once a search found a route; without timetable data none is found. */
	public static boolean isRouteAvailable() {
		return info.getProgress() > 0;
	}

	public static boolean isSectionRouteAvailable() {
		return isRouteAvailable();
	}

	public static KernelInfo getInfo() {
		return info;
	}

	/** Continues the running search: false, the search space is empty. */
	public static boolean continueSearch(boolean minJourneyTime) {
		return false;
	}

	public static KernelPlanConfig getPlanConfig() {
		return planConfig;
	}

	public static KernelVersion getKernelVersion() {
		return new KernelVersion(VERSION);
	}

	public static int getPlanCount() {
		return loaded ? 1 : 0;
	}

	/** Version texts of a plan (0 pools, 1 schedule duration, 2 valid from, 3 valid to): empty without data. */
	public static KernelVersion getPlanVersion(int kind, int planIdx) {
		return new KernelVersion("");
	}
}
