package de.talnolor.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.talnolor.android.tim.R;
import de.talnolor.stub.HciServer;
import de.talnolor.stub.ServiceServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: mvn -q test -Dtest=StartApp [-Dstack=NAME]. Starts the stand-in servers,
 * launches TalnolorApp, lets the start thread finish (answering its notices with OK), opens the
 * section NAME through the drawer if given, prints the texts on the screen and saves the window
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		HciServer server = startServer();
		ServiceServer services = startServices();
		try {
			TalnolorApp app = launch();
			// An empty -Dstack counts as not given, so the planner's first page stays shown.
			String stack = System.getProperty("stack");
			if (stack != null && stack.length() > 0) {
				openSection(app, stack);
			}
			System.out.println("Section: " + app.getCurrentStackName() + ", page: "
					+ app.getCurrentPage().getClass().getSimpleName());
			for (String text : texts(app.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// The splash is left out here, since launch() only returns once it is hidden or
				// gone.
				if (d.isShowing() && d != splash(app)) {
					System.out.println("Dialog: " + texts(d.getWindow().getDecorView()));
				}
			}
			File png = new File("target/screen.png");
			screenshot(app.getWindow().getDecorView(), png);
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
			services.stop();
		}
	}

	/** The stand-in of the other servers (news, train search, match me, push, stopovers, POIs) on the port of URL_TID_SERVER. */
	public static ServiceServer startServices() throws Exception {
		return start("URL_TID_SERVER", port -> {
			ServiceServer server = new ServiceServer(port);
			server.start();
			return server;
		});
	}

	/** The stand-in HCI server on the port of haf_config's URL_HCI_SERVER. */
	public static HciServer startServer() throws Exception {
		return start("URL_HCI_SERVER", port -> {
			HciServer server = new HciServer(port);
			server.start();
			return server;
		});
	}

	/**
	 * Lets start() retry any server type whose bind fails with BindException, without knowing the
	 * type.
	 */
	private interface Server<T> {
		T bind(int port) throws java.io.IOException;
	}

	/** Binds a stand-in on the port of a haf_config server key; another run on this machine may hold the port for a while. */
	private static <T> T start(String key, Server<T> server) throws Exception {
		java.util.Properties config = new java.util.Properties();
		config.load(org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("haf_config.properties"));
		String host = config.getProperty(key);
		int port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
		for (int tries = 0;; tries++) {
			try {
				return server.bind(port);
			} catch (java.net.BindException e) {
				// 360 retries of 500 ms each wait about three minutes before the BindException is
				// rethrown.
				if (tries >= 360) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Creates TalnolorApp and runs the main looper until the start thread has shown the main
	 * stack's first page; each start notice is printed and answered with its positive button (OK).
	 */
	public static TalnolorApp launch() throws InterruptedException {
		// setup() takes the activity through create, start and resume before the start thread's
		// results are awaited.
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		long end = System.currentTimeMillis() + 30000;
		// A page alone is not enough: the start counts as done only once the splash dialog, if
		// any, is no longer showing.
		while (app.getCurrentPage() == null || isVisible(splash(app))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the start did not finish");
			}
			// Runs what the start thread has posted to the main looper; without this the page and
			// the notices never appear.
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d != splash(app)) {
					System.out.println("Notice: " + texts(d.getWindow().getDecorView()));
					// Only an AlertDialog has a positive button. Clicking it runs the app's OK
					// handler; other dialogs are merely dismissed.
					Button ok = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE) : null;
					if (ok != null) {
						ok.performClick();
					} else {
						d.dismiss();
					}
				}
			}
			// Gives the start thread time to post its next step before the looper is idled again.
			Thread.sleep(20);
		}
		// A final idle runs the work posted while the last page was shown.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/** Today (yyyyMMdd) by the clock as set: the tests search on it, since an earlier day lies outside the timetable period. */
	public static int today() {
		return new TimeOfDay().getDate();
	}

	/** Today as the app writes a date (dd.MM.yyyy). */
	static String todayText() {
		return new TimeOfDay().format(null);
	}

	/** Sets the clock to hh:mm of today: the time zone is moved so that it is that local time now. */
	public static void clock(int hour, int minute) {
		// This is the zone offset that makes local time hh:mm now, taken modulo a day. For
		// example, at 10:00 UTC a call of clock(8, 30) gives 30600 - 36000 = -5400, which becomes
		// 81000 after the modulo.
		long day = 24 * 3600, offset = Math.floorMod((hour * 60 + minute) * 60 - System.currentTimeMillis() / 1000, day);
		// Keeps the offset within -12 h to +12 h: 81000 becomes -5400, that is GMT-01:30:00.
		offset = offset > day / 2 ? offset - day : offset;
		long a = Math.abs(offset); // an id java.time reads too (ServiceServer's LocalDateTime.now())
		// Seconds stay in the offset so that local time reads exactly hh:mm:00 at this call.
		TimeZone.setDefault(new SimpleTimeZone((int) offset * 1000, String.format("GMT%s%02d:%02d:%02d", offset < 0 ? "-" : "+", a / 3600, a / 60 % 60, a % 60)));
	}

	/** The splash dialog that TalnolorApp shows until the start is done. */
	static Dialog splash(TalnolorApp app) {
		try {
			// Reads the private field by name; renaming splashScreen makes every launch fail with
			// this AssertionError.
			java.lang.reflect.Field f = de.talnolor.framework.TalnolorBaseApp.class.getDeclaredField("splashScreen");
			f.setAccessible(true);
			return (Dialog) f.get(app);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean isVisible(Dialog d) {
		return d != null && d.isShowing();
	}

	/** Opens a section through the drawer, as a tap on its entry. */
	public static void openSection(TalnolorApp app, String stack) throws InterruptedException {
		// The drawer rows are assumed to follow the order of haf_nav_stacknames, so the array
		// index is the row to tap.
		int pos = Arrays.asList(app.getResources().getStringArray(R.array.haf_nav_stacknames)).indexOf(stack);
		if (pos < 0) {
			throw new IllegalArgumentException("no section " + stack);
		}
		ListView list = (ListView) app.findViewById(R.id.drawer_list);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// the page is shown by a ShowPageTask thread through the main looper
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("section " + stack + " did not open");
			}
			Thread.sleep(20);
		} while (app.getCurrentPage() == null || app.getCurrentPage() != app.getTopPageOf(stack));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the visible TextViews (buttons included) below view, in layout order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	/** The views of this type below view (view included), in layout order. */
	static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(view))
			out.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String s = ((TextView) view).getText().toString().trim();
			if (s.length() == 0) {
				// An empty text falls back to its hint in brackets, so an empty input field still
				// shows up.
				s = ((TextView) view).getHint() != null ? "[" + ((TextView) view).getHint() + "]" : "";
			}
			if (s.length() > 0) {
				out.add((view instanceof Button ? "(button) " : "") + s);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static void screenshot(View view, File png) throws Exception {
		// Bitmap.createBitmap throws on a width or height of 0, which a view that was never laid
		// out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
