package de.talnolor.framework;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

/**
 * Eine Seite aus Zeilen (JourneyStop): Kopfzeilen, Eintraege mit Auswahl, eine Leerzeile,
 * und eine Leiste mit den ACTION-Eintraegen. Ein Tipp auf eine Zeile waehlt sie und schickt
 * selectCommand an den MenuHandler.
 */
public class StartScreen extends TalnolorFragment {

	public static final MenuEntry selectCommand = new MenuEntry(MessageStrings.get("CMD_SELECT"), MenuEntry.HIDDEN, 0);
	public static final MenuEntry backCommand = new MenuEntry(MessageStrings.get("CMD_BACK"), MenuEntry.BACK, 1);
	public static final MenuEntry okCommand = new MenuEntry(MessageStrings.get("CMD_OK"), MenuEntry.OK, 0);
	public static final MenuEntry doneCommand = new MenuEntry(MessageStrings.get("CMD_OK"), MenuEntry.TYPE_SCREEN, 0);
	public static final MenuEntry refreshCommand = new MenuEntry(MessageStrings.get("CMD_CR_UPDATE"), MenuEntry.TYPE_SCREEN, 5);
	public static final MenuEntry helpCommand = new MenuEntry(MessageStrings.get("REQ_INFO"), MenuEntry.HELP, 20);
	public static final MenuEntry exitCommand = new MenuEntry(MessageStrings.get("CMD_QUIT"), MenuEntry.EXIT, 30);
	public static final MenuEntry CMD_CHECKBOX_CHANGED = new MenuEntry("", MenuEntry.HIDDEN, 0);
	public static final MenuEntry CMD_CHOICE_CHANGED = new MenuEntry("", MenuEntry.HIDDEN, 0);

	/**
	 * Fuer Buttons in Zeilen: waehlt die Zeile, deren View (oder ein Elternteil) sie als Tag traegt.
	 */
	public static final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Walks up from the clicked view through its parents to the first view tagged with a
			// row. A click outside any row does nothing.
			for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
				if (((View) p).getTag() instanceof JourneyStop) {
					((JourneyStop) ((View) p).getTag()).onClick(v);
					return;
				}
			}
		}
	};

	public final MenuEntry homeEntry = new MenuEntry(MessageStrings.get("CMD_HOME"), MenuEntry.ACTION, 0);

	protected MenuBar menuBar;
	protected boolean editable = true;

	private JourneyStop[] headers = new JourneyStop[0];
	private Vector<JourneyStop> items = new Vector<JourneyStop>();
	private JourneyStop emptyItem;
	/**
	 * -1 means no selection; every setter turns an index out of range into -1.
	 */
	private int selectedIndex = -1;
	// Filterzeilen ueber der Liste (showFilterView), Kopfzeilen nebeneinander als Reiter (enableTabs)
	private JourneyStop[] filterRows;
	private boolean tabsEnabled = false;
	// Leiste der ACTION-Eintraege und Home-Eintrag zeigen
	protected boolean menuVisible = true;
	protected boolean backVisible = true;
	// Liste scrollbar, Filterzeilen (showFilterView) erlaubt
	protected boolean scrollEnabled = true;
	protected boolean filterEnabled = true;
	// Zeilen bei jedem Fortsetzen (onResumeContent) neu aufbauen
	protected boolean refreshNeeded = false;

	private ScrollView rootView;
	private LinearLayout listLayout;

	public StartScreen(TalnolorContext context) {
		super(context);
	}

	public void setItems(JourneyStop[] rows) {
		setItems(rows, -1);
	}

	public void setItems(JourneyStop[] rows, int selected) {
		items.clear();
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				items.addElement(rows[i]);
			}
		}
		selectedIndex = (selected >= 0 && selected < items.size()) ? selected : -1;
		refreshRows();
	}

	public void addItem(JourneyStop row) {
		items.addElement(row);
		refreshRows();
	}

	public JourneyStop getItem(int index) {
		return items.elementAt(index);
	}

	public int getItemCount() {
		return items.size();
	}

	public void setHeader(JourneyStop header) {
		// Passing null clears all headers.
		setHeader(header == null ? null : new JourneyStop[] {header});
	}

	public void setHeader(JourneyStop[] header) {
		this.headers = (header == null) ? new JourneyStop[0] : header;
		refreshRows();
	}

	/**
	 * Zeile, die gezeigt wird, solange es keine Eintraege gibt.
	 */
	public void setEmptyItem(JourneyStop row) {
		this.emptyItem = row;
		refreshRows();
	}

	public JourneyStop getSelectedItem() {
		// Returns null when nothing is selected.
		return (selectedIndex >= 0 && selectedIndex < items.size()) ? items.elementAt(selectedIndex) : null;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Waehlt die Zeile und markiert ihre View (die Zeile selbst wird dabei nicht aktiviert).
	 */
	public void setSelectedIndex(int index) {
		// The old row's commands leave the menu before the new row's are added, so only the
		// selected row's commands are offered.
		JourneyStop old = getSelectedItem();
		if (old != null) {
			if (old.getFieldView() != null) {
				old.getFieldView().setSelected(false);
			}
			for (int i = 0; old.itemCommands != null && i < old.itemCommands.length; i++) {
				removeMenuItem(old.itemCommands[i]);
			}
		}
		this.selectedIndex = (index >= 0 && index < items.size()) ? index : -1;
		JourneyStop row = getSelectedItem();
		if (row != null) {
			if (row.getFieldView() != null) {
				row.getFieldView().setSelected(true);
			}
			for (int i = 0; row.itemCommands != null && i < row.itemCommands.length; i++) {
				addMenuItem(row.itemCommands[i]);
			}
		}
	}

	/**
	 * Baut die Zeilen neu auf, z.B. nach geaenderten Werten oder Sichtbarkeit.
	 */
	public void refresh() {
		refreshRows();
	}

	/**
	 * Waehlt die Zeile row, falls sie in der Liste ist.
	 */
	public void setSelectedItem(JourneyStop row) {
		// A row not in the list gives -1 from indexOf, which clears the selection.
		setSelectedIndex(items.indexOf(row));
	}

	public boolean isReadOnly() {
		return !editable;
	}

	/**
	 * Eine Zeile hat ihren Wert geaendert: die Seite wird neu gezeichnet.
	 */
	public void notifyAreaChanged(int id) {
		// This only redraws; the rows are not rebuilt.
		invalidateContentView();
	}

	/**
	 * Ein Wisch nach rechts wirkt wie Zurueck.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		JourneyStop row = getSelectedItem();
		// Ein Wisch ueber eine Wisch-Zeile (Stil TA_CONNECT_SWIPE) geht als Auswahl mit Richtung an
		// den MenuHandler.
		if (row != null && "TA_CONNECT_SWIPE".equals(row.getStyle()) && Math.abs(velocityX) > Math.abs(velocityY)) {
			row.setSwipeDirection(velocityX > 0 ? 1 : 2);
			dispatchCommand(selectCommand);
			return true;
		}
		// A rightward swipe of more than 100 px that is mostly horizontal; either event can be
		// null when the gesture start was not seen.
		if (e1 != null && e2 != null && Math.abs(velocityX) > Math.abs(velocityY)
				&& e2.getX() - e1.getX() > 100 && velocityX > 0) {
			return dispatchSelectedItem();
		}
		return false;
	}

	/**
	 * Nach dem Wisch zur Nachbarzeile pos: sie wird die gewaehlte Zeile.
	 */
	protected void navigateConnection(JourneyStop item, int pos, boolean forward) {
		setSelectedIndex(pos);
	}

	/**
	 * Von einer Zeile nach einem Tipp gerufen: waehlen, aktivieren, Editor oeffnen.
	 */
	void onItemClicked(JourneyStop row) {
		// Kopf-, Filter- und Leerzeilen werden aktiviert, ohne die Auswahl zu aendern.
		int index = items.indexOf(row);
		if (index >= 0) {
			setSelectedIndex(index);
		}
		row.setSelected(true);
		row.openEditor(false);
	}

	/**
	 * Schickt den Befehl einer gewaehlten Zeile an den MenuHandler.
	 */
	void dispatchCommand(MenuEntry command) {
		if (getMenuHandler() != null) {
			getMenuHandler().onCommand(command, this);
		}
	}

	@Override
	public void onResumeContent() {
		super.onResumeContent();
		// Rows are rebuilt on resume only for pages that set refreshNeeded.
		if (refreshNeeded) {
			refreshRows();
		}
	}

	public JourneyStop[] getItems() {
		JourneyStop[] rows = new JourneyStop[items.size()];
		items.copyInto(rows);
		return rows;
	}

	/**
	 * Zeigt rows als Filterzeilen ueber den Eintraegen, bis closeFilterView gerufen wird.
	 */
	public void showFilterView(JourneyStop[] rows) {
		// When filters are off the call is ignored and no filter rows appear.
		if (!filterEnabled) {
			return;
		}
		this.filterRows = rows;
		refreshRows();
	}

	public void closeFilterView() {
		this.filterRows = null;
		refreshRows();
	}

	public boolean isFilterViewOpen() {
		return filterRows != null;
	}

	/**
	 * Zeigt die Kopfzeilen nebeneinander als Reiter.
	 */
	public void enableTabs() {
		this.tabsEnabled = true;
		refreshRows();
	}

	@Override
	public View getContentView() {
		// The view is built only once; later changes reach it through refreshRows.
		if (rootView == null) {
			Context c = talnolorContext.getTalnolorApp();
			rootView = new ScrollView(c);
			rootView.setFillViewport(true);
			rootView.setVerticalScrollBarEnabled(scrollEnabled);
			listLayout = new LinearLayout(c);
			listLayout.setOrientation(LinearLayout.VERTICAL);
			rootView.addView(listLayout);
			// menuBar must exist before buildRows fills it.
			menuBar = new MenuBar(c);
			buildRows();
		}
		return rootView;
	}

	private void refreshRows() {
		// Before the view exists nothing is built, and getContentView later builds from the
		// current state. The rebuild is posted to the UI thread because setters may run on other
		// threads.
		if (listLayout != null) {
			talnolorContext.getTalnolorApp().runOnUiThread(new Runnable() {
				public void run() {
					buildRows();
				}
			});
		}
	}

	private void buildRows() {
		// Each call is a full rebuild, in this order: headers or tabs, menu bar, filter rows,
		// items, empty row.
		listLayout.removeAllViews();
		int id = 0;
		LinearLayout tabs = null;
		if (tabsEnabled) {
			tabs = new LinearLayout(listLayout.getContext());
			tabs.setOrientation(LinearLayout.HORIZONTAL);
			listLayout.addView(tabs);
		}
		for (int i = 0; i < headers.length; i++) {
			if (tabs != null) {
				// Header and filter rows take ids counted from 0, item rows take their own index,
				// and the empty row takes -1.
				View v = headers[i].createView(id++, false);
				v.setTag(headers[i]);
				headers[i].bindItem(this);
				// Width 0 with weight 1 gives every tab an equal share of the row.
				tabs.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			} else {
				addRow(headers[i], id++, false);
			}
		}
		menuBar.fill(getActionItems());
		// The bar is added only when it is shown and has buttons.
		if (menuVisible && menuBar.getChildCount() > 0) {
			listLayout.addView(menuBar);
		}
		if (filterRows != null) {
			for (int i = 0; i < filterRows.length; i++) {
				addRow(filterRows[i], id++, false);
			}
		}
		for (int i = 0; i < items.size(); i++) {
			addRow(items.elementAt(i), i, i == selectedIndex);
		}
		if (items.isEmpty() && emptyItem != null) {
			addRow(emptyItem, -1, false);
		}
	}

	private void addRow(JourneyStop row, int id, boolean selected) {
		View v = row.createView(id, true);
		v.setTag(row);
		v.setSelected(selected);
		row.bindItem(this);
		listLayout.addView(v);
	}

	/**
	 * Leiste mit Buttons fuer die ACTION-Eintraege (und den Home-Eintrag ohne ActionBar).
	 */
	protected class MenuBar extends LinearLayout implements View.OnClickListener {

		private MenuEntry selected;

		MenuBar(Context c) {
			super(c);
			setOrientation(LinearLayout.HORIZONTAL);
		}

		void fill(Vector<MenuEntry> entries) {
			removeAllViews();
			// Without an ActionBar the home entry leads the bar, but only when there are other
			// entries. It is inserted into the vector passed in.
			if (!AppConfig.hasActionBar && backVisible && !entries.isEmpty()) {
				entries.insertElementAt(homeEntry, 0);
			}
			for (int i = 0; i < entries.size(); i++) {
				Button b = new Button(getContext());
				b.setText(entries.elementAt(i).getText());
				b.setTag(entries.elementAt(i));
				// The selected entry stays marked across refills.
				b.setSelected(entries.elementAt(i) == selected);
				b.setOnClickListener(this);
				addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			}
		}

		public void select(MenuEntry entry) {
			this.selected = entry;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setSelected(getChildAt(i).getTag() == entry);
			}
		}

		@Override
		public void onClick(View v) {
			if (getMenuHandler() != null) {
				// Each click goes through a ForwardingMenuHandler wrapped around the page's
				// handler.
				new ForwardingMenuHandler(StartScreen.this, getMenuHandler()).onCommand((MenuEntry) v.getTag(),
						StartScreen.this);
			}
		}
	}
}
