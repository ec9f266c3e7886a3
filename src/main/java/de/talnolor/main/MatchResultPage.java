package de.talnolor.main;

import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The trains that the match server found for the user's position: one row per "Journey" element
 * of the answer (attributes name, dir).
 */
public class MatchResultPage extends StartScreen implements MenuHandler, NetworkCallback {

	private final TalnolorFragment returnTo;
	private Vector<JourneyStop> rows;

	public MatchResultPage(TalnolorContext context, TalnolorFragment returnTo) {
		super(context);
		this.returnTo = returnTo;
		setTitle(MessageStrings.get("MATCHME_REQ"));
		addMenuItem(backCommand);
		setMenuHandler(this);
		setEmptyItem(new JourneyStop(context, MessageStrings.get("MATCH_ERR")));
	}

	/** The fragment's start and NetworkCallback's start of an answer share this name. */
	public void onStart() {
		if (getActivity() != null) {
			super.onStart();
		}
		rows = new Vector<JourneyStop>();
	}

	public boolean onResponse(String tag, Hashtable attributes, boolean multiResponse, String lang) {
		if ("Journey".equals(tag) && attributes.get("name") != null) {
			String dir = (String) attributes.get("dir");
			JourneyStop row = new JourneyStop(talnolorContext, (String) attributes.get("name"), dir);
			row.setTag("no select");
			rows.addElement(row);
		}
		return false;
	}

	public void onFinish() {
		JourneyStop[] items = new JourneyStop[rows.size()];
		rows.copyInto(items);
		setItems(items);
	}

	public void onCommand(MenuEntry item, TalnolorFragment origin) {
		if (item == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(returnTo, this, 9);
		}
	}
}
