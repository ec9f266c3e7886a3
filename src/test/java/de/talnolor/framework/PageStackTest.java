package de.talnolor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.talnolor.android.tim.R;
import de.talnolor.main.TalnolorApp;

@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

	/**
	 * Each section keeps its own stack: a page opened above the first page takes BACK and stays when the drawer
	 * switches to another section and back; opening the current section again goes back to its first page; a page
	 * shown without a section name opens in the section that holds it.
	 */
	@Test
	public void eachSectionKeepsItsOwnStack() throws Exception {
		final TalnolorApp app = AppStartTest.startApp();
		// The first page of the started app. It is asserted below to be the first page of
		// "connection".
		final TalnolorFragment request = app.getCurrentPage();
		final FormRowsTest.Form results = new FormRowsTest.Form(app, new JourneyStop[0]);
		// With this entry on the page, BACK reaches the page as StartScreen.backCommand.
		results.addMenuItem(StartScreen.backCommand);
		app.showScreen(results, request, "connection", 7);
		AppStartTest.await(() -> app.getCurrentPage() == results && results.isAdded());

		// BACK goes to the page's back entry
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertSame(StartScreen.backCommand, results.received.elementAt(0));

		// drawer entries: connection, departure, ...
		final ListView drawer = (ListView) app.findViewById(R.id.drawer_list);
		// Drawer position 1 is "departure".
		drawer.performItemClick(null, 1, 1);
		// This waits for a different, attached page, not just for the section name to change.
		AppStartTest.await(() -> "departure".equals(app.getCurrentStackName()) && app.getCurrentPage() != results
				&& app.getCurrentPage().isAdded());
		TalnolorFragment board = app.getCurrentPage();
		assertEquals(1, drawer.getCheckedItemPosition());
		assertSame(board, app.getFirstPageOf("departure"));
		// The connection section keeps its first page while another section is shown.
		assertSame(request, app.getFirstPageOf("connection"));

		drawer.performItemClick(null, 0, 0);
		// Going back to a section shows its top page, results, not its first page.
		AppStartTest.await(() -> app.getCurrentPage() == results && results.isAdded());
		assertEquals("connection", app.getCurrentStackName());

		// a shortcut or widget opening the current section goes back to its first page
		app.onNewIntent(new Intent("de.talnolor.android.ACTION_SHOW_CONNECTION"));
		AppStartTest.await(() -> app.getCurrentPage() == request && request.isAdded());
		assertSame(request, app.getTopPageOf("connection"));
		assertSame(board, app.getTopPageOf("departure"));
		// The drawer's checked row follows the section shown.
		assertEquals(0, drawer.getCheckedItemPosition());

		// a page that finishes loading after a section change opens in its own section
		app.show(board, board, 9);
		AppStartTest.await(() -> app.getCurrentPage() == board && board.isAdded());
		// board is shown without a section name and still lands in "departure", the section that
		// holds it, while "connection" is left as it was.
		assertEquals("departure", app.getCurrentStackName());
		assertSame(request, app.getTopPageOf("connection"));
	}
}
