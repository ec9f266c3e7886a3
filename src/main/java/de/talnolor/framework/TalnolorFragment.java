/*
 * Base class for app screens, built on a support DialogFragment. It keeps a list of menu entries
 * plus one selected entry, turns the entries into options menu items, and sends chosen items to a
 * MenuHandler. A nested sub-fragment gets to handle the menu first. Lifecycle callbacks are
 * forwarded to overridable hooks, and menu changes are redrawn by posting runnables to the UI
 * thread. Showing the fragment through show switches it into dialog mode.
 */
package de.talnolor.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

import de.talnolor.android.tim.R;

public class TalnolorFragment extends android.support.v4.app.DialogFragment {

	public TalnolorContext talnolorContext;
	protected String title;
	protected Configuration configuration;
	/**
	 * The entry that dispatchSelectedItem sends. It is set by back, close or exit entries, or by
	 * the first SECONDARY_BACK entry if none is set yet.
	 */
	private MenuEntry selectedItem = null;
	private MenuHandler menuHandler = null;
	private Vector<MenuEntry> menuItems = new Vector<MenuEntry>();
	private View contentView = null;
	private TalnolorFragment subFragment;
	private TalnolorFragment previousFragment;
	private TalnolorFragment parentFragment = null;
	/**
	 * Set to true by show. getShowsDialog returns this flag, so the fragment acts as a dialog only
	 * after it has been shown through show.
	 */
	private boolean dismissed = false;
	private int contentLayoutId = R.layout.haf_mainview_content;

	public TalnolorFragment(TalnolorContext talnolorContext) {
		if (talnolorContext == null) {
			throw new IllegalArgumentException("TalnolorContext nicht definiert.");
		}
		this.talnolorContext = talnolorContext;
		setHasOptionsMenu(true);

	}

	public TalnolorFragment(TalnolorContext talnolorContext, TalnolorFragment parent) {
		this(talnolorContext);
	}

	public View getContentView() {
		return this.contentView;
	}

	public int getContentWidth() {
		return (this.getContentView() == null) ? 0 : this.getContentView()
				.getWidth();
	}

	public void onCreateContent() {

	}

	public void onResumeContent() {

	}

	public void onPauseContent() {

	}

	public void onRefreshContent() {

	}

	public void onRestoreContent() {
	}

	/*
	 * verwaltet Menueeintraege
	 */
	public void addMenuItem(MenuEntry op) {

		// Back, close and exit entries never become buttons. They only become the selected entry,
		// replacing any earlier one.
		if (op.getType() != MenuEntry.BACK
				&& op.getType() != MenuEntry.CLOSE
				&& op.getType() != MenuEntry.EXIT) {
			if (op.getType() == MenuEntry.SECONDARY_BACK && this.selectedItem == null) {
				this.selectedItem = op;
			}

			// Buttons ausser versteckten Eintraegen anzeigen
			if (op.getType() != MenuEntry.HIDDEN) {
				// An entry equal to one already in the list is not added again, but the menu is
				// still redrawn.
				if (!this.menuItems.contains(op)) {
					this.menuItems.addElement(op);
				}

				// Changes may come from any thread, so the redraw is posted to the UI thread.
				talnolorContext.getTalnolorApp().runOnUiThread(
						new RefreshMenuRunnable(this));
			}
		} else {
			this.selectedItem = op;
		}

	}

	public void clearMenuItems() {
		this.menuItems.removeAllElements();
		this.selectedItem = null;

		talnolorContext.getTalnolorApp().runOnUiThread(
				new ClearMenuRunnable(this));
	}

	public void removeMenuItem(MenuEntry op) {
		// The comparison is by identity, so only the very same object clears the selection.
		if (this.selectedItem == op) {
			this.selectedItem = null;
		}
		this.menuItems.removeElement(op);

		talnolorContext.getTalnolorApp().runOnUiThread(
				new RemoveMenuItemRunnable(this));
	}

	public MenuHandler getMenuHandler() {
		return this.menuHandler;
	}

	public void setMenuHandler(MenuHandler menuhandler) {
		this.menuHandler = menuhandler;
	}

	/**
	 * Returns false when there is no selected entry or no handler. Otherwise it sends the entry
	 * with this fragment as parent and returns true.
	 */
	public boolean dispatchSelectedItem() {
		if (this.selectedItem != null && this.menuHandler != null) {
			this.menuHandler.onCommand(this.selectedItem, this);
			return true;
		}
		return false;
	}

	public void setTitle(String title) {
		this.title = title;

		// The title propagates up the parent chain, and each parent stores it too.
		if (this.getParent() != null) {
			this.getParent().setTitle(title);
		}
	}

	public String getTitle2() {
		return this.title;
	}

	public void invalidateContentView() {
		if (getContentView() != null) {
			getContentView().postInvalidate();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sub-fragment gets the item first. Only if it does not consume the item are this
		// fragment's entries tried.
		if (this.subFragment != null) {
			boolean sub = this.subFragment.onOptionsItemSelected(item);
			if (sub)
				return true;
		}

		for (int i = 0; i < this.menuItems.size(); i++) {
			MenuEntry me = this.menuItems.elementAt(i);
			if (me.getType() != MenuEntry.ACTION) {

				// Menu item ids are the entries' hash codes, as assigned in prepareMenu. ACTION
				// entries are skipped because they never become menu items.
				if (me.hashCode() == item.getItemId()
						&& this.menuHandler != null) {

					this.menuHandler.onCommand(me, this);
					return true;
				}
			}
		}
		return false;
	}

	public boolean prepareMenu(TalnolorContext context, Menu menu) {

		boolean added = false;
		// With a sub-fragment, its entries are added first and the menu is not cleared, so both
		// fragments' entries end up in one menu.
		if (this.subFragment != null) {
			added = this.subFragment.prepareMenu(context, menu);
		} else {
			// nur Mainmenu clearen (bei Actionbar wird wenigstens App-Icon bleiben)
			if (!AppConfig.hasActionBar) {
				menu.clear();
			}
		}

		// added becomes true whenever this fragment has any entries, even if every one of them is
		// skipped.
		if (!menuItems.isEmpty()) {
			for (int i = 0; i < this.menuItems.size(); i++) {
				MenuEntry me = this.menuItems.elementAt(i);
				if (me.getType() != MenuEntry.ACTION) {
					boolean sub_added = false;
					for (int x = 0; x < menu.size(); x++) {
						// An entry whose text matches an existing item title is skipped, for
						// example one already added by the sub-fragment.
						if (me.getText().equals(menu.getItem(x).getTitle()))
							sub_added = true;
					}

					if (!sub_added) {
						MenuItem item = menu.add(0, me.hashCode(), me.getOrder(),
								me.getText());
						if (me.getType() == MenuEntry.ACTION_BAR) {
							android.support.v4.view.MenuItemCompat.setShowAsAction(item, android.support.v4.view.MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
						}

						if (me.getIcon() != null) {
							BitmapDrawable drawable;
							// The Resources-aware BitmapDrawable constructor is looked up by
							// reflection. If that fails, the bitmap-only constructor is used
							// instead.
							try {
								drawable = BitmapDrawable.class.getConstructor(
										Resources.class, Bitmap.class)
										.newInstance(
												context.getTalnolorApp()
														.getResources(),
												me.getIcon().getBitmap());
							} catch (Exception ex) {
								drawable = new BitmapDrawable(me.getIcon().getBitmap());
							}
							item.setIcon(drawable);
						}

					}
				}
			}
			added = true;
		}
		return added;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		this.configuration = newConfig;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;

	}

	/**
	 * ACTION entries are kept out of the options menu and collected here instead, in insertion
	 * order.
	 */
	public Vector<MenuEntry> getActionItems() {
		Vector<MenuEntry> v = new Vector<MenuEntry>();
		for (int i = 0; i < this.menuItems.size(); i++) {
			MenuEntry me = this.menuItems.elementAt(i);
			if (me.getType() == MenuEntry.ACTION) {
				v.add(me);
			}
		}
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The context is replaced only when attached to a TalnolorBaseApp.
		if (activity instanceof TalnolorBaseApp)
			this.talnolorContext = (TalnolorContext) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// onCreateContent runs each time the view is created. onRestoreContent follows only when
		// there is saved state.
		onCreateContent();

		if (savedInstanceState != null)
			onRestoreContent();

		// In dialog mode no view is returned.
		return (getShowsDialog()) ? null : getContentView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the kept content view from its parent, so it can be added to a new container
		// when the view is created again.
		if ((getContentView() != null)
				&& (getContentView().getParent() != null)) {
			((ViewGroup) getContentView().getParent())
					.removeView(getContentView());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		onPauseContent();
	}

	@Override
	public void onResume() {
		super.onResume();

		onResumeContent();
	}

	/**
	 * Does nothing without an action bar. Otherwise a new thread posts one content refresh to the
	 * UI thread.
	 */
	public void startRefreshThread() {
		if (AppConfig.hasActionBar) {
			Thread thread = new Thread(new RefreshThreadRunnable(this));
			thread.start();
		}
	}

	public TalnolorFragment getParent() {
		return this.parentFragment;
	}

	public void setParentFragment(TalnolorFragment parent) {
		this.parentFragment = parent;
	}

	public TalnolorFragment getSubFragment() {
		return this.subFragment;
	}

	/**
	 * The sub-fragment is linked back to this fragment as its previous fragment, so a null
	 * argument throws.
	 */
	public void setSubFragment(TalnolorFragment subFragment) {
		this.subFragment = subFragment;
		this.subFragment.setPreviousFragment(this);
	}

	private void setPreviousFragment(TalnolorFragment previousFragment) {
		this.previousFragment = previousFragment;
	}

	public TalnolorFragment getPreviousFragment() {
		return this.previousFragment;
	}

	public int getContentLayoutId() {
		return contentLayoutId;
	}

	public void setContentLayoutId(int contentLayoutId) {
		this.contentLayoutId = contentLayoutId;
	}

	/**
	 * The argument is ignored; dialog mode is switched on only by show.
	 */
	@Override
	public void setShowsDialog(boolean b) {
	}

	@Override
	public boolean getShowsDialog() {
		return this.dismissed;
	}

	@Override
	public void show(android.support.v4.app.FragmentManager manager, String tag) {
		show(manager.beginTransaction(), tag);
	}

	@Override
	public int show(android.support.v4.app.FragmentTransaction transaction, String tag) {
		this.dismissed = true;

		// The fragment is added with an empty tag and no back stack entry. commitAllowingStateLoss
		// lets the commit run even after state has been saved.
		transaction.disallowAddToBackStack();
		transaction.add(this, "");

		return transaction.commitAllowingStateLoss();
	}

	public void onMessage(TalnolorFragment message) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog page builds its own dialog; a page without one gets the base class's plain dialog.
		Dialog dialog = getDialog();
		return dialog != null ? dialog : super.onCreateDialog(savedInstanceState);
	}

}
