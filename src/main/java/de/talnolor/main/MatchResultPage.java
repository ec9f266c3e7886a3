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
 * of the answer (attributes name, dir, jid); a row opens the train's info.
 */
public class MatchResultPage extends StartScreen implements MenuHandler, NetworkCallback {

	private final TalnolorFragment returnTo;
	private Vector<JourneyStop> rows;
	private Vector<Connection> trains;

	public MatchResultPage(TalnolorContext context, TalnolorFragment returnTo) {
		super(context);
		this.returnTo = returnTo;
		setTitle(MessageStrings.get("MATCHME_REQ"));
		addMenuItem(selectCommand);
		addMenuItem(backCommand);
		setMenuHandler(this);
		setEmptyItem(new JourneyStop(context, MessageStrings.get("MATCH_ERR")));
	}

	/** The fragment's start and NetworkCallback's start of an answer share this name. */
	public void onStart() {
		if (getActivity() != null) {
			super.onStart();
		}
		// Each answer starts fresh lists, replacing the rows of an earlier one.
		rows = new Vector<JourneyStop>();
		trains = new Vector<Connection>();
	}

	public boolean onResponse(String tag, Hashtable attributes, boolean multiResponse, String lang) {
		// Journey elements without a name are skipped.
		if ("Journey".equals(tag) && attributes.get("name") != null) {
			String dir = (String) attributes.get("dir");
			JourneyStop row = new JourneyStop(talnolorContext, (String) attributes.get("name"), dir);
			// a train of today, without a station of its own: its info names the direction
			Departure train = new Departure("---", dir, (String) attributes.get("name"), "---", new TimeOfDay().getDate(), -1, -1, "---",
					Integer.MIN_VALUE, "---", null, null, null, null, (String) attributes.get("jid"), 0, 0, null, null, null, false);
			row.setData(train);
			trains.addElement(train);
			rows.addElement(row);
		}
		return false;
	}

	public void onFinish() {
		JourneyStop[] items = new JourneyStop[rows.size()];
		rows.copyInto(items);
		// The rows found so far replace the list items at once.
		setItems(items);
	}

	public void onCommand(MenuEntry item, TalnolorFragment origin) {
		if (item == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(returnTo, this, 9);
		} else if (item == selectCommand && getSelectedItem() != null && getSelectedItem().getData() instanceof Connection) {
			// The request only carries the trains to the train info page; its location and time
			// are defaults.
			SearchRequest request = new SearchRequest(new Location(), (String) null, new TimeOfDay());
			TrainInfoPage info = new TrainInfoPage(talnolorContext, (Connection) getSelectedItem().getData(),
					new ConnectionList(request, new ResultBuilder(request, trains), null, null), this);
			// Opens the train's stops straight away instead of the collapsed info.
			info.onCommand(info.expandCommand, info);
		}
	}
}
