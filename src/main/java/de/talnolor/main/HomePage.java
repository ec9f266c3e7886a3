package de.talnolor.main;

import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Iterator;

import de.talnolor.android.PushClient;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * One push subscription: its details, as the push server reports them, one "name: value" line
 * each.
 */
public class HomePage extends TalnolorFragment implements BaseListener, Runnable {
	private final String requestId;
	private final RequestContext requestContext;
	private TextView text;

	public HomePage(TalnolorContext context, String requestId, TalnolorFragment parent) {
		super(context, parent);
		this.requestId = requestId;
		this.requestContext = new RequestContext(context);
		setTitle(MessageStrings.get("PUSHSUBS_CAP"));
	}

	@Override
	public void onCreateContent() {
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
			JSONObject details = PushClient.a(talnolorContext, this, requestId);
			StringBuilder sb = new StringBuilder();
			for (Iterator<String> it = details.keys(); it.hasNext();) {
				String key = it.next();
				sb.append(key).append(": ").append(details.opt(key)).append('\n');
			}
			setStatusText(sb.toString());
		} catch (PushException e) {
			setStatusText(MessageStrings.get("CAP_ERROR") + " " + e.getCode());
		}
	}

	@Override
	public void setStatusText(final String status) {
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
