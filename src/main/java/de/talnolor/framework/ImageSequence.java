/*
 * Shows one station-plan image of a location in a scrollable image view with a back command.
 * setLocation must come before loadImage, which looks up the image source by location name, index
 * and language. Sources starting with "http" are fetched on a worker thread that loadImage waits
 * for; other sources are read from resources. The decoded bitmap is kept in image and pushed into
 * the view if one exists, so the image is shown whether loading happens before or after
 * getContentView.
 */
package de.talnolor.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.Hashtable;

import de.talnolor.main.Location;
import de.talnolor.main.TalnolorError;

/**
 * Shows one image of the station-plan documents of a location: the table "haf_lageplan" maps
 * "<name>_<index>_<language>" to the image's URL (or a path in the app's resources).
 */
public class ImageSequence extends StartScreen implements MenuHandler {

	private final TalnolorFragment back;
	private Location location;
	private Bitmap image;
	private ImageView view;

	private ImageSequence(TalnolorContext context, TalnolorFragment back) {
		super(context);
		this.back = back;
		addMenuItem(backCommand);
		setMenuHandler(this);
	}

	public static ImageSequence create(TalnolorContext context, TalnolorFragment back) {
		return new ImageSequence(context, back);
	}

	public void setLocation(Location location) {
		this.location = location;
		setTitle(location.getName());
	}

	/**
	 * Loads image number index of the location; false when there is none or it cannot be read.
	 */
	public boolean loadImage(int index) {
		Hashtable table = MessageStrings.loadTable(talnolorContext, "haf_lageplan");
		if (table == null || location == null) {
			return false;
		}
		final String url = (String) table.get(location.getName() + "_" + index + "_" + MessageStrings.get("CNF_LANG_KEY2"));
		if (url == null) {
			return false;
		}
		// A one-element array lets the worker's Runnable hand its result back through a final
		// local.
		final byte[][] data = new byte[1][];
		if (url.startsWith("http")) {
			Thread loader = new Thread(new Runnable() {
				public void run() {
					try {
						data[0] = new RequestContext(talnolorContext).fetch(url);
					} catch (TalnolorError e) {
					}
				}
			});
			loader.start();
			try {
				// Waiting here makes loading synchronous for the caller, and a failed fetch leaves
				// data[0] null.
				loader.join();
			} catch (InterruptedException e) {
				return false;
			}
		} else {
			data[0] = MessageStrings.readResource(talnolorContext, url);
		}
		if (data[0] == null) {
			return false;
		}
		// Unreadable bytes decode to null, so the method then returns false.
		image = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
		if (view != null) {
			view.setImageBitmap(image);
		}
		return image != null;
	}

	@Override
	public View getContentView() {
		if (view == null) {
			ScrollView scroll = new ScrollView(talnolorContext.getTalnolorApp());
			view = new ImageView(talnolorContext.getTalnolorApp());
			view.setAdjustViewBounds(true);
			view.setImageBitmap(image);
			scroll.addView(view);
		}
		// The parent is the ScrollView built on the first call.
		return (View) view.getParent();
	}

	public void onCommand(MenuEntry item, TalnolorFragment origin) {
		if (item == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(back, this, 9);
		}
	}
}
