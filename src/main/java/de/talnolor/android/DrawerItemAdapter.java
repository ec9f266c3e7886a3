/*
 * Builds the navigation drawer's rows from the arrays held by NavigationDrawerController, which
 * also supplies the inflater and the drawer ListView. Each row shows the controller's icon and
 * label at that position and marks itself as checked in both the list and the icon state when its
 * key equals the controller's selectedKey.
 */
package de.talnolor.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.tim.R;
import de.talnolor.framework.TalnolorContext;

class DrawerItemAdapter extends ArrayAdapter<String> {

	final NavigationDrawerController outer;
	private int[] checkedState = {android.R.attr.state_checked};
	private int[] uncheckedState = {-android.R.attr.state_checked};
	
	public DrawerItemAdapter (NavigationDrawerController outer, TalnolorContext context) {
		// The controller's keys are the adapter's items, and resource id 0 is passed because
		// getView inflates its own row layout.
		super((Context) context, 0, outer.keys);
		this.outer = outer;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		LinearLayout layout;
		if (convertView == null)
		{
			layout = (LinearLayout) outer.app.getLayoutInflater().inflate(R.layout.haf_nav_draweritem, null);
		}
		else
		{
			layout = (LinearLayout) convertView;
		}
		
		ImageView imageView = (ImageView) layout.findViewById(R.id.image);
		imageView.setImageDrawable(outer.icons[position]);
		
		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(outer.labels[position]);
		
		// Every bind brings the ListView's checked state in line with selectedKey, so calling
		// invalidateViews after the selection changes is enough to move the highlight.
		if (outer.keys[position].equals(outer.selectedKey)) {
			outer.drawerList.setItemChecked(position, true);
			imageView.setImageState(checkedState, true);
		}
		else
		{
			outer.drawerList.setItemChecked(position, false);
			imageView.setImageState(uncheckedState, true);
		}
		
		return layout;
	}

}
