/*
 * Handles drawer open, close and slide events for NavigationDrawerController and sets the action
 * bar title to match. When the drawer is open the app name is shown. On close the title is the
 * current fragment's title when one exists, and otherwise the label of the selected key.
 */
package de.talnolor.android;

import android.app.Activity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import de.talnolor.android.tim.R;
import de.talnolor.framework.TalnolorFragment;

class DrawerToggle extends ActionBarDrawerToggle {
	final NavigationDrawerController outer;

	DrawerToggle (NavigationDrawerController outer, Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.outer = outer;
	}

	// shows the title of the current fragment or of the selected item
	@Override
	public void onDrawerClosed (View view)
	{
		
		TalnolorFragment frag = outer.app.getCurrentPage();
		// A page shown as a dialog, or one with an empty title, falls back to the selected entry's
		// label.
		if (frag != null  && !frag.getShowsDialog() && frag.getTitle2() != null && frag.getTitle2().length() > 0)
		{
			outer.setTitle(frag.getTitle2());
		}
		else
		{
			outer.setTitle(outer.labelFor(outer.selectedKey));
		}
	}

	// shows the app name as title
	@Override
	public void onDrawerOpened (View drawerView)
	{	
		outer.setTitle (outer.app.getResources().getString(R.string.haf_app_name));
	}

	@Override
	public void onDrawerSlide (View drawerView, float slideOffset)
	{
		super.onDrawerSlide(drawerView, slideOffset);
		// Bringing the drawer to the front on every slide step keeps it drawn above the content,
		// and requestLayout applies the new child order.
		outer.drawerLayout.bringChildToFront(drawerView);
		outer.drawerLayout.requestLayout();
	}


}
