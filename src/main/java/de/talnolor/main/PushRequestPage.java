/*
 * Shows a connection's service days as a display row, plus a subscribe row. Choosing subscribe
 * sends a JSON query to the push server on a background thread. The query holds the request key,
 * service days, serialized request and journey ids. The returned id is then recorded through
 * PushPage.store, under the same request key that PushPage lists. A dialog reports the outcome,
 * and dismissing it (onAction) returns to the parent, as back does.
 */
package de.talnolor.main;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.talnolor.android.PushClient;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * Asks for a push alarm on a connection and subscribes it at the push server: the journeys of the
 * connection are watched on the days it runs.
 */
public class PushRequestPage extends StartScreen implements MenuHandler, ActionListener {
	private final String[] journeys;
	/**
	 * This key is used in both of PushPage's stores, so a later subscription for the same key
	 * replaces the earlier entry.
	 */
	private final String requestKey;
	private final String serviceDays;
	private final SearchRequest request;
	private final TalnolorFragment parent;
	private final JourneyStop subscribeButton;

	public PushRequestPage(TalnolorContext context, String[] journeys, String requestKey, String serviceDays,
			SearchRequest request, TalnolorFragment parent) {
		super(context);
		this.journeys = journeys;
		this.requestKey = requestKey;
		this.serviceDays = serviceDays;
		this.request = request;
		this.parent = parent;
		setTitle(MessageStrings.get("PUSH"));
		JourneyStop days = new JourneyStop(context, serviceDays);
		days.setTag("no select");
		subscribeButton = new JourneyStop(context, MessageStrings.get("PUSH_SUBSCRIBE"));
		subscribeButton.setStyle("TA_SHOW");
		setItems(new JourneyStop[] { days, subscribeButton });
		addMenuItem(backCommand);
		setMenuHandler(this);
	}

	/**
	 * @return the journey ids of the connection's train sections, the journeys to watch
	 */
	public static String[] buildPushOptions(TalnolorContext context, Connection con) {
		java.util.Vector ids = new java.util.Vector();
		for (int i = 0; i < con.getSectionCount(); i++) {
			// Only sections of type 2 that have a journey id are kept. For sections of types 1, 2,
			// 2 where the last has no id, the result holds one id.
			if (con.getSectionType(i) == 2 && con.getJourneyId(i) != null) {
				ids.addElement(con.getJourneyId(i));
			}
		}
		String[] result = new String[ids.size()];
		ids.copyInto(result);
		return result;
	}

	@Override
	public void onCommand(MenuEntry entry, TalnolorFragment origin) {
		if (entry == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(parent, parent, 9);
		} else if (entry == selectCommand && getSelectedItem() == subscribeButton) {
			// The subscription runs on its own thread because saveSubscription waits for the push
			// server.
			new Thread(new Runnable() {
				@Override
				public void run() {
					subscribe();
				}
			}).start();
		}
	}

	private void subscribe() {
		String text;
		try {
			JSONObject query = new JSONObject();
			query.put("requestKey", requestKey);
			query.put("serviceDays", serviceDays);
			query.put("request", request.serialize());
			query.put("journeys", new JSONArray(java.util.Arrays.asList(journeys)));
			// The id is stored as a decimal string because PushPage parses it back with
			// Integer.parseInt when deleting. If saveSubscription throws, store is skipped and
			// nothing is recorded.
			int id = PushClient.saveSubscription(talnolorContext, new RequestContext(talnolorContext), query.toString());
			// the connection's text keeps its date: it is read on later days too
			PushPage.store(talnolorContext, requestKey, "" + id, request.getStart().getName() + " -> "
					+ request.getDestination().getName() + ", " + request.getTime().format());
			text = MessageStrings.get("PUSH_SAVED") + " (" + id + ")";
		} catch (PushException e) {
			// The code comes from PushException, so going offline shows PUSH_ERROR followed by "
			// (-1)".
			text = MessageStrings.get("PUSH_ERROR") + " (" + e.getCode() + ")";
		} catch (JSONException e) {
			text = MessageStrings.get("PUSH_ERROR");
		}
		talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(talnolorContext, MessageStrings.get("CAP_INFO"),
				text, this, 0));
	}

	@Override
	public void onAction(int code) {
		talnolorContext.getTalnolorApp().showScreen(parent, parent, 9);
	}
}
