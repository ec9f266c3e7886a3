package de.talnolor.framework;

import java.util.Stack;

/**
 * Makes a section's stack current and shows its top page. A section opened for the first time
 * gets its root page; opening the current section again goes back to its root.
 */
class OpenStackTask implements Runnable {
	final TalnolorBaseApp app;
	final String name;

	OpenStackTask(TalnolorBaseApp app, String name) {
		this.app = app;
		this.name = name;
	}

	@Override
	public void run() {
		String old = app.currentStackName;
		Stack<TalnolorFragment> stack = app.stacksByName.get(name);
		if (stack == null || stack.isEmpty()) {
			// the root page makes the section current
			app.openNamedStack(name);
			// Read again after openNamedStack, so peek finds the root page.
			stack = app.stacksByName.get(name);
		} else {
			if (name.equals(old)) {
				// Only for the current section; another section keeps its pages and shows its top.
				stack.setSize(1);
			}
			app.currentStackName = name;
			if (!name.equals(old)) {
				app.notifyListeners(old, name);
			}
		}
		app.schedulePage(stack.peek(), 0x10000 | 4);
	}
}
