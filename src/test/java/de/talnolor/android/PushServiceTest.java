/*
 * Runs one push subscription through its whole life against a ServiceServer that is started before
 * each test and stopped after it. The token is sent, a subscription for one journey is saved and
 * read back with its train, and then it is deleted. A second delete of the same id must fail with
 * code -2.
 */
package de.talnolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.c2dm.C2DMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;
import de.talnolor.main.BaseListener;
import de.talnolor.main.PushException;
import de.talnolor.main.StartApp;
import de.talnolor.stub.ServiceServer;

/** U1 against the stand-in push server (ServiceServer on the port of URL_PUSH_SERVER). */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final TalnolorContext ctx = new TestContext();
	/**
	 * A RequestContext without overrides, so each call in this test goes to the server that
	 * start() launched.
	 */
	private final RequestContext rc = new RequestContext(ctx);
	private ServiceServer server;

	@Before
	public void start() throws Exception {
		// Each test gets its own server, and stop() shuts exactly this one down.
		server = StartApp.startServices();
		// Registering gives the device a registration id; per PushClientTest, saving on an
		// unregistered device fails with -3.
		C2DMessaging.register(app, "sender");
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * A subscription of a train of the timetable is saved, listed with its train and deleted; a
	 * second delete fails with -2.
	 */
	@Test
	public void subscriptionIsSavedListedAndDeleted() throws Exception {
		assertTrue(PushClient.sendToken(ctx, rc, C2DMessaging.getRegistrationId(app)));
		int id = PushClient.saveSubscription(ctx, rc, "{\"requestKey\":\"k1\",\"journeys\":[\"20261212/0/H/512\"]}");
		// The details call takes a listener instead of a RequestContext; this one never cancels
		// and hands back rc.
		JSONObject detail = PushClient.getSubscriptionDetails(ctx, new BaseListener() {
			public void setStatusText(String text) {
			}

			public boolean isCancelled() {
				return false;
			}

			public RequestContext getRequestContext() {
				return rc;
			}
		}, "" + id);
		assertEquals("RE 3 08:32 Feldhagen - Brunnweiler",
				detail.getJSONArray("subscriptions").getJSONObject(0).getJSONArray("trains").getString(0));
		assertEquals(id, PushClient.deleteSubscription(ctx, rc, id));
		try {
			PushClient.deleteSubscription(ctx, rc, id);
			fail();
		} catch (PushException e) {
			// After the first delete the server no longer has the id, so the second delete fails.
			assertEquals(-2, e.getCode());
		}
	}
}
