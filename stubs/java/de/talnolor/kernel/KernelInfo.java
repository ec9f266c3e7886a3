// Stand-in for the native kernel's search status (progress of the running search).
package de.talnolor.kernel;

public class KernelInfo {
	int progress;

	public int getProgress() {
		return progress;
	}
}
