package de.talnolor.framework;

/**
 * Sets the framework up for an activity: its texts (run) and its row look (attach) are there
 * before the first view is built.
 */
public class FrameworkSetup {
	private final TalnolorBaseApp app;

	private FrameworkSetup(TalnolorBaseApp app) {
		this.app = app;
	}

	public static FrameworkSetup get(TalnolorBaseApp app) {
		// Each call makes a new instance that holds only the app.
		return new FrameworkSetup(app);
	}

	public static void attach(TalnolorBaseApp app) {
		Setup.init(app);
	}

	public void run() {
		MessageStrings.load(app);
	}
}
