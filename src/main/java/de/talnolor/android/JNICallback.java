package de.talnolor.android;

import de.talnolor.framework.TalnolorContext;

/**
 * The object the offline kernel calls back into; it keeps the app's context for the kernel's file
 * and asset access.
 */
public class JNICallback
{
	/**
	 * Held statically; init replaces any earlier context.
	 */
	private static TalnolorContext context;

	public static void init(TalnolorContext ctx)
	{
		context = ctx;
	}

}
