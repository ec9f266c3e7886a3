package de.talnolor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import de.talnolor.android.ui.list.OptionListScreen;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TimeOfDay;

@RunWith(RobolectricTestRunner.class)
public class FormRowsTest {

	/** A form page that is its own menu handler, as the app's request screens are. */
	static class Form extends StartScreen implements MenuHandler {
		/**
		 * Every command the form's handler gets, in order of arrival. The tests index into it, so
		 * each check depends on the taps made before it.
		 */
		final Vector<MenuEntry> received = new Vector<MenuEntry>();

		Form(TalnolorContext context, JourneyStop[] rows) {
			super(context);
			setItems(rows);
			// The form handles its own commands, so received sees whatever a tapped row or menu
			// entry sends to the page.
			setMenuHandler(this);
		}

		public void onCommand(MenuEntry item, TalnolorFragment origin) {
			received.addElement(item);
		}
	}

	/** Shows the form above the current page of the started app. */
	private static void show(final TalnolorApp app, final Form form) throws Exception {
		// Opens the form in the "connection" section above the page shown now.
		app.showScreen(form, app.getCurrentPage(), "connection", 7);
		// A page change is not finished when showScreen returns, so this waits until the form is
		// both current and attached.
		AppStartTest.await(() -> app.getCurrentPage() == form && form.isAdded());
	}

	/** A tap selects a row and sends selectCommand, or the row's own command; a "no select" row does nothing. */
	@Test
	public void tappedRowSendsItsCommand() {
		// The activity is only created, not started. The rows in this test neither open a page nor
		// show a dialog.
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).create().get();
		JourneyStop separator = new JourneyStop(app, "");
		// The "no select" key makes this row one whose tap must send nothing.
		separator.setKey("no select");
		JourneyStop plain = new JourneyStop(app, "plain");
		JourneyStop details = new JourneyStop(app, "details");
		MenuEntry detailsCommand = new MenuEntry("details", MenuEntry.ITEM, 3);
		details.setCommand(detailsCommand);
		Form form = new Form(app, new JourneyStop[] {separator, plain, details});
		form.getContentView();

		// Called directly with the row's own view, the way a tap on it would arrive.
		separator.onClick(separator.getFieldView());
		assertTrue(form.received.isEmpty());

		plain.getFieldView().performClick();
		assertSame(plain, form.getSelectedItem());
		// A row without its own command sends the page's common selectCommand, after becoming the
		// selected item.
		assertSame(StartScreen.selectCommand, form.received.elementAt(0));

		details.getFieldView().performClick();
		assertSame(detailsCommand, form.received.elementAt(1));
	}

	/** Ticking a checkbox row stores "1" as its state and tells the form; setting it off clears box and state. */
	@Test
	public void checkboxRowKeepsItsValue() {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).create().get();
		CheckBoxArea box = new CheckBoxArea(app, "Send position", "position", "x");
		Form form = new Form(app, new JourneyStop[] {box});
		form.getContentView();

		// The checkbox sits somewhere inside the row's view. A null text matches by type alone.
		CheckBox check = (CheckBox) find(box.getFieldView(), CheckBox.class, null);
		check.performClick();
		// Index 1 of the value array holds the state: "1" once ticked.
		assertEquals("1", ((String[]) box.getValue())[1]);
		assertSame(StartScreen.CMD_CHECKBOX_CHANGED, form.received.elementAt(0));

		// Setting the state in code also unticks the box, not just the stored "0".
		box.setSelected(false);
		assertEquals("0", ((String[]) box.getValue())[1]);
		assertFalse(check.isChecked());
	}

	/** A row of columns (the connection header) sends its command when its last column's upper cell is tapped. */
	@Test
	public void columnRowSendsItsCommandFromTheLastColumn() {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).create().get();
		JourneyStop date = new JourneyStop(app, "Date");
		JourneyStop star = new JourneyStop(app, "*");
		// A HIDDEN entry never appears in a menu. Here it only carries the row's tap.
		MenuEntry favourite = new MenuEntry("", MenuEntry.HIDDEN, 0);
		Form form = new Form(app, new JourneyStop[0]);
		// The items are set after the form exists because the column row takes the form as a
		// constructor argument.
		form.setItems(new JourneyStop[] {new ChoiceRowView(app, new JourneyStop[] {date, star},
				new JourneyStop[] {new JourneyStop(app, "12.12.2026")}, favourite, form)});
		form.getContentView();

		// A tap on a column before the last sends nothing.
		date.getFieldView().performClick();
		assertTrue(form.received.isEmpty());
		star.getFieldView().performClick();
		assertSame(favourite, form.received.elementAt(0));
	}

	/** A group shows its member rows only while expanded; a tap toggles it. */
	@Test
	public void groupTogglesItsMembers() {
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).create().get();
		JourneyStop member = new JourneyStop(app, "member");
		Vector<JourneyStop> members = new Vector<JourneyStop>();
		members.addElement(member);
		ExpandableGroup group = new ExpandableGroup(app, "more", "less", false, members);
		// The member is both in the group and a row of the form. The group only switches that
		// row's visibility.
		new Form(app, new JourneyStop[] {group, member}).getContentView();
		// Created with false, the group starts collapsed and its member is hidden from the start.
		assertEquals(View.GONE, member.getFieldView().getVisibility());

		group.getFieldView().performClick();
		// The main looper is idled before checking, so work the tap leaves queued has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(group.isExpanded());
		assertEquals(View.VISIBLE, member.getFieldView().getVisibility());
	}

	/** Tapping a choice row opens its option list; the option picked becomes the row's value and the form returns. */
	@Test
	public void choiceRowTakesTheOptionPicked() throws Exception {
		// Picking an option opens another page, so this needs the fully started app.
		final TalnolorApp app = AppStartTest.startApp();
		final Form form = new Form(app, new JourneyStop[0]);
		ChoiceBoxArea choice = new ChoiceBoxArea(app, "Products", "products", new String[] {"All", "Trains"},
				new String[] {"all", "train"}, "all", form);
		form.setItems(new JourneyStop[] {choice});
		show(app, form);

		choice.getFieldView().performClick();
		// The option list is a page of its own. Option 1 ("Trains") is tapped only after the list
		// is attached.
		AppStartTest.await(() -> app.getCurrentPage() instanceof OptionListScreen && app.getCurrentPage().isAdded());
		((OptionListScreen) app.getCurrentPage()).getItem(1).getFieldView().performClick();
		AppStartTest.await(() -> app.getCurrentPage() == form);
		assertEquals("train", choice.getValue());
		assertEquals("Trains", choice.getText());
		assertSame(StartScreen.CMD_CHOICE_CHANGED, form.received.lastElement());
		// Closing the list leaves the form on top of its "connection" section again.
		assertSame(form, app.getTopPageOf("connection"));
	}

	/** The date row's picker sets a date within the row's bounds and tells its form; a date outside is ignored. */
	@Test
	public void dateRowTakesPickedDateWithinBounds() throws Exception {
		final TalnolorApp app = AppStartTest.startApp();
		final Form form = new Form(app, new JourneyStop[0]);
		// Value, lower bound and upper bound as yyyymmdd: 5 Dec 2026, within 1 to 31 Dec 2026.
		DateElement date = new DateElement(app, "Date", "date", "20261205", "20261201", "20261231", form);
		form.setItems(new JourneyStop[] {date});
		show(app, form);
		assertEquals(20261205, ((TimeOfDay) date.getValue()).getDate());

		// Months are 0-based as in DatePicker: 11 is December, so this picks 20261215.
		pickDate(date, 2026, 11, 15);
		AppStartTest.await(() -> app.getCurrentPage() == form);
		assertEquals(20261215, ((TimeOfDay) date.getValue()).getDate());
		// The form is told with DateElement.EMPTY_ENTRY rather than a row command.
		assertSame(DateElement.EMPTY_ENTRY, form.received.lastElement());

		// 5 Jan 2027 (month 0) is past the bound 20261231, so the value stays 20261215.
		pickDate(date, 2027, 0, 5);
		assertEquals(20261215, ((TimeOfDay) date.getValue()).getDate());
	}

	private static void pickDate(DateElement row, int year, int month, int day) throws Exception {
		row.getFieldView().performClick();
		AppStartTest.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate only moves the picker. The positive button is what hands the date to the row.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row's handling of the click is run on the main looper before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page's menu entries appear in the app's options menu (hidden and ACTION ones not) and reach its handler;
	 * an ACTION entry is a button on the page. */
	@Test
	public void menuEntriesAreShownAndDispatched() throws Exception {
		final TalnolorApp app = AppStartTest.startApp();
		Form form = new Form(app, new JourneyStop[] {new JourneyStop(app, "row")});
		MenuEntry refresh = new MenuEntry("Refresh", MenuEntry.TYPE_SCREEN, 1);
		MenuEntry map = new MenuEntry("Map", MenuEntry.ACTION, 2);
		form.addMenuItem(refresh);
		form.addMenuItem(new MenuEntry("hidden", MenuEntry.HIDDEN, 3));
		form.addMenuItem(map);
		show(app, form);

		Menu menu = new RoboMenu(app);
		// A fresh RoboMenu, so its size counts only what onPrepareOptionsMenu adds.
		assertTrue(app.onPrepareOptionsMenu(menu));
		// after the page's entry the main menu's: settings, information, quit, my train
		assertEquals(5, menu.size());
		// The page's entries come first. Of its three entries, only Refresh is listed.
		assertEquals("Refresh", menu.getItem(0).getTitle().toString());
		assertTrue(app.onOptionsItemSelected(menu.getItem(0)));
		assertSame(refresh, form.received.elementAt(0));

		// The ACTION entry is found inside the page's view as a Button with its title as text.
		find(form.getContentView(), Button.class, "Map").performClick();
		assertSame(map, form.received.elementAt(1));
	}

	private static View find(View v, Class<?> type, String text) {
		// A text lookup casts to Button, so it only works when type is Button or a subclass of it.
		// A null text matches by type alone.
		if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) {
			return v;
		}
		// Depth-first over the children. The first match wins, and null means none was found.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
