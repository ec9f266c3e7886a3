package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.StartScreen;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The news section (N1) against a channel list and feeds served on localhost:8090 (haf_config RSS_CHANNEL_LIST_URL). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NewsScreensTest {
	private HttpServer server;

	/** The requests (path?query) that serve's servers got. */
	static final List<String> requests = new java.util.Vector<String>();

	/** A server on localhost:8090 answering each path with its text. */
	static HttpServer serve(final Map<String, String> answers) throws Exception {
		requests.clear();
		for (int i = 0;; i++) {
			try {
				HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
				s.createContext("/", exchange -> {
					requests.add(exchange.getRequestURI().toString());
					String body = answers.get(exchange.getRequestURI().getPath());
					byte[] b = (body != null ? body : "").getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(body != null ? 200 : 404, b.length == 0 ? -1 : b.length);
					exchange.getResponseBody().write(b);
					exchange.close();
				});
				s.start();
				return s;
			} catch (BindException e) {
				if (i == 240)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	@Before
	public void start() throws Exception {
		String feed = "<rss><channel><title>Network news</title><description>Changes on the lines</description>"
				+ "<item><title>S 2 every 20 minutes</title><description>From Monday</description></item>"
				+ "<item><title>Tram 7 detour</title><description>Via Marktplatz</description></item></channel></rss>";
		server = serve(Map.of("/news/channels.xml",
				"<newschannels><newschannel id=\"net\" fixed=\"true\" link=\"http://localhost:8090/news/net.xml\"/>"
						+ "<newschannel id=\"works\" link=\"http://localhost:8090/news/works.xml\"/></newschannels>",
				"/news/net.xml", feed));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Runs the main looper until no progress dialog shows and the page has count rows. */
	static void settle(StartScreen page, int count) throws InterruptedException {
		for (int i = 0; i < 200 && (page.getItemCount() < count || AppConfig.shownDialog != null && AppConfig.shownDialog.isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newsListsTheChannelsAndOpensTheItemsOfAChannel() throws Exception {
		TalnolorApp app = StartApp.launch();
		StartApp.openSection(app, "news");
		NewsFeedScreen news = BoardScreensTest.waitFor(app, NewsFeedScreen.class, null);
		settle(news, 3);
		List<String> texts = StartApp.texts(app.getWindow().getDecorView());
		// the fixed channel is loaded at once (title and summary from its feed, 2 unread), the other one waits for a subscription
		assertEquals(Arrays.asList("Network news (2)", "Changes on the lines", "works"), texts.subList(3, 6));
		news.getItem(1).onClick(null);
		NewsItemScreen items = BoardScreensTest.waitFor(app, NewsItemScreen.class, null);
		texts = StartApp.texts(app.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("S 2 every 20 minutes", "Tram 7 detour")));
	}
}
