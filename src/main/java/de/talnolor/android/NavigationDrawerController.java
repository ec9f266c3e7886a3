/*
 * Wires the layout's DrawerLayout, its drawer ListView and its panel to a list of keyed entries
 * loaded from resources. It turns item clicks into SelectionListener calls and keeps the action
 * bar title and drawer indicator in sync. The constructor translates labels and loads icons, then
 * init looks up the views, installs DrawerItemAdapter and DrawerToggle, and syncs the toggle.
 * Those two helpers read the package-visible keys, labels, icons, selectedKey, app, drawerList and
 * drawerLayout fields directly. Lock state comes from three flags: locked, set by lockClosed,
 * overrides the indicatorVisible and swipeEnabled settings that updateLockMode combines.
 */
package de.talnolor.android;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.talnolor.android.tim.R;
import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.MessageStrings;

import java.util.Arrays;

public class NavigationDrawerController implements AdapterView.OnItemClickListener
{
	DrawerLayout drawerLayout;
	ListView drawerList;
	private RelativeLayout drawerPanel;
	private ActionBarDrawerToggle drawerToggle;
	private ActionBar actionBar;
	private boolean swipeEnabled = true;
	private boolean locked = false;
	private boolean indicatorVisible = true;
	
	private SelectionListener listener;
	private DrawerItemAdapter drawerAdapter;
	String[] keys;
	String selectedKey;
	String[] labels;
	Drawable[] icons;
	TalnolorBaseApp app;
	
	public NavigationDrawerController (TalnolorBaseApp app, int keysres, int labelres, int iconres, SelectionListener listener) {
		
		String[] keys = app.getTalnolorApp().getResources().getStringArray(keysres);
		String[] labels = app.getTalnolorApp().getResources().getStringArray(labelres);
		TypedArray taicons = app.getTalnolorApp().getResources().obtainTypedArray(iconres);
		
		String[] translatedLabels = new String[labels.length];
		Drawable[] icons = new Drawable[taicons.length()];
		
		// The loop runs over the icon count, so there must be at least as many labels as icons,
		// and any extra labels are left untranslated as null.
		for (int i=0; i<taicons.length(); i++) {
			translatedLabels[i] = MessageStrings.get(labels[i]);
			icons[i] = taicons.getDrawable(i);
		}
		
		taicons.recycle();
		
		init (app, keys, translatedLabels, icons, listener); 
	}

	private void init (TalnolorBaseApp app, String[] keys, String[] labels, Drawable[] icons, SelectionListener listener)
	{
		this.app = app;
		this.actionBar = this.app.getSupportActionBar();
		this.listener = listener;
		this.keys = keys;
		// The first key starts out selected, so the key array must not be empty.
		this.selectedKey = keys[0];
		this.labels = labels;
		this.icons = icons;
		
		drawerLayout = (DrawerLayout) this.app.findViewById(R.id.drawer_layout);
        drawerList = (ListView) this.app.findViewById(R.id.drawer_list);
        drawerPanel = (RelativeLayout)this.app.findViewById(R.id.left_drawer);
        
        // Content description resources of 0 are passed through as is, and the drawer image
        // resource is given to DrawerToggle.
        drawerToggle = new DrawerToggle(this, this.app, drawerLayout, R.drawable.haf_action_drawer, 0, 0);

        drawerAdapter = new DrawerItemAdapter(this, this.app);
        drawerList.setAdapter(drawerAdapter);
        
        drawerList.setOnItemClickListener(this);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
        
        drawerLayout.setDrawerListener(drawerToggle);
        
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
        // syncState lines up the indicator with the drawer's current open or closed state once the
        // listener is attached.
        drawerToggle.syncState();
	}
	
	String labelFor (String key) {
		// A key that is not in the array gives index -1, and the label lookup then throws.
		int position = Arrays.asList(keys).indexOf(key);
		return labels[position];
	}

	final void setTitle(String title)
	{
		// Titles are not touched while list navigation mode owns the action bar, or after
		// lockClosed.
		if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST && !locked) {
			actionBar.setTitle(title);
		}
	}
	
	public void setIndicatorVisible (boolean visible) {
		indicatorVisible = visible;
		updateLockMode();
	}
	
	/**
	 * Nothing shown here clears locked, so once it is set, updateLockMode and setTitle stop having
	 * any effect.
	 */
	public void lockClosed() {
		locked = true;
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode (DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
	}
	
	public boolean onCommand (MenuItem item)
	{
		if (drawerToggle != null) {
			return drawerToggle.onOptionsItemSelected(item);
		}
		else
		{
			return false;
		}
	}
	
	private void updateLockMode() {
		if (drawerLayout !=null && drawerToggle != null && !locked)
		{
			
			// The drawer stays usable if either the indicator or swiping is enabled. For example,
			// with the indicator hidden and swiping on, it stays unlocked; only when both are off
			// is it locked closed.
			if (indicatorVisible || swipeEnabled) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
			else
			{
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			drawerToggle.setDrawerIndicatorEnabled(indicatorVisible);
		}
	}
	
	public void onConfigChanged(Configuration newConfig)
	{
		if (drawerToggle != null)
		{
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	public void selectItem(String key)
	{
		if (drawerList != null)
		{
			String title = "";
			// Only the matching row is checked and all others are cleared. An unknown key leaves
			// selectedKey as it was and the title empty.
			for (int i = 0; i < keys.length; i++)
				{
					if (keys[i].equals(key))
					{
						selectedKey = key;
						drawerList.setItemChecked(i, true);
						title = labels[i];
					} 
					else
					{
						drawerList.setItemChecked(i, false);
					}
				}
			
			TalnolorFragment frag = app.getCurrentPage();
			// The title comes from the first source that applies: the non-dialog current page's
			// title, then the matched label, then the app name.
			if (frag != null && !frag.getShowsDialog() && frag.getTitle2() != null && frag.getTitle2().length() > 0)
			{
				setTitle(frag.getTitle2());
			}
			else if (title.length() > 0)
			{
				setTitle (title);
			}
			else
			{
				setTitle(app.getResources().getString(R.string.haf_app_name));
			}
		}
	}
	
	// closes the drawer if it is open
	public void toggleDrawer()
	{
		if (isDrawerOpen())
		{
			drawerLayout.closeDrawer(drawerPanel);
		}
	}
	
	public boolean isDrawerOpen() {
		return (drawerLayout != null && drawerLayout.isDrawerOpen(drawerPanel));
	}

	@Override
	public void onItemClick (AdapterView parent, View view, int position, long id)
	{
		if (drawerLayout != null && drawerList != null && keys != null)
		{
			// The drawer closes on every click, but the listener is called only when the clicked
			// key differs from the app's current stack name.
			drawerLayout.closeDrawer(drawerPanel);
			String selectedKey = keys[position];
			if (!app.getCurrentStackName().equals(selectedKey))
			{
				listener.onSelected(keys[position]);
			}
		}
	}

	public void refreshList() {
		// Rebinding all visible rows makes DrawerItemAdapter reapply the checked state from
		// selectedKey.
		drawerList.invalidateViews();
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
		updateLockMode();
	}
	
}
