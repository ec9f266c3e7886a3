package de.talnolor.main;

import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.TalnolorContext;

/**
 * One news item of an RSS channel; unread items are listed in bold.
 */
public class RssItem {

	private final TalnolorContext context;
	private final String title;
	private final String description;
	private final String link;
	private final String image;
	/**
	 * Package visible; RssChannel sets it when marking, loading and restoring.
	 */
	boolean read;

	RssItem(TalnolorContext context, String title, String description, String link, String image, boolean read) {
		this.context = context;
		this.title = title;
		this.description = description;
		this.link = link;
		this.image = image;
		this.read = read;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	/** URL of the item's image, or null. */
	public String getImage() {
		return image;
	}

	public JourneyStop toListItem() {
		JourneyStop row = new JourneyStop(context, title);
		// Unread items are bold ("BL").
		row.setStyles(new String[] { read ? " L" : "BL" });
		return row;
	}

	/** Items are the same when title and link are. */
	boolean sameAs(RssItem other) {
		// Description and image are not compared, so a changed description keeps the read state.
		return eq(title, other.title) && eq(link, other.link);
	}

	private static boolean eq(String a, String b) {
		// Null-safe: two nulls are equal.
		return a == null ? b == null : a.equals(b);
	}
}
