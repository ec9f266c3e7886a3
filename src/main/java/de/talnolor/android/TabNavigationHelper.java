/*
 * Shows a set of keyed entries, with translated labels and optional icons, as action bar tabs and
 * reports tab changes to a SelectionListener. The constructor loads the resource arrays, then init
 * clears existing tabs and adds one per key, selecting the default key. selectedKey filters the
 * tab callbacks so the listener hears only real changes, while reselecting a tab reopens that
 * key's stack through the app.
 */
package de.talnolor.android;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.framework.MessageStrings;

public class TabNavigationHelper implements ActionBar.TabListener
{
	private TalnolorBaseApp app;
	private ActionBar actionBar;
	private SelectionListener listener;
	
	private String[] keys;
	private String selectedKey;
	
	
	
	public TabNavigationHelper(TalnolorBaseApp app, int keysres, int labelsres, int iconsres, String defaultKey, SelectionListener listener) {
		String[] keys = app.getTalnolorApp().getResources().getStringArray(keysres);
		String[] labels = app.getTalnolorApp().getResources().getStringArray(labelsres);
		String[] labelsTranslated = new String[labels.length];
		
		for (int i=0; i<labels.length; i++) {
			labelsTranslated[i] = MessageStrings.get(labels[i]);
		}
		
		Drawable[] icons;
		// An icons resource of -1 means no icons; the empty array then makes every tab text-only.
		if (iconsres != -1) {
			TypedArray taicons = app.getTalnolorApp().getResources().obtainTypedArray(iconsres);
			icons = new Drawable[taicons.length()];
			for (int i = 0; i < taicons.length(); i++)
				icons[i] = taicons.getDrawable(i);
			taicons.recycle();
		} else icons = new Drawable[0];

		init (app, keys, labelsTranslated, icons, defaultKey, listener);
	}
	

	private void init(TalnolorBaseApp app, String[] keys, String[] labels, Drawable[] icons, String defaultKey, SelectionListener listener)
	{
		this.app = app;
		this.actionBar = this.app.getSupportActionBar();
		
		// Clearing the tabs first means calling init again rebuilds the tabs instead of adding
		// duplicates.
		actionBar.removeAllTabs();
		
		// selectedKey is set before the tabs are added, so addTab can select the default; when
		// onTabSelected then fires for that tab, the keys match and the listener is not called.
		this.selectedKey = defaultKey;
		this.keys = keys;
		this.listener = listener;
		
		for (int i = 0; i < keys.length; i++)
		{
			// A non-empty icon array must have an icon for every key, since it is indexed by i.
			if (icons.length > 0)
			{
				addTab (keys[i], labels[i], icons[i]);
			}
			else
			{
				addTab (keys[i], labels[i], null);
			}
		}
		
		// Titles are shown only when the action bar is already in tab mode.
		if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}
	
	private void addTab (String key, String label, Drawable icon) {
		
		if (actionBar == null)
		{
			return;
		}
		
		ActionBar.Tab tab = actionBar.newTab().setText(label);
		tab = tab.setTabListener(this);
		
		if (icon != null)
		{
			tab.setIcon(icon);
		}
		
		final boolean selected = key.equals(selectedKey);
		
		actionBar.addTab(tab, selected);
	}
	
	public void selectKey(String key)
	{
		if (keys == null || actionBar == null || actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
		{
			return;
		}
		else
		{
			for (int i = 0; i < keys.length; i++)
			{
				// Unlike ActionBarNavAdapter, selectedKey is not set here, so the onTabSelected
				// call that follows updates it and notifies the listener.
				if (keys[i].equals(key) && i != actionBar.getSelectedNavigationIndex())
				{
					actionBar.setSelectedNavigationItem(i);
					break;
				}
			}
		}
	}

	@Override
	public void onTabSelected (ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Tab positions line up with the keys because tabs were added in key order.
		String key = keys[tab.getPosition()];
		
		if (!selectedKey.equals(key))
		{
			selectedKey = key;
			listener.onSelected(key);
		}
	}

	@Override
	public void onTabUnselected (ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabReselected (ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Tapping the current tab again reopens that key's stack; the listener is not told.
		app.openStack(keys[tab.getPosition()]);
	}
	
}
