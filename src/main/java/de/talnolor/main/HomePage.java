/*
 * Loads the details of one push subscription on a background thread and shows them as plain text
 * in a scroll view. onCreateContent builds the view and starts run. run asks PushClient for the
 * details and collects every string from each subscription's "trains" array, one per line. It
 * hands that text, or an error text with the exception's code, to setStatusText, which posts it to
 * the UI thread. The RequestContext made in the constructor answers isCancelled and
 * getRequestContext, since the push client receives this page as its listener.
 */
package de.talnolor.main;

import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import de.talnolor.android.PushClient;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * One push subscription: its trains, as the push server reports them, one line each. Back returns
 * to the subscriptions.
 */
public class HomePage extends TalnolorFragment implements BaseListener, Runnable, MenuHandler {
	private final String requestId;
	private final TalnolorFragment parent;
	private final RequestContext requestContext;
	private TextView text;

	public HomePage(TalnolorContext context, String requestId, TalnolorFragment parent) {
		super(context, parent);
		this.requestId = requestId;
		this.parent = parent;
		this.requestContext = new RequestContext(context);
		setTitle(MessageStrings.get("PUSHSUBS_CAP"));
		addMenuItem(StartScreen.backCommand);
		setMenuHandler(this);
	}

	@Override
	public void onCommand(MenuEntry entry, TalnolorFragment origin) {
		if (entry == StartScreen.backCommand) {
			talnolorContext.getTalnolorApp().showScreen(parent, parent, 9);
		}
	}

	@Override
	public void onCreateContent() {
		// The view and the loading thread are created only on the first call, so returning to the
		// page keeps the shown text and does not ask the server again.
		if (getContentView() == null) {
			text = new TextView(talnolorContext.getContext());
			text.setPadding(16, 16, 16, 16);
			ScrollView scroll = new ScrollView(talnolorContext.getContext());
			scroll.addView(text);
			setContentView(scroll);
			new Thread(this).start();
		}
	}

	@Override
	public void run() {
		try {
			JSONObject details = PushClient.getSubscriptionDetails(talnolorContext, this, requestId);
			StringBuilder sb = new StringBuilder();
			JSONArray subscriptions = details.optJSONArray("subscriptions");
			// A missing "subscriptions" or "trains" array ends its loop at once, so an answer
			// without them shows empty text rather than an error.
			for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
				JSONArray trains = subscriptions.optJSONObject(i).optJSONArray("trains");
				for (int t = 0; trains != null && t < trains.length(); t++) {
					sb.append(trains.optString(t)).append('\n');
				}
			}
			setStatusText(sb.toString());
		} catch (PushException e) {
			setStatusText(MessageStrings.get("CAP_ERROR") + " " + e.getCode());
		}
	}

	@Override
	public void setStatusText(final String status) {
		// run calls this from its worker thread, so the text is set on the UI thread; text is
		// already assigned because the thread starts only after the view exists.
		talnolorContext.getTalnolorApp().runOnUiThread(new Runnable() {
			public void run() {
				text.setText(status);
			}
		});
	}

	@Override
	public boolean isCancelled() {
		return requestContext.isCancelled();
	}

	@Override
	public RequestContext getRequestContext() {
		return requestContext;
	}
}
