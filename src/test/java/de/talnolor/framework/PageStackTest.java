package de.talnolor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.talnolor.main.TalnolorApp;

@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

	/** Each section keeps its own stack; pages go above their anchor, a root (flag 8) starts anew. */
	@Test
	public void eachSectionKeepsItsOwnStack() {
		TalnolorApp app = new TalnolorApp();
		TalnolorFragment request = new SimpleFragment(app, null);
		TalnolorFragment overview = new SimpleFragment(app, null);
		TalnolorFragment details = new SimpleFragment(app, null);
		TalnolorFragment board = new SimpleFragment(app, null);

		OpenPageTask.place(app, "connection", request, null, 12);
		OpenPageTask.place(app, "connection", overview, request, 7);
		OpenPageTask.place(app, "connection", details, overview, 7);
		OpenPageTask.place(app, "departure", board, null, 12);

		assertEquals("departure", app.getCurrentStackName());
		assertSame(board, app.getVisiblePage(true));
		assertSame(request, app.getFirstPageOf("connection"));
		assertSame(details, app.getTopPageOf("connection"));

		// going back to a page on the stack drops the pages above it
		OpenPageTask.place(app, "connection", overview, details, 9);
		assertSame(overview, app.getTopPageOf("connection"));
		assertSame(board, app.getTopPageOf("departure"));

		// a new root replaces the section's stack
		TalnolorFragment newRequest = new SimpleFragment(app, null);
		OpenPageTask.place(app, "connection", newRequest, null, 12);
		assertSame(newRequest, app.getFirstPageOf("connection"));
		assertSame(newRequest, app.getTopPageOf("connection"));
	}
}
