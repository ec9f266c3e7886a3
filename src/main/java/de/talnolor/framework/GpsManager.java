package de.talnolor.framework;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import de.talnolor.main.GpsListener;

/**
 * The device position over Android's LocationManager, shared by all screens. Coordinates are in
 * millionths of a degree (x longitude, y latitude); 0,0 means no fix.
 */
public class GpsManager implements LocationListener {

	/** getMode: 0 off, 1 waiting for a fix, 2 tracking with a fix, 3 paused */
	private static final int MODE_OFF = 0, MODE_WAITING = 1, MODE_TRACKING = 2, MODE_PAUSED = 3;

	private static GpsManager instance;

	private final LocationManager manager;
	/**
	 * Coordinates are in millionths of a degree. For example, 8.5 degrees longitude gives x =
	 * 8500000.
	 */
	private int x, y;
	private float accuracy;
	private long fixTime;
	private int mode = MODE_OFF;
	private boolean continuous;
	/**
	 * A value of -1 means fixes never expire.
	 */
	private long maxAge = -1;
	private long minTime;
	private float minDistance;
	private GpsListener listener;
	private boolean firstFixSent;
	private Timer firstFixTimer;
	private final Vector<String> trace = new Vector<String>();
	private double[] traceLast;

	private final Context application;

	private GpsManager(Context context) {
		application = context.getApplicationContext();
		manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Whether the device can locate itself at all (GPS or network provider, enabled or not). */
	public static boolean isAvailable(TalnolorContext context) {
		LocationManager m = (LocationManager) context.getContext().getSystemService(Context.LOCATION_SERVICE);
		return m != null && (m.getAllProviders().contains(LocationManager.GPS_PROVIDER)
				|| m.getAllProviders().contains(LocationManager.NETWORK_PROVIDER));
	}

	public static synchronized GpsManager getInstance(TalnolorContext context) {
		// one instance per application (a test run starts several)
		if (instance == null || instance.application != context.getContext().getApplicationContext()) {
			instance = new GpsManager(context.getContext());
		}
		return instance;
	}

	public synchronized int getX() {
		checkAge();
		return x;
	}

	public synchronized int getY() {
		checkAge();
		return y;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * 2 while a continuous run (start, startTracking) is active, so single users leave it running; 1
	 * otherwise.
	 */
	public int getType() {
		return continuous ? 2 : 1;
	}

	public String getStatusText() {
		if (!hasProvider()) {
			return MessageStrings.get("GPS_OFF");
		}
		// This reads through getX/getY, so an expired fix shows as waiting.
		if (getX() == 0 && getY() == 0) {
			return MessageStrings.get("GPS_WAIT");
		}
		// For example, an accuracy of 12.6 shows as "(13 m)".
		return MessageStrings.get("GPS_POS") + " (" + Math.round(accuracy) + " m)";
	}

	/**
	 * Listens for positions for a single screen: maxAge is the age in ms after which a fix no longer
	 * counts (-1 never), minTime the interval of the updates.
	 */
	public synchronized void configure(long maxAge, long minTime) {
		this.maxAge = maxAge;
		this.minTime = minTime;
		// A single screen wants every update, however small the move.
		this.minDistance = 0;
		register();
	}

	/** Continuous updates: fixes older than maxAge ms count as none, updates every minTime ms. */
	public synchronized void start(long maxAge, long minTime) {
		continuous = true;
		configure(maxAge, minTime);
	}

	/** Continuous updates that also record the trace of positions (getTrace). */
	public synchronized void startTracking(long maxAge, long minTime) {
		trace.clear();
		traceLast = null;
		// the new trace starts with the last known position
		fixTime = 0;
		start(maxAge, minTime);
	}

	/**
	 * Tracking run for a listener: it gets onFirstFix with the first position, or with 0,0 when none
	 * came within firstFixTime ms, and onPositionUpdate afterwards.
	 */
	public synchronized void startTracking(long firstFixTime, int minDistance, long minTime, GpsListener listener) {
		this.listener = listener;
		this.firstFixSent = false;
		this.continuous = true;
		this.minTime = minTime;
		this.minDistance = minDistance;
		register();
		// An earlier timer is cancelled so it cannot report early to the new listener.
		if (firstFixTimer != null) {
			firstFixTimer.cancel();
		}
		// With a position already known, the listener gets it at once instead of waiting.
		if (x != 0 || y != 0) {
			sendFirstFix();
			return;
		}
		firstFixTimer = new Timer();
		firstFixTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendFirstFix();
			}
		}, firstFixTime);
	}

	/** Starts the updates again after stop(), with the last settings. */
	public synchronized void resume() {
		// A run that is waiting or tracking keeps its registration.
		if (mode == MODE_OFF || mode == MODE_PAUSED) {
			register();
		}
	}

	/** Takes the last known position of the enabled providers. */
	public synchronized void requestFix() {
		try {
			for (String provider : manager.getProviders(true)) {
				Location loc = manager.getLastKnownLocation(provider);
				// Only fixes newer than the current one are taken, so an older provider fix cannot
				// overwrite it.
				if (loc != null && (fixTime == 0 || loc.getTime() > fixTime)) {
					take(loc);
				}
			}
		} catch (SecurityException e) {
		}
	}

	public synchronized void stop() {
		manager.removeUpdates(this);
		if (firstFixTimer != null) {
			firstFixTimer.cancel();
			firstFixTimer = null;
		}
		listener = null;
		continuous = false;
		// With a recorded trace the mode is paused, keeping the trace for resume. Otherwise it is
		// off.
		mode = trace.isEmpty() ? MODE_OFF : MODE_PAUSED;
	}

	/** Recorded positions, each "x#y#deviation#timeStart#dateStart#timeStop#dateStop". */
	public synchronized Vector getTrace() {
		// This returns a copy, so callers cannot change the trace while recording goes on.
		return new Vector<String>(trace);
	}

	private boolean hasProvider() {
		return !manager.getProviders(true).isEmpty();
	}

	private void register() {
		// Old registrations are removed first, so no provider reports twice.
		manager.removeUpdates(this);
		mode = MODE_WAITING;
		try {
			for (String provider : manager.getProviders(true)) {
				// Updates arrive on the main looper, whichever thread registers.
				manager.requestLocationUpdates(provider, Math.max(0, minTime), minDistance, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// Without permission the mode is off.
			mode = MODE_OFF;
		}
		requestFix();
	}

	private void checkAge() {
		// A fix older than maxAge clears the position, which reads 0,0 until the next fix. For
		// example, with maxAge 60000, a fix 61 s old is dropped.
		if (maxAge >= 0 && fixTime != 0 && System.currentTimeMillis() - fixTime > maxAge) {
			x = 0;
			y = 0;
		}
	}

	private void take(Location loc) {
		x = (int) Math.round(loc.getLongitude() * 1000000);
		y = (int) Math.round(loc.getLatitude() * 1000000);
		accuracy = loc.getAccuracy();
		// A provider time of 0 falls back to now.
		fixTime = loc.getTime() != 0 ? loc.getTime() : System.currentTimeMillis();
		// Only waiting moves to tracking. Off and paused stay as they are.
		if (mode == MODE_WAITING) {
			mode = MODE_TRACKING;
		}
		if (continuous) {
			record();
		}
	}

	private void record() {
		SimpleDateFormat t = new SimpleDateFormat("HHmmss", Locale.US);
		SimpleDateFormat d = new SimpleDateFormat("yyyyMMdd", Locale.US);
		Date now = new Date(fixTime);
		String stop = t.format(now) + "#" + d.format(now);
		// At the same position as the last entry, only its timeStop and dateStop are replaced, so
		// the entry spans from its first fix to its latest one.
		if (traceLast != null && traceLast[0] == x && traceLast[1] == y && !trace.isEmpty()) {
			String last = trace.lastElement();
			int cut = last.length();
			// Stepping back over two '#' leaves cut on the '#' before timeStop.
			for (int i = 0; i < 2; i++) {
				cut = last.lastIndexOf('#', cut - 1);
			}
			trace.setElementAt(last.substring(0, cut + 1) + stop, trace.size() - 1);
		} else {
			// A new entry starts and stops at this fix.
			trace.addElement(x + "#" + y + "#" + Math.round(accuracy) + "#" + stop + "#" + stop);
			traceLast = new double[] { x, y };
		}
	}

	private void sendFirstFix() {
		GpsListener l;
		int fx, fy;
		// The check and the mark happen under the lock, so the timer and onLocationChanged send
		// onFirstFix only once. The call itself runs outside the lock.
		synchronized (this) {
			if (firstFixSent || listener == null) {
				return;
			}
			firstFixSent = true;
			l = listener;
			fx = x;
			fy = y;
		}
		// The listener gets latitude (y) first, then longitude (x).
		l.onFirstFix(fy, fx, accuracy);
	}

	@Override
	public void onLocationChanged(Location location) {
		GpsListener l;
		boolean first;
		synchronized (this) {
			take(location);
			l = listener;
			// take runs even without a listener, so getX/getY and the trace stay current.
			first = !firstFixSent;
		}
		if (l != null) {
			if (first) {
				sendFirstFix();
			} else {
				l.onPositionUpdate(y, x, accuracy);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (listener != null) {
			listener.onStatus(status);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		// onLost is sent only when no enabled provider is left.
		if (listener != null && !hasProvider()) {
			listener.onLost();
		}
	}
}
