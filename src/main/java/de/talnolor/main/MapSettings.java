package de.talnolor.main;

import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.framework.TalnolorContext;

/**
 * Settings of the station maps: the tile server (config URL_MAP_SERVER) and the map id of a
 * location (config MAP_ID_<location id>).
 */
public class MapSettings {
	private static MapSettings instance;
	private final TalnolorConfig config;

	private MapSettings(TalnolorConfig config) {
		this.config = config;
	}

	/** Reads the settings from the activity's configuration. */
	public static void register(TalnolorBaseApp app) {
		// Replaces any instance made earlier by getInstance.
		instance = new MapSettings(app.getMainContext());
	}

	public static MapSettings getInstance(TalnolorContext ctx) {
		// Made on first use when register has not run yet.
		if (instance == null) {
			instance = new MapSettings(ctx.getMainContext());
		}
		return instance;
	}

	public boolean hasMap(int locationId) {
		// Location id 42 is looked up as "MAP_ID_42".
		return config.hasKey("MAP_ID_" + locationId);
	}

	public String getMapId(int locationId) {
		return config.getValue("MAP_ID_" + locationId);
	}

	public String getServerUrl() {
		return config.getValue("URL_MAP_SERVER");
	}
}
