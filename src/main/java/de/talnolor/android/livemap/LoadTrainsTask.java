package de.talnolor.android.livemap;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import de.talnolor.android.trains.TrainInfo;
import de.talnolor.framework.RequestContext;
import de.talnolor.main.BoardFormat;
import de.talnolor.main.Location;
import de.talnolor.main.UrlBuilder;

/**
 * Fetches the trains of a map area, one request per tile, from the configured URL template
 * ({x1}, {y1}, {x2}, {y2} the tile's corners, {time} HH:mm): a JSON array of trains
 * {"id", "name", "x", "y"}. The trains found replace those on the screen.
 */
class LoadTrainsTask implements Runnable {
	final MapScreen screen;
	final Request area;

	LoadTrainsTask(MapScreen screen, Request area) {
		this.screen = screen;
		this.area = area;
	}

	public void run() {
		// Trains are collected for all tiles first, so the screen gets one full replacement or
		// none.
		Hashtable<Location, TrainInfo> trains = new Hashtable<Location, TrainInfo>();
		try {
			// The template comes from the main context's strings.
			String template = screen.talnolorContext.getMainContext().getString("LIVEMAP_TRAINS_URL");
			RequestContext reqc = new RequestContext(screen.talnolorContext);
			for (Request tile : new TileCalculator().splitRequest(area)) {
				String url = template.replace("{x1}", "" + tile.from.x).replace("{y1}", "" + tile.from.y).replace("{x2}", "" + tile.to.x)
						.replace("{y2}", "" + tile.to.y).replace("{time}", tile.context.toTimeString());
				JSONArray list = new JSONArray(new JSONTokener(BoardFormat.decode(reqc.fetch(UrlBuilder.localizeUrl(screen.talnolorContext, url)))));
				for (int i = 0; i < list.length(); i++) {
					JSONObject train = list.getJSONObject(i);
					trains.put(new Location(train.getString("name"), train.getInt("x"), train.getInt("y")), new TrainInfo(train.getString("id")));
				}
			}
		} catch (Exception e) {
			// no answer: the trains shown stay
			return;
		}
		// The result goes to the UI thread, where the markers are changed.
		screen.talnolorContext.getTalnolorApp().runOnUiThread(new TrainsLoadedTask(screen, trains));
	}
}
