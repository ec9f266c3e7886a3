/*
 * Runnable posted by LoadRouteTask that adds the screen's current route, read when it runs, as a
 * map layer.
 */
package de.talnolor.android.livemap;

class RouteLoadedTask implements Runnable {
	final LoadRouteTask task;
	
	RouteLoadedTask(LoadRouteTask task) {
		this.task = task;
	}
	
	public void run() {
		task.screen.mapView.addLayer(task.screen.currentRoute);
	}
}
