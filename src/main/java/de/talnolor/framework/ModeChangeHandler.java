package de.talnolor.framework;

/**
 * Turns the live map on or off when the mode enters or leaves a livemap mode.
 */
class ModeChangeHandler implements ModeChangeListener {
	final HideProgressRunnable parent;

	ModeChangeHandler(HideProgressRunnable hideProgressRunnable) {
		parent = hideProgressRunnable;

	}

	@Override
	public void onModeChanged(String oldMode, String newMode) {
		// Without a map screen, mode changes are ignored.
		if (parent.parent.activity.getMapFragment() != null) {
			boolean old = "livemap".equals(oldMode)
					|| "trainsearch_livemap".equals(oldMode);
			boolean nu = "livemap".equals(newMode)
					|| "trainsearch_livemap".equals(newMode);

			// wenn vorher Livemap => Livemap schalten
			if (old && !nu) {
				parent.parent.activity.getMapFragment().stopLiveMap();
			}
			// Skipped only for livemap to livemap, where the map keeps running and stays in
			// live mode.
			if (!old || !nu) {
				parent.parent.activity.getMapFragment().setLiveMap(nu);
			}

			// wenn nicht vorher Livemap, aber jetzt => Livemapupdate
			if (!old && nu) {
				parent.parent.activity.getMapFragment().updateLiveMap();
			}
		}
	}
}
