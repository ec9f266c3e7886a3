package de.talnolor.framework;

import java.util.Stack;

/**
 * Puts a page on a stack (when no name is given, the one holding the anchor, else the current
 * one), makes that stack current and shows the page.
 */
class OpenPageTask implements Runnable {
	final TalnolorBaseApp app;
	final String stackName;
	final TalnolorFragment page;
	final TalnolorFragment anchor;
	final int flags;
	final boolean forceNewStack;

	OpenPageTask(TalnolorBaseApp app, String stackName, TalnolorFragment page, TalnolorFragment anchor, int flags,
			boolean forceNewStack) {
		this.app = app;
		this.stackName = stackName;
		this.page = page;
		this.anchor = anchor;
		this.flags = flags;
		this.forceNewStack = forceNewStack;
	}

	@Override
	public void run() {
		// An explicit name wins; otherwise the stack holding the anchor, or else the page,
		// decides.
		String name = stackName != null ? stackName : stackOf(app, anchor != null ? anchor : page);
		TalnolorFragment shown = page;
		// No page (a back command): the page below the anchor, or from a section's first page the
		// main section.
		if (shown == null) {
			Stack<TalnolorFragment> stack = app.stacksByName.get(name);
			// i is -1 when the stack or anchor is missing or the anchor is not on the stack; 0
			// means the anchor is the root page.
			int i = (stack == null || anchor == null) ? -1 : stack.indexOf(anchor);
			if (i <= 0) {
				// There is no page below, so the main section opens instead and nothing is placed.
				app.openStack(app.getMainStackName());
				return;
			}
			shown = stack.get(i - 1);
		}
		// Without forceNewStack an empty section gets its root page first.
		if (!forceNewStack && app.getFirstPageOf(name) == null) {
			// With forceNewStack the page itself may become the first page of an empty section.
			app.openNamedStack(name);
		}
		place(app, name, shown, anchor, flags);
		// Placed first, so the stack is current before the page is shown.
		app.schedulePage(shown, flags);
	}

	/**
	 * The section whose stack holds the page, so a page that finishes loading after a section
	 * change still opens in its own section; the current one for a page on no stack.
	 */
	static String stackOf(TalnolorBaseApp app, TalnolorFragment f) {
		for (java.util.Map.Entry<String, Stack<TalnolorFragment>> e : app.stacksByName.entrySet()) {
			// A null page matches no stack and falls through to the current one.
			if (f != null && e.getValue().contains(f)) {
				return e.getKey();
			}
		}
		return app.currentStackName;
	}

	/**
	 * A page already on the stack becomes its top again. Otherwise the page goes above its anchor,
	 * or becomes the only page (flag 0x8) when it has no anchor on the stack, or goes on top.
	 */
	static void place(TalnolorBaseApp app, String name, TalnolorFragment page, TalnolorFragment anchor, int flags) {
		String old = app.currentStackName;
		app.currentStackName = name;
		Stack<TalnolorFragment> stack = app.stacksByName.get(name);
		if (stack == null) {
			stack = new Stack<TalnolorFragment>();
			app.stacksByName.put(name, stack);
		}
		int i = stack.indexOf(page);
		if (i >= 0) {
			// Pages above a page already present are dropped. Example: stack A,B,C with page B
			// gives A,B.
			stack.setSize(i + 1);
		} else {
			int a = anchor == null ? -1 : stack.indexOf(anchor);
			if (a >= 0) {
				// Pages above the anchor are dropped before the push. Example: A,B,C with anchor A
				// and new page D gives A,D.
				stack.setSize(a + 1);
			} else if ((flags & 8) != 0) {
				stack.clear();
			}
			stack.push(page);
		}
		if (!name.equals(old)) {
			// Listeners are told only of a real change of stack.
			app.notifyListeners(old, name);
		}
	}
}
