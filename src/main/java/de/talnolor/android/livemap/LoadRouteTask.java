/*
 * Fetches one train's route and shows it on the map. The configured route URL template gets the
 * train id, is localized and fetched, and the decoded JSON becomes a RouteData. That RouteData is
 * stored as the screen's current route and appended to its routes. Adding the layer is then handed
 * to the UI thread through RouteLoadedTask.
 */
package de.talnolor.android.livemap;

import de.talnolor.android.trains.TrainInfo;
import de.talnolor.framework.RequestContext;
import de.talnolor.main.BoardFormat;
import de.talnolor.main.UrlBuilder;

import org.json.JSONTokener;

class LoadRouteTask implements Runnable {
	final MapScreen screen;
	final TrainInfo train;
	
	LoadRouteTask(MapScreen screen, TrainInfo train) {
		this.screen = screen;
		this.train = train;
	}
	
	public void run() {
		// A null train makes the task do nothing.
		if(train != null) {
			// A failure in the fetch or in the RouteData parse happens before currentRoute is
			// assigned, so the screen's route state stays unchanged and no layer task is posted.
			try {
				String routeUrl = screen.talnolorContext.getMainContext().getString("LIVEMAP_ROUTE_URL");
				routeUrl = routeUrl.replace("{trainid}", train.getTrainId());
				RequestContext reqc = new RequestContext(screen.talnolorContext);
				byte[] totalAnswer = reqc.fetch(UrlBuilder.localizeUrl(screen.talnolorContext, routeUrl));
				JSONTokener inputTokener = new JSONTokener(BoardFormat.decode(totalAnswer));
				screen.currentRoute = new RouteData(inputTokener, screen.talnolorContext);
				screen.routes.add(screen.currentRoute);
				
				if(screen.mapView != null) {
					screen.mapView.invalidate();
				}
				
				screen.talnolorContext.getTalnolorApp().runOnUiThread(new RouteLoadedTask(this));
			} catch(Exception e) {}
		}
	}
}
