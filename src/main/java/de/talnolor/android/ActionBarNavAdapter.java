/*
 * Shows a fixed list of keyed entries, each with a translated label and an icon, as the action
 * bar's drop-down list navigation, and reports the chosen key to a SelectionListener. The
 * constructor loads parallel key, label and icon arrays from resources and hands them to init,
 * which also grabs the support action bar and hides its title. Spinner callbacks build rows from
 * those arrays by position, with getView reusing getDropDownView. selectedKey is shared between
 * the action bar callback onNavigationItemSelected and the programmatic selectKey, so the listener
 * only hears about real changes.
 */
package de.talnolor.android;

import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.talnolor.android.tim.R;
import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.framework.MessageStrings;

import java.util.HashSet;
import java.util.Set;

public class ActionBarNavAdapter implements ActionBar.OnNavigationListener, SpinnerAdapter
{
	private ActionBar actionBar;
	private TalnolorBaseApp app;
	private SelectionListener listener;
	
	private String[] keys;
	private String selectedKey;
	private String[] labels;
	private Drawable[] icons;
	
	private Set<DataSetObserver> observers;
	
	/**
	 * A negative attribute id means "state not present", so these two arrays switch a state-list
	 * icon between its checked and unchecked look.
	 */
	private int[] checkedState = {android.R.attr.state_checked};
	private int[] uncheckedState = {-android.R.attr.state_checked};
	
	@Override
	public Object getItem (int position)
	{
		return keyAt(position);
	}
	
	/**
	 * Keys, labels and icons are read as parallel arrays, so row i uses element i of each and the
	 * three resources must have matching lengths.
	 */
	public ActionBarNavAdapter (TalnolorBaseApp app, int keysres, int labelres, int iconres, SelectionListener listener) {
		String[] keys = app.getTalnolorApp().getResources().getStringArray(keysres);
		String[] labels = app.getTalnolorApp().getResources().getStringArray(labelres);
		String[] labelsTranslated = new String[labels.length];
		
		for (int i=0; i<labels.length; i++) {
			labelsTranslated[i] = MessageStrings.get(labels[i]);
		}
		
		TypedArray taicons = app.getTalnolorApp().getResources().obtainTypedArray(iconres);
		Drawable[] icons = new Drawable[taicons.length()];
		for (int i=0; i<taicons.length(); i++)
			icons[i] = taicons.getDrawable(i);
		
		// The TypedArray is recycled only after every drawable has been pulled out of it.
		taicons.recycle();
		
		init (app, keys, labelsTranslated, icons, listener);
	}
	
	public void init(TalnolorBaseApp app, String[] keys, String[] labels, Drawable[] icons, SelectionListener listener)
	{
		// The observer set is created only if missing, so a repeated init keeps observers that are
		// already registered.
		if (observers == null) {
			observers = new HashSet<DataSetObserver>();
		}
		this.app = app;
		this.actionBar = this.app.getSupportActionBar();
		this.actionBar.setDisplayShowTitleEnabled(false);
		
		this.keys = keys;
		// The first key starts out selected; an empty key array makes this index throw.
		this.selectedKey = keys[0];
		this.labels = labels;
		this.icons = icons;
		this.listener = listener;
	}

	@Override
	public int getCount ()
	{
		return keys != null ? keys.length : 0;
	}

	public String keyAt (int position)
	{
		return keys != null ? keys[position] : null;
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	public int getItemViewType (int position)
	{
		return 0;
	}

	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		// The collapsed spinner reuses the drop-down row but always shows its icon as checked,
		// whatever the selection.
		LinearLayout layout = (LinearLayout)getDropDownView(position, convertView, parent);
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageState(checkedState, false);
		return layout;
	}

	@Override
	public int getViewTypeCount ()
	{
		return 1;
	}

	@Override
	public boolean hasStableIds ()
	{
		return false;
	}

	@Override
	public boolean isEmpty ()
	{
		return keys == null || keys.length == 0;
	}

	@Override
	public void registerDataSetObserver (DataSetObserver observer)
	{
		if (observers == null) {
			observers = new HashSet<DataSetObserver>();
		}
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver (DataSetObserver observer)
	{
		observers.remove(observer);		
	}


	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent)
	{
		LinearLayout layout;
		if (convertView == null)
		{
			layout = (LinearLayout) app.getLayoutInflater().inflate(R.layout.haf_nav_listitem, null);
		}
		else
		{
			layout = (LinearLayout) convertView;
		}
		
		// Rows inflated without a parent carry no list layout params, so full-width params are set
		// on every call.
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		final ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageDrawable(icons[position]);
		
		TextView frage = (TextView) layout.findViewById(R.id.text);
		frage.setText(labels[position]);

		if (keys[position].equals(selectedKey))
			image.setImageState(checkedState, false);
		else
			image.setImageState(uncheckedState, false);
		
		return layout;
	}

	@Override
	public boolean onNavigationItemSelected (int itemPosition, long itemId)
	{
		// The listener fires only when the key actually changes; selecting the current entry again
		// does nothing.
		if (keys != null && !keys[itemPosition].equals(selectedKey)) {
			selectedKey = keys[itemPosition];
			listener.onSelected(keys[itemPosition]);
		}
		return false;
	}

	public void selectKey(String key)
	{
		// A key that is not in the list changes nothing. selectedKey is set before
		// setSelectedNavigationItem, so when the action bar calls back into
		// onNavigationItemSelected the keys already match and the listener is not told about a
		// change the code itself made.
		if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST || key.equals(selectedKey))
		{
			return;
		}
		else
		{
			for (int i = 0; i < keys.length; i++)
			{
				if (keys[i].equals(key))
				{
					selectedKey = key;
					actionBar.setSelectedNavigationItem(i);
					break;
				}
			}
		}
	}
}
