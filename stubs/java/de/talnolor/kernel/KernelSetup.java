// Stand-in for the native kernel's description of its current setup.
package de.talnolor.kernel;

public class KernelSetup {
	public final String planDirectory;
	public final int initMode;
	public final int language;
	public final boolean loaded;

	KernelSetup(String planDirectory, int initMode, int language, boolean loaded) {
		this.planDirectory = planDirectory;
		this.initMode = initMode;
		this.language = language;
		this.loaded = loaded;
	}

	public String toString() {
		return "plan " + planDirectory + " (mode " + initMode + ", language " + language + (loaded ? ")" : ", not loaded)");
	}
}
