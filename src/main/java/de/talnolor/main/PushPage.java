package de.talnolor.main;

import java.util.Enumeration;
import java.util.Vector;

import de.talnolor.android.PushClient;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * The push subscriptions of the user, one row each with its connection. They are kept in the
 * PrefStore "pushsubscriptions" under the request key of their connection, with the subscription
 * id as value, and the text of the connection under the same key in "pushconnections". "Delete"
 * deletes the chosen subscription at the push server, then here; back leaves the section.
 */
public class PushPage extends StartScreen implements MenuHandler, ActionListener, Runnable {
	private final MenuEntry deleteCommand = new MenuEntry(MessageStrings.get("CMD_DELETE"), MenuEntry.ACTION, 2);
	/**
	 * Remembered so that every rebuild of the list marks the same subscription again.
	 */
	private String sid;
	/**
	 * Captured on the UI thread before the worker starts, so a later change of selection does not
	 * change which subscription is deleted.
	 */
	private JourneyStop deleting;
	private final TalnolorFragment parent;

	public PushPage(TalnolorContext talnolorContext, TalnolorFragment parent) {
		super(talnolorContext);
		this.parent = parent;
		setTitle(MessageStrings.get("PUSHSUBS_CAP"));
		addMenuItem(backCommand);
		addMenuItem(deleteCommand);
		setMenuHandler(this);
	}

	/**
	 * The subscription id stored for a connection's request key, or null.
	 */
	public static String findSubscription(TalnolorContext ctx, String requestKey) {
		// Null when no subscription is stored under the key.
		return PrefStore.open(ctx, "pushsubscriptions").get(requestKey);
	}

	/** Keeps a subscription saved at the push server: its id and the text of its connection. */
	static void store(TalnolorContext ctx, String requestKey, String id, String connection) {
		// Both stores use the same key. showSubscriptions walks the keys of the first store and
		// reads the row text from the second.
		PrefStore.open(ctx, "pushsubscriptions").put(requestKey, id);
		PrefStore.open(ctx, "pushconnections").put(requestKey, connection);
	}

	/** Marks the subscription a push message was about. */
	public void setSid(String sid) {
		this.sid = sid;
		// A null sid selects nothing. When several rows hold the sid, the last one stays selected.
		for (int i = 0; i < getItemCount(); i++) {
			if (sid != null && sid.equals(getItem(i).getValue())) {
				setSelectedIndex(i);
			}
		}
	}

	@Override
	public void onResumeContent() {
		// Rebuilt on every resume, so a subscription stored meanwhile by PushRequestPage shows up.
		showSubscriptions();
		super.onResumeContent();
	}

	private void showSubscriptions() {
		PrefStore store = PrefStore.open(talnolorContext, "pushsubscriptions");
		PrefStore connections = PrefStore.open(talnolorContext, "pushconnections");
		Vector<JourneyStop> rows = new Vector<JourneyStop>();
		for (Enumeration e = store.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// A key without stored connection text gives a row with null text.
			JourneyStop row = new JourneyStop(talnolorContext, connections.get(key));
			row.setKey(key);
			row.setValue(store.get(key));
			rows.addElement(row);
		}
		setItems(rows.toArray(new JourneyStop[rows.size()]));
		// setItems replaced the rows, so the marked subscription has to be selected again.
		setSid(sid);
	}

	@Override
	public void onCommand(MenuEntry entry, TalnolorFragment origin) {
		if (entry == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(parent, this, 9);
		} else if (entry == deleteCommand && getSelectedItem() != null) {
			// The server call runs on its own thread, not on the UI thread.
			deleting = getSelectedItem();
			new Thread(this).start();
		}
	}

	/** Deletes the chosen subscription at the push server; only a deleted one leaves the list. */
	@Override
	public void run() {
		try {
			// The value is the decimal id written by store.
			PushClient.deleteSubscription(talnolorContext, new RequestContext(talnolorContext), Integer.parseInt((String) deleting.getValue()));
			// Local entries are removed only after the server delete returned. On PushException
			// both stores keep the subscription.
			PrefStore.open(talnolorContext, "pushsubscriptions").remove(deleting.getKey());
			PrefStore.open(talnolorContext, "pushconnections").remove(deleting.getKey());
			// This runs on the worker thread, so the list is rebuilt on the UI thread.
			talnolorContext.getTalnolorApp().runOnUiThread(new Runnable() {
				public void run() {
					showSubscriptions();
				}
			});
		} catch (PushException e) {
			// The dialog reports the error code; its action comes back through onAction.
			talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_ERROR"),
					MessageStrings.get("PUSH_DELETE_ERROR") + " (" + e.getCode() + ")", this, 0));
		}
	}

	@Override
	public void onAction(int code) {
		// After the error dialog the page is shown again, with the subscription still listed.
		talnolorContext.getTalnolorApp().showScreen(this, this, 9);
	}
}
