package de.talnolor.main;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * The push subscriptions of the user. They are kept in the PrefStore "pushsubscriptions" under
 * the request key of their connection, with the subscription id as value.
 */
public class PushPage extends TalnolorFragment {
	private final Vector<String> ids = new Vector<String>();
	private String sid;
	private ListView list;

	public PushPage(TalnolorContext talnolorContext, TalnolorFragment parent) {
		super(talnolorContext, parent);
		setTitle(MessageStrings.get("PUSHSUBS_CAP"));
	}

	/**
	 * The subscription id stored for a connection's request key, or null.
	 */
	public static String findSubscription(TalnolorContext ctx, String requestKey) {
		return PrefStore.open(ctx, "pushsubscriptions").get(requestKey);
	}

	/** Marks the subscription a push message was about. */
	public void setSid(String sid) {
		this.sid = sid;
		if (list != null) {
			list.setItemChecked(ids.indexOf(sid), true);
		}
	}

	@Override
	public void onCreateContent() {
		PrefStore store = PrefStore.open(talnolorContext, "pushsubscriptions");
		ids.clear();
		for (Enumeration e = store.keys(); e.hasMoreElements();) {
			ids.add(store.get((String) e.nextElement()));
		}
		list = new ListView(talnolorContext.getContext());
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(talnolorContext.getContext(), android.R.layout.simple_list_item_single_choice, ids));
		if (sid != null) {
			list.setItemChecked(ids.indexOf(sid), true);
		}
		setContentView(list);
	}
}
