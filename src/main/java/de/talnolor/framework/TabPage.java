/*
 * Keeps the pages with their titles, a selected index starting at 0, and a horizontal bar with one
 * button per page. A tab click changes the selection, updates the button states, registers the new
 * page as sub-fragment and, once this fragment is added, swaps the page into containerId.
 */
package de.talnolor.framework;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Eine Reihe von Reitern ueber einer zweiten Seite: der gewaehlte Reiter zeigt seine Seite im
 * Container der zweiten Seite (content_field_view2 oder die mit setContainerId gesetzte Spalte).
 * Menue und Befehle gehen an die gewaehlte Seite.
 */
public class TabPage extends TalnolorFragment implements View.OnClickListener {

	private TalnolorFragment[] pages;
	private String[] titles;
	private int selected = 0;
	private int containerId = de.talnolor.android.tim.R.id.content_field_view2;
	private LinearLayout tabBar;

	public TabPage(TalnolorContext context, TalnolorFragment[] pages, String[] titles) {
		super(context);
		this.pages = pages;
		this.titles = titles;
		setContentLayoutId(de.talnolor.android.tim.R.layout.haf_mainview_tab_content);
		// pages needs at least one entry, or this index fails.
		setSubFragment(pages[selected]);
	}

	public TalnolorFragment getSecondPage() {
		return pages[selected];
	}

	/**
	 * Die Zurueck-Taste geht an die gewaehlte Seite.
	 */
	@Override
	public boolean dispatchSelectedItem() {
		return pages[selected].dispatchSelectedItem();
	}

	public void setContainerId(int id) {
		this.containerId = id;
	}

	@Override
	public View getContentView() {
		// The buttons are built once and later calls return the same bar; titles needs at least as
		// many entries as pages.
		if (tabBar == null) {
			tabBar = new LinearLayout(talnolorContext.getTalnolorApp());
			tabBar.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < pages.length; i++) {
				Button tab = new Button(talnolorContext.getTalnolorApp());
				tab.setText(titles[i]);
				// onClick reads this index back to find the page.
				tab.setTag(Integer.valueOf(i));
				tab.setSelected(i == selected);
				tab.setOnClickListener(this);
				tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			}
		}
		return tabBar;
	}

	@Override
	public void onClick(View v) {
		int index = ((Integer) v.getTag()).intValue();
		// A click on the current tab changes nothing.
		if (index == selected) {
			return;
		}
		selected = index;
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			tabBar.getChildAt(i).setSelected(i == selected);
		}
		setSubFragment(pages[selected]);
		// Only an added fragment swaps the page in; commitAllowingStateLoss lets the swap go
		// through even after the activity state was saved.
		if (isAdded()) {
			getFragmentManager().beginTransaction().replace(containerId, pages[selected]).commitAllowingStateLoss();
		}
		// Rebuilds the options menu, so it shows the new page's entries.
		talnolorContext.getTalnolorApp().supportInvalidateOptionsMenu();
	}
}
