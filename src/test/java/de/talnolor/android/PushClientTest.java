package de.talnolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.c2dm.C2DMessaging;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;
import de.talnolor.main.BaseListener;
import de.talnolor.main.PushException;
import de.talnolor.main.TalnolorConfig;
import de.talnolor.main.TalnolorError;
import de.talnolor.main.UrlBuilder;

/**
 * The Robolectric runner gives each test an application and shadow services, so registration state
 * and network state start fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final TalnolorContext ctx = new TestContext();

	/** The push server: records the asked URL and answers with the given text (null: unreachable). */
	private class PushServer extends RequestContext {
		final String answer;
		/**
		 * Holds the last URL asked and stays null until fetch runs, so body() is only valid after
		 * a call has gone through this server.
		 */
		String url;

		PushServer(String answer) {
			super(ctx);
			this.answer = answer;
		}

		@Override
		public byte[] fetch(String url, Hashtable headers) throws TalnolorError {
			this.url = url;
			// A null answer throws the same error type a failed network call raises, so the
			// client's handling of an unreachable server is what gets tested.
			if (answer == null)
				throw new TalnolorError(0, "unreachable", url);
			return answer.getBytes(StandardCharsets.UTF_8);
		}

		/** The JSON body behind "?", after checking the address of the call. */
		JSONObject body(String pathKey) throws Exception {
			TalnolorConfig cfg = ctx.getMainContext();
			// The expected prefix is built from the same config keys the client reads, so a change
			// of address in the config needs no change here.
			String base = new UrlBuilder(cfg.getValue("URL_PUSH_SERVER"), cfg.getValue(pathKey)).buildUrl() + "?";
			assertTrue(url, url.startsWith(base));
			// The rest of the URL is parsed as JSON as it stands, so the client must append the
			// query unencoded.
			return new JSONObject(url.substring(base.length()));
		}

		/** A screen that asks over this server. */
		BaseListener screen() {
			// Never cancelled, so the request always runs to its end, and every request of this
			// screen goes to this server.
			return new BaseListener() {
				public void setStatusText(String text) {
				}

				public boolean isCancelled() {
					return false;
				}

				public RequestContext getRequestContext() {
					return PushServer.this;
				}
			};
		}
	}

	/**
	 * Saving a subscription: an unregistered device starts its registration with the configured
	 * sender and fails with -3; once registered, the query goes to the save address and the
	 * server's subscription id comes back; a non-OK answer fails with -2 and keeps the answer.
	 */
	@Test
	public void saveRegistersFirstThenSendsQuery() throws Exception {
		try {
			// The unreachable server shows that the -3 comes from the missing registration and not
			// from the network, which would give -2.
			PushClient.saveSubscription(ctx, new PushServer(null), "{}");
			fail();
		} catch (PushException e) {
			assertEquals(-3, e.getCode());
		}
		// The failed save has started registration as a side effect, so the next save passes the
		// registration check.
		assertNotEquals("", C2DMessaging.getRegistrationId(app));

		PushServer server = new PushServer("{\"resultCode\":\"OK\",\"subscriptionId\":42}");
		// The subscriptionId of an OK answer is the return value.
		assertEquals(42, PushClient.saveSubscription(ctx, server, "{\"requestKey\":\"k1\"}"));
		assertEquals("k1", server.body("URL_PUSH_SAVE").getString("requestKey"));

		try {
			PushClient.saveSubscription(ctx, new PushServer("{\"resultCode\":\"ERROR\",\"text\":\"full\"}"), "{}");
			fail();
		} catch (PushException e) {
			assertEquals(-2, e.getCode());
			// The parsed answer rides on the exception so a caller can show the server's own text.
			assertEquals("full", e.getAnswer().getString("text"));
		}
	}

	/** Without a network the save fails with -1 before asking the server. */
	@Test
	public void saveOfflineFailsWithMinusOne() {
		// Registered first, so the only thing that can fail here is the network check.
		C2DMessaging.register(app, "sender");
		// A null active network means offline; the OK answer of the server then never matters.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		try {
			PushClient.saveSubscription(ctx, new PushServer("{\"resultCode\":\"OK\",\"subscriptionId\":1}"), "{}");
			fail();
		} catch (PushException e) {
			assertEquals(-1, e.getCode());
		}
	}

	/** Deleting sends the subscription id with the user id and returns the id the server echoes. */
	@Test
	public void deleteSendsSubscriptionAndUser() throws Exception {
		C2DMessaging.register(app, "sender");
		PushServer server = new PushServer("{\"resultCode\":\"OK\",\"subscriptionId\":42}");
		assertEquals(42, PushClient.deleteSubscription(ctx, server, 42));
		JSONObject body = server.body("URL_PUSH_DELETE");
		assertEquals(42, body.getInt("subscriptionId"));
		assertEquals(C2DMessaging.getUserId(app), body.getString("userId"));
	}

	/**
	 * Details: an empty id asks for all of the user's subscriptions (no subscriptionId sent), the
	 * whole answer comes back; an unreachable server fails with -2.
	 */
	@Test
	public void detailsWithoutIdAskForAll() throws Exception {
		C2DMessaging.register(app, "sender");
		PushServer server = new PushServer("{\"resultCode\":\"OK\",\"subscriptions\":[1,2]}");
		// An empty id means all of the user's subscriptions.
		JSONObject answer = PushClient.getSubscriptionDetails(ctx, server.screen(), "");
		assertEquals(2, answer.getJSONArray("subscriptions").length());
		JSONObject body = server.body("URL_PUSH_DETAIL");
		assertFalse(body.has("subscriptionId"));
		assertEquals(C2DMessaging.getUserId(app), body.getString("userId"));

		try {
			// An unreachable server gives -2 here, the same code as a non-OK answer in the save.
			PushClient.getSubscriptionDetails(ctx, new PushServer(null).screen(), "7");
			fail();
		} catch (PushException e) {
			assertEquals(-2, e.getCode());
		}
	}

	/** The device token goes to the server under notifications.channels.PUSH_ANDROID; an answer that is no JSON counts as failed. */
	@Test
	public void tokenRegistrationBody() throws Exception {
		PushServer server = new PushServer("{\"resultCode\":\"OK\"}");
		assertTrue(PushClient.sendToken(ctx, server, "token-1"));
		JSONObject android = server.body("URL_PUSH_TOKEN").getJSONObject("notifications").getJSONObject("channels")
				.getJSONObject("PUSH_ANDROID");
		assertEquals("token-1", android.getString("registrationId"));
		assertEquals(app.getPackageName(), android.getString("packageName"));
		// userId sits at the top level of the body, beside notifications.
		assertEquals(C2DMessaging.getUserId(app), server.body("URL_PUSH_TOKEN").getString("userId"));

		// An answer that is not JSON gives false, not an exception.
		assertFalse(PushClient.sendToken(ctx, new PushServer("<html/>"), "token-1"));
	}
}
