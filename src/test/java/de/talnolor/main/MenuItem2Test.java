package de.talnolor.main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MenuItem2Test {

	/** TalnolorApp.startup() chains its start-up notices: each appended one follows the one before. */
	@Test
	public void appendChildChainsInOrder() {
		MenuItem2 root = new MenuItem2("root", "", 0);
		MenuItem2 first = new MenuItem2("first", "a", 1);
		MenuItem2 second = new MenuItem2("second", "b", 2);
		root.appendChild(first);
		root.appendChild(second);
		assertSame(first, root.getParent());
		assertSame(second, first.getParent());
		assertNull(second.getParent());
	}
}
