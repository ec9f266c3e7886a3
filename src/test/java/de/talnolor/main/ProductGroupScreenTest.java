/*
 * Launches the app against the stub HCI server, opens the network maps section, checks that both
 * product groups are listed, and taps the bus network. Tiles arrive asynchronously, so the test
 * keeps drawing the map view into a bitmap until the pixel at (10, 10) takes the tile colour.
 * Native graphics mode makes that drawing produce real pixels.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import de.talnolor.framework.JourneyStop;
import de.talnolor.stub.HciServer;
import de.talnolor.tiles.views.TileMapView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The network maps section lists the configured product groups; choosing one shows its bundled map tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductGroupScreenTest {

	@Test
	public void listsTheGroupsAndOpensTheChosenMap() throws Exception {
		// The stub server is stopped in finally even when an assertion fails.
		HciServer server = StartApp.startServer();
		try {
			TalnolorApp app = StartApp.launch();
			StartApp.openSection(app, "networkmaps");
			ProductGroupScreen page = (ProductGroupScreen) app.getCurrentPage();
			List<String> texts = StartApp.texts(app.getWindow().getDecorView());
			assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Rail network", "Bus network")));
			for (JourneyStop row : page.getItems())
				if ("Bus network".equals(row.getText()))
					row.onClick(null);
			TileMapView map = BoardScreensTest.waitFor(app, TileMapView.class, null);
			View view = map.getContentView();
			Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			// the first drawing asks for the tile, a later one draws it
			for (int i = 0; i < 200 && shot.getPixel(10, 10) != 0xff285ac8; i++) {
				// Runs up to 200 rounds of 25 ms, about 5 s: draw, then idle the looper so the
				// loaded tile is handed to the view.
				view.draw(new Canvas(shot));
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			// Comparing hex strings shows both colours readably when the test fails.
			assertEquals(Integer.toHexString(0xff285ac8), Integer.toHexString(shot.getPixel(10, 10)));
		} finally {
			server.stop();
		}
	}
}
