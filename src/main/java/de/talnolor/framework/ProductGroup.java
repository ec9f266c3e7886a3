package de.talnolor.framework;

/**
 * A group of products with its own network map: title, subtitle, map key and tile server URL
 * (empty when the tiles ship with the app).
 */
public class ProductGroup {
	private final String key;
	private final String title;
	private final String subtitle;
	private final String url;

	/**
	 * title and subtitle are the looked-up texts, not message keys; url is empty rather than null
	 * when absent.
	 */
	public ProductGroup(String key, String title, String subtitle, String url) {
		this.key = key;
		this.title = title;
		this.subtitle = subtitle;
		this.url = url;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getUrl() {
		return url;
	}
}
