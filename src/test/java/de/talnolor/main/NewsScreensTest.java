package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.StartScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The news section (N1) against a channel list and feeds served on localhost:8090 (haf_config RSS_CHANNEL_LIST_URL). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NewsScreensTest {
	private ServerSocket server;

	/** The requests (path?query, decoded) that serve's servers got. */
	static final List<String> requests = new java.util.Vector<String>();

	/**
	 * A plain HTTP server on localhost:8090 answering each path with its text. It takes request
	 * lines as they come (match me sends its XML unencoded after "?").
	 */
	static ServerSocket serve(final Map<String, String> answers) throws Exception {
		// Cleared on each serve, so a test sees only its own requests; other test classes read
		// this list too.
		requests.clear();
		// Retries the bind every 500 ms, 240 times (about two minutes), while an earlier server
		// still holds the port, then rethrows the BindException.
		for (int i = 0;; i++) {
			try {
				final ServerSocket socket = new ServerSocket(8090, 50, InetAddress.getByName("localhost"));
				Thread t = new Thread(() -> {
					// Serves one connection at a time until the socket is closed; accept then
					// throws, the exception is swallowed and the loop ends.
					while (!socket.isClosed()) {
						try (Socket s = socket.accept()) {
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
							// The second word of the request line is the target: path plus query.
							String target = in.readLine().split(" ")[1];
							// Skips the headers up to the empty line; request bodies are never
							// read.
							for (String l = in.readLine(); l != null && l.length() > 0; l = in.readLine()) {
							}
							// Stored decoded, so tests can match plain text such as the XML sent
							// in the query.
							requests.add(URLDecoder.decode(target, StandardCharsets.UTF_8));
							// The answer is chosen by path alone; the query never changes it, and
							// an unknown path gets an empty 404.
							String body = answers.get(target.split("\\?")[0]);
							byte[] b = (body != null ? body : "").getBytes(StandardCharsets.UTF_8);
							OutputStream out = s.getOutputStream();
							// HTTP/1.0 with Content-Length; closing the socket after the body ends
							// the response.
							out.write(("HTTP/1.0 " + (body != null ? "200 OK" : "404 Not Found") + "\r\nContent-Length: " + b.length
									+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
							out.write(b);
						} catch (IOException e) {
						}
					}
				});
				// Daemon, so a server thread never keeps the JVM alive after the tests.
				t.setDaemon(true);
				t.start();
				return socket;
			} catch (BindException e) {
				if (i == 240)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	private void serveNews() throws Exception {
		String feed = "<rss><channel><title>Network news</title><description>Changes on the lines</description>"
				+ "<item><title>S 2 every 20 minutes</title><description>From Monday</description></item>"
				+ "<item><title>Tram 7 detour</title><description>Via Marktplatz</description></item></channel></rss>";
		server = serve(Map.of("/news/channels.xml",
				"<newschannels><newschannel id=\"net\" fixed=\"true\" link=\"http://localhost:8090/news/net.xml\"/>"
						+ "<newschannel id=\"works\" link=\"http://localhost:8090/news/works.xml\"/></newschannels>",
				"/news/net.xml", feed));
	}

	@After
	public void stop() throws IOException {
		server.close();
	}

	/** Runs the main looper until no progress dialog shows and the page has count rows. */
	static void settle(StartScreen page, int count) throws InterruptedException {
		// At most 200 rounds of 25 ms (about 5 s), ending early once there are count rows and no
		// dialog is showing. It returns without failing on timeout and leaves that to the
		// assertions.
		for (int i = 0; i < 200 && (page.getItemCount() < count || AppConfig.shownDialog != null && AppConfig.shownDialog.isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newsListsTheChannelsAndOpensTheItemsOfAChannel() throws Exception {
		serveNews();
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

	/** A channel without a link makes the channel list unreadable: an error, and no feed is fetched. */
	@Test
	public void aChannelWithoutLinkIsAnError() throws Exception {
		server = serve(Map.of("/news/channels.xml", "<newschannels><newschannel id=\"net\" fixed=\"true\"/></newschannels>"));
		TalnolorApp app = StartApp.launch();
		StartApp.openSection(app, "news");
		BoardScreensTest.waitFor(app, NewsFeedScreen.class, null);
		List<String> texts = null;
		// Polls up to 200 times for the error text; AppConfig.shownDialog must be set from the
		// first round on, or this throws.
		for (int i = 0; i < 200 && (texts == null || !texts.contains("The channel list could not be read.")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			texts = StartApp.texts(AppConfig.shownDialog.getWindow().getDecorView());
		}
		assertEquals(Arrays.asList("Error", "The channel list could not be read."), texts.subList(0, 2));
		// only the channel list was asked for: no feed of the channel without a link
		assertEquals(requests.toString(), new java.util.HashSet<String>(Arrays.asList("/news/channels.xml")),
				new java.util.HashSet<String>(requests));
	}
}
