package de.talnolor.android.livemap;

import java.util.Hashtable;

import de.talnolor.android.trains.TrainInfo;
import de.talnolor.main.Location;

/**
 * Runs on the UI thread to put the trains the loading task found on the map.
 */
class TrainsLoadedTask implements Runnable {
	final MapScreen screen;
	final Hashtable<Location, TrainInfo> trains;

	TrainsLoadedTask(MapScreen screen, Hashtable<Location, TrainInfo> trains) {
		this.screen = screen;
		this.trains = trains;
	}

	public void run() {
		screen.setTrains(trains);
	}
}
