// Stand-in for the native kernel's departure-board query manager.
package de.talnolor.kernel;

public class KernelManager {
	private static final KernelQueryBuilder queryBuilder = new KernelQueryBuilder();

	public static void init() {
		queryBuilder.clear();
	}

	/** A board query can run once it has a start the plan knows. */
	public static boolean isReady() {
		return Kernel.getPlanCount() > 0 && queryBuilder.start != null && queryBuilder.start.isValid();
	}

	public static KernelSetup getSetup() {
		return Kernel.getSetup();
	}

	/** Clears the previous query and returns the builder for the next one. */
	public static KernelQueryBuilder getQueryBuilder() {
		queryBuilder.clear();
		return queryBuilder;
	}
}
