package de.talnolor.main;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorContext;

/**
 * A news channel: an RSS feed at a link, which the user may subscribe to (fixed channels are always
 * shown). Its items and their read state are kept in the store "rsschannel" under the channel id;
 * the list of channels in the store "rsschannels".
 */
public class RssChannel {

	private final TalnolorContext context;
	private String id;
	private String link;
	/** Name of the channel's icon image. */
	public String icon;
	private boolean fixed;
	private boolean subscribed;
	/**
	 * Set by load when an unread item arrives; cleared only through setModified or by reading a
	 * stored false.
	 */
	private boolean modified;
	private int position;
	private String title = "";
	private String summary = "";
	/**
	 * The working items, replaced as a whole by load and lock.
	 */
	private Vector<RssItem> items = new Vector<RssItem>();
	/**
	 * The state lock(true) goes back to; set only by commit.
	 */
	private Vector<RssItem> committed = new Vector<RssItem>();

	public RssChannel(TalnolorContext context, String id, String link, String icon) {
		this.context = context;
		this.id = id;
		this.link = link;
		// An empty icon name becomes null, so getIcon returns null; save writes null back as "".
		this.icon = icon.length() > 0 ? icon : null;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	/** A fixed channel is always subscribed. */
	public boolean isSubscribed() {
		return subscribed || fixed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/** Marks that the channel has items the user has not seen yet. */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getName() {
		// Falls back to the id until a title is known.
		return title.length() > 0 ? title : id;
	}

	public String getTitle() {
		return getName();
	}

	public String getSummary() {
		return summary;
	}

	public ImageButtonDef getIcon() {
		return icon == null ? null : new ImageButtonDef(context, icon);
	}

	public int getItemCount() {
		return items.size();
	}

	public RssItem getItem(int i) {
		// Out of range gives null, which markRead accepts.
		return i >= 0 && i < items.size() ? items.elementAt(i) : null;
	}

	public void markRead(RssItem item) {
		if (item != null) {
			item.read = true;
		}
	}

	private int unreadCount() {
		int n = 0;
		for (int i = 0; i < items.size(); i++) {
			if (!items.elementAt(i).read) {
				n++;
			}
		}
		return n;
	}

	public JourneyStop toListItem() {
		int unread = unreadCount();
		JourneyStop row = new JourneyStop(context, getIcon(), getName() + (unread > 0 ? " (" + unread + ")" : ""), summary);
		// Bold while the channel is marked modified, the same style as unread items.
		row.setStyles(new String[] { modified ? "BL" : " L" });
		return row;
	}

	/**
	 * Loads the feed from the channel's link over the request context and parses it; items that
	 * were known before keep their read state.
	 */
	public void load(RequestContext request) throws Exception {
		byte[] data = request.fetch(link);
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser take the encoding from the XML declaration.
		parser.setInput(new ByteArrayInputStream(data), null);
		Vector<RssItem> loaded = new Vector<RssItem>();
		String feedTitle = null, feedSummary = null;
		String itemTitle = null, itemText = null, itemLink = null, itemImage = null;
		boolean inItem = false;
		for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			if (e == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if ("item".equals(tag)) {
					inItem = true;
					// Each item starts empty, so values of the previous item are not carried over.
					itemTitle = itemText = itemLink = itemImage = null;
				} else if ("enclosure".equals(tag) && inItem) {
					// The enclosure's url is the item's image; with several enclosures, the last
					// one wins.
					itemImage = parser.getAttributeValue(null, "url");
				} else if ("title".equals(tag) || "description".equals(tag) || "link".equals(tag)) {
					// Outside items, only the first title and description are kept, so a later
					// nested title, such as the one in an RSS image element, does not replace the
					// channel's own.
					String text = parser.nextText().trim();
					if (inItem) {
						if ("title".equals(tag)) {
							itemTitle = text;
						} else if ("description".equals(tag)) {
							itemText = text;
						} else {
							itemLink = text;
						}
					} else if ("title".equals(tag) && feedTitle == null) {
						feedTitle = text;
					} else if ("description".equals(tag) && feedSummary == null) {
						feedSummary = text;
					}
				}
			} else if (e == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
				// A missing title or description becomes ""; the link and image stay null.
				inItem = false;
				RssItem item = new RssItem(context, itemTitle != null ? itemTitle : "", itemText != null ? itemText : "", itemLink, itemImage, false);
				// A known item with the same title and link passes on its read state. Anything new
				// is unread and marks the channel modified.
				for (int i = 0; i < items.size(); i++) {
					if (items.elementAt(i).sameAs(item)) {
						item.read = items.elementAt(i).read;
					}
				}
				if (!item.read) {
					modified = true;
				}
				loaded.addElement(item);
			}
		}
		// A feed without title or description keeps the values known before.
		if (feedTitle != null) {
			title = feedTitle;
		}
		if (feedSummary != null) {
			summary = feedSummary;
		}
		// Items are replaced only after the whole document was parsed, so a failing fetch or parse
		// leaves the old items. The committed state is not touched; commit does that.
		items = loaded;
	}

	/**
	 * lock(false) reads the stored state back for a new load (throws when the channel was never
	 * stored); lock(true) goes back to the last committed items.
	 */
	public void lock(boolean locked) throws Exception {
		if (locked) {
			// A copy, so later changes to items do not alter the committed list.
			items = new Vector<RssItem>(committed);
			return;
		}
		String stored = PrefStore.open(context, "rsschannel").get(id);
		if (stored == null) {
			// A channel that was never stored keeps its present state.
			throw new Exception("channel not stored: " + id);
		}
		JSONObject o = new JSONObject(stored);
		subscribed = o.optBoolean("subscribed");
		modified = o.optBoolean("modified");
		title = o.optString("title");
		summary = o.optString("summary");
		items = new Vector<RssItem>();
		JSONArray a = o.optJSONArray("items");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject it = a.getJSONObject(i);
			items.addElement(new RssItem(context, it.optString("title"), it.optString("description"),
					it.isNull("link") ? null : it.optString("link"), it.isNull("image") ? null : it.optString("image"),
					it.optBoolean("read")));
		}
		// The stored items become the state lock(true) goes back to.
		commit();
	}

	/** Takes the present items as the committed state. */
	public void commit() {
		// Only the list is copied. The RssItem objects are shared, so marking an item read also
		// marks it in the committed state.
		committed = new Vector<RssItem>(items);
	}

	/**
	 * Writes the channel's state and, with withItems, its items to the store.
	 */
	public void store(boolean withItems) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("subscribed", subscribed);
		o.put("modified", modified);
		o.put("title", title);
		o.put("summary", summary);
		JSONArray a = new JSONArray();
		// Without items an empty array is written, so a later lock(false) reads the channel back
		// with no items.
		if (withItems) {
			for (int i = 0; i < items.size(); i++) {
				RssItem it = items.elementAt(i);
				JSONObject j = new JSONObject();
				j.put("title", it.getTitle());
				j.put("description", it.getDescription());
				// A null link or image is written as JSON null, which lock(false) turns back into
				// null through isNull.
				j.put("link", it.getLink() != null ? it.getLink() : JSONObject.NULL);
				j.put("image", it.getImage() != null ? it.getImage() : JSONObject.NULL);
				j.put("read", it.read);
				a.put(j);
			}
		}
		o.put("items", a);
		PrefStore.open(context, "rsschannel").put(id, o.toString());
	}

	/**
	 * The stored channel list, each channel with its stored state.
	 */
	public static Vector load(TalnolorContext context) {
		Vector<RssChannel> channels = new Vector<RssChannel>();
		String stored = PrefStore.open(context, "rsschannels").get("list");
		if (stored == null) {
			return channels;
		}
		try {
			JSONArray a = new JSONArray(stored);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				// id and link are required: getString throws, which ends the loop and returns the
				// channels read so far.
				RssChannel c = new RssChannel(context, o.getString("id"), o.getString("link"), o.optString("icon"));
				c.setFixed(o.optBoolean("fixed"));
				c.setPosition(o.optInt("position"));
				try {
					// A channel without a stored state keeps its defaults: no items, not
					// subscribed.
					c.lock(false);
				} catch (Exception e) {
				}
				channels.addElement(c);
			}
		} catch (JSONException e) {
		}
		return channels;
	}

	/** Stores the channel list (not the channels' items). */
	public static void save(TalnolorContext context, Vector channels) {
		JSONArray a = new JSONArray();
		try {
			for (int i = 0; i < channels.size(); i++) {
				RssChannel c = (RssChannel) channels.elementAt(i);
				JSONObject o = new JSONObject();
				o.put("id", c.id);
				o.put("link", c.link);
				o.put("icon", c.icon != null ? c.icon : "");
				o.put("fixed", c.fixed);
				o.put("position", c.position);
				a.put(o);
			}
		} catch (JSONException e) {
		}
		// After a JSONException the channels written so far are still stored.
		PrefStore.open(context, "rsschannels").put("list", a.toString());
	}
}
