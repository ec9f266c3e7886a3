package de.talnolor.framework;

import java.util.Locale;

import de.talnolor.main.Location;

/**
 * A row for a location seen from the current GPS position: its title or name, optionally its icon
 * and its distance from the device ("[850m]", "[1.3km]").
 */
public class RadarItem extends JourneyStop {

	private final ImageButtonDef icon;
	private final String title;
	private final int alpha;
	private boolean showIcon;
	private boolean showTitle = true;
	private boolean showDistance;
	private Location location;

	/**
	 * alpha is the opacity of the row, 0 to 255.
	 */
	public RadarItem(TalnolorContext context, ImageButtonDef icon, String title, boolean showIcon, int alpha) {
		super(context, icon, title);
		this.icon = icon;
		this.title = title;
		this.showIcon = showIcon;
		this.alpha = alpha;
	}

	public void setLocation(Location location) {
		this.location = location;
		update();
	}

	public void setShowIcon(boolean show) {
		this.showIcon = show;
		update();
	}

	public void setShowTitle(boolean show) {
		this.showTitle = show;
		update();
	}

	public void setShowDistance(boolean show) {
		this.showDistance = show;
		update();
	}

	private void update() {
		this.icons = new ImageButtonDef[] { showIcon ? icon : null };
		// Without a location the title is always shown; with one and showTitle off, the location's
		// name takes the title's place.
		String text = showTitle || location == null ? title : location.getName();
		this.texts = new String[] { text };
		this.info = showDistance ? distanceText() : null;
		layoutChildren();
	}

	/** Distance from the device to the location, or null without a position for both. */
	private String distanceText() {
		GpsManager gps = GpsManager.getInstance(tabNavigator);
		int x = gps.getX();
		int y = gps.getY();
		// A position of 0/0 on either side counts as unknown, so no distance is shown rather than
		// one measured from 0,0.
		if (location == null || (x == 0 && y == 0) || (location.getCoordX() == 0 && location.getCoordY() == 0)) {
			return null;
		}
		float[] result = new float[1];
		// Coordinates are integer microdegrees, so 8123456 becomes 8.123456 degrees;
		// distanceBetween takes latitude first, so y comes before x.
		android.location.Location.distanceBetween(y / 1000000.0, x / 1000000.0, location.getCoordY() / 1000000.0,
				location.getCoordX() / 1000000.0, result);
		int metres = Math.round(result[0]);
		// Below 1000 m the text is whole metres; from 1000 m it is km with one decimal and a dot
		// in every locale, so 1349 m gives "[1.3km]".
		return metres < 1000 ? "[" + metres + "m]" : "[" + String.format(Locale.US, "%.1f", metres / 1000f) + "km]";
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (contentLayout != null) {
			// This runs after every layout so the opacity also holds for newly laid out content;
			// an alpha of 128 gives about 0.5.
			contentLayout.setAlpha(alpha / 255f);
		}
	}
}
