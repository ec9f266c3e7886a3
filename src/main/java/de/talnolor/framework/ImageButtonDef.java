package de.talnolor.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * A named image: the drawable "<group>" or, with a key, the drawable "<group>_<key in lower case>".
 * A name without a drawable gives an empty image.
 */
public class ImageButtonDef {
	private final Context context;
	private final int resId;
	private final int divisor;
	private final boolean densityScaled;
	private Bitmap bitmap;

	public ImageButtonDef(TalnolorContext ctx, String group) {
		this(ctx, group, null, 1, true);
	}

	public ImageButtonDef(TalnolorContext ctx, String group, String key) {
		this(ctx, group, key, 1, true);
	}

	/**
	 * densityScaled false keeps the image at its pixel size (e.g. for remote views).
	 */
	public ImageButtonDef(TalnolorContext ctx, String group, String key, boolean densityScaled) {
		this(ctx, group, key, 1, densityScaled);
	}

	/**
	 * divisor shrinks the image to 1/divisor of its size.
	 */
	public ImageButtonDef(TalnolorContext ctx, String group, String key, int divisor, boolean densityScaled) {
		this.context = ctx.getContext();
		// Locale.ROOT keeps the lower-casing independent of the device language, so a key maps to
		// the same drawable name everywhere.
		String name = key == null ? group : group + "_" + key.toLowerCase(Locale.ROOT);
		// getIdentifier yields 0 when no drawable has that name, and that makes the image empty.
		this.resId = name == null ? 0
				: context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		this.divisor = Math.max(1, divisor);
		this.densityScaled = densityScaled;
	}

	public boolean isEmpty() {
		return resId == 0;
	}

	/**
	 * The image as a bitmap (drawn once, then kept), or null for an empty image.
	 */
	public Bitmap getBitmap() {
		if (bitmap == null && resId != 0) {
			Drawable d = context.getResources().getDrawable(resId);
			float density = densityScaled ? 1f : context.getResources().getDisplayMetrics().density;
			// Drawables without an intrinsic size (reported as 0 or less) are drawn at 32 pixels.
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 32;
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 32;
			// Example: 96x48 pixels, density 3, divisor 2, not density-scaled gives 16x8. The size
			// is never below 1x1.
			w = Math.max(1, (int) (w / density / divisor));
			h = Math.max(1, (int) (h / density / divisor));
			// The resource's own bitmap is reused only when no resizing is needed. Otherwise the
			// drawable is drawn into a new w x h bitmap.
			if (d instanceof BitmapDrawable && divisor == 1 && densityScaled) {
				bitmap = ((BitmapDrawable) d).getBitmap();
			} else {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				d.setBounds(0, 0, w, h);
				d.draw(canvas);
			}
		}
		return bitmap;
	}
}
