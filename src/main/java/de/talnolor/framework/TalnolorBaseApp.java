/*
 * Hosts the app's pages as fragments in named stacks: stacksByName holds them and currentStackName
 * picks the visible one. It turns incoming intents (geo URIs, route links, an app-specific
 * connection link, shortcut and widget setup, push and board requests) into pages pushed onto
 * those stacks. openPage and requestPage post their work to the UI thread, while schedulePage
 * hands a pending page to a background ShowPageTask. On phones showCurrentPage puts the single top
 * page into fixed content containers; on tablets updateColumns lays the current stack out as
 * horizontal columns beside one shared map fragment, with fragment ids of 65536 plus the column
 * index. setupContentView must have built the content view, setting layoutBusy and the tablet
 * container fields, before either layout path runs.
 */
package de.talnolor.framework;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.talnolor.android.TabletContentScrollView;
import de.talnolor.android.livemap.MapScreen;
import de.talnolor.android.tim.R;
import de.talnolor.main.TalnolorApp;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TalnolorBaseApp extends ActionBarActivity implements TalnolorContext {
    public static ImageButtonDef currentInstance;

    /**
     * Created only in setupNavigation; onOptionsItemSelected uses it without a null check, so menu
     * handling needs the navigation to be set up first.
     */
    de.talnolor.android.NavigationDrawerController navDrawer;
    private NavAdapter navAdapter;
    /**
     * Action bar navigation mode from Screen.navMode; setupNavigation treats 2 as tab navigation
     * with a locked drawer and 1 as list navigation, and hides the title only for 1.
     */
    int navMode;
    private de.talnolor.main.TalnolorConfig config;
    private String mainStackName;
    public ViewGroup rootView = null;

    /**
     * Page the next showCurrentPage call places on screen; startShowPage sets it just before
     * starting a ShowPageTask thread.
     */
    TalnolorFragment pendingPage = null;

    /**
     * showCurrentPage compares this with pendingPage to decide whether the content layout can be
     * reused and whose refresh to pause.
     */
    TalnolorFragment currentPage = null;

    /**
     * Key into stacksByName for the stack shown now; onCreate starts it at getMainStackName().
     */
    String currentStackName;

    /**
     * Each stack holds its root page at index 0 and its top page at the end, where peek reads it;
     * on tablets stack index i is laid out in the column with id 65536 + i.
     */
    HashMap<String, Stack<TalnolorFragment>> stacksByName = new HashMap<String, Stack<TalnolorFragment>>();

    int pendingRequestId;

    private String sberlinUrl;

    /**
     * Cleared for the shortcut and widget-configure intents; setupNavigation then locks the drawer
     * and shows a plain title bar.
     */
    boolean showActionBar = true;

    private GestureDetector gestureDetector;

    de.talnolor.android.ActionBarNavAdapter tabNavigator;
    de.talnolor.android.TabNavigationHelper stackNavigator;

    /**
     * Set by setupContentView once a content view exists and cleared on an orientation change.
     * While true, showCurrentPage keeps the layout when the pending page uses the same layout id,
     * and updateColumns skips building the content view.
     */
    public boolean layoutBusy = false;

    /**
     * When set, getVisiblePage(false) returns it ahead of the stack top, and the back key goes to
     * it first, after which it is cleared.
     */
    TalnolorFragment overlayPage;

    /**
     * Created on the first registration; onActivityResult forwards each result to the listeners in
     * registration order.
     */
    private Vector<de.talnolor.android.ActivityResultListener> activityResultListeners;

    private int orientation;
    /**
     * Cleared in onDestroy. While false, onStart runs onStart2 and a start task, and onNewIntent
     * starts the task instead of calling handleIntent.
     */
    boolean initialized = false;

    /**
     * Guards broadcast so that a ConcurrentModificationException leads to at most one immediate
     * retry.
     */
    private boolean retryingBroadcast = false;

    /**
     * Parses text of the form 'lat,lon' with an optional '(name)' suffix, as in the saddr and
     * daddr route parameters. A name is first resolved through LocationResolver, and that result
     * is returned unless its type is 3. Otherwise a new location is labelled from the name, noName
     * and the current date and time, stored as a favourite and returned. Text without coordinates
     * becomes a plain named location with '+' turned into spaces; null or blank text gives null.
     */
    private de.talnolor.main.Location parseLocation(String s, String noName) {
        // Groups 1 and 7 capture latitude and longitude, each an optional minus sign, 1 to 10
        // digits and an optional fraction; group 13 is the text inside the optional parentheses
        // after them.
        Pattern pat = Pattern
                .compile("((-)?(\\d){1,10}(\\.)?(\\d){0,10})(\\s*,\\s*)((-)?(\\d){1,10}(\\.)?(\\d){0,10})"
                        + "(\\s*" + Pattern.quote("(") + "(.*)" + Pattern.quote(")") + ")?");

        if (s != null) {
            Matcher m = pat.matcher(s);
            // find() searches anywhere in s, so text before the coordinates is skipped.
            if (m.find() && m.group(1) != null && m.group(7) != null) {
                int lati;
                int loni;
                de.talnolor.main.Location loc;
                try {
                    float lat = Float.valueOf(m.group(1)).floatValue();
                    float lon = Float.valueOf(m.group(7)).floatValue();
                    // Converts degrees to integer millionths, truncating toward zero: 52.5 becomes
                    // 52500000. Values too large for an int saturate at the int limits under
                    // Java's narrowing rules.
                    lati = (int) (lat * 1E6);
                    loni = (int) (lon * 1E6);

                    de.talnolor.main.TimeOfDay tod = new de.talnolor.main.TimeOfDay();
                    String locStr = null;
                    // The bracketed name counts only when it is not blank; '+' becomes a space as
                    // in form-encoded query values.
                    if (m.group(13) != null && m.group(13).trim().length() > 0) {
                        String name = m.group(13).replace('+', ' ');
                        loc = de.talnolor.main.LocationResolver.resolve(this, name);
                        // A resolved location of any type other than 3 is returned as is, and the
                        // coordinates from the text are not used.
                        if (loc != null && loc.getLocType() != 3) {
                            return loc;
                        }
                        // The name is followed directly by noName, with no separator, then by the
                        // date and time.
                        locStr = name + noName + " " + MessageStrings.formatDate(this, tod) + " " + MessageStrings.formatTime(tod);
                    }
                    if (locStr == null) {
                        locStr = noName + " " + MessageStrings.formatDate(this, tod) + " " + MessageStrings.formatTime(tod);
                    }
                    // The id embeds the label and the coordinates, X (longitude) before Y
                    // (latitude), both in millionths of a degree.
                    String id = String.format("A=2@O=%s@X=%d@Y=%d", locStr, Integer.valueOf(loni), Integer.valueOf(lati));
                    loc = new de.talnolor.main.Location(locStr, id);
                } catch (NumberFormatException nfx) {
                    return null;
                }
                try {
                    loc.setCoordX(loni);
                    loc.setCoordY(lati);
                    loc.setLocType(2);
                    loc.setFavourite(true);
                    de.talnolor.main.LocationResolver.rememberLocation(this, loc);
                    return loc;
                } catch (NumberFormatException e) {
                    return loc;
                }
            }
            // Text without recognisable coordinates is kept as a free-text location name.
            if (s.trim().length() > 0) {
                String locs = s.replace('+', ' ');
                return new de.talnolor.main.Location(locs);
            }
        }
        return null;
    }

    /**
     * Builds a connection request page from the saddr (start), daddr (target) and q query
     * parameters of a route link. A missing or unparsable start becomes an empty location of type
     * 98, as createGeoPage and openNamedStack also use. A missing target falls back to the q text.
     * Returns null when there is no target, in which case handleIntent shows nothing.
     */
    private TalnolorFragment createMapsRoute(Intent intent) {
        Uri data = intent.getData();

        String from = data.getQueryParameter("saddr");
        String to = data.getQueryParameter("daddr");

        // starting location
        de.talnolor.main.Location loc1 = parseLocation(from, MessageStrings.getString("NAVIGATION_START"));
        if (loc1 == null) {
            loc1 = new de.talnolor.main.Location();
            loc1.setLocType(98);
        }

        // target location
        de.talnolor.main.Location loc2 = parseLocation(to, MessageStrings.getString("NAVIGATION_TARGET"));
        if (loc2 == null) {
            String q = data.getQueryParameter("q");
            if (q != null) {
                String locs = q.replace('+', ' ');
                loc2 = new de.talnolor.main.Location(locs);
            }
        }

        // request a route
        if (loc2 != null) {
            de.talnolor.main.ConnectionRequestScreen crs = new de.talnolor.main.ConnectionRequestScreen(this);
            crs.setRequest(new de.talnolor.main.SearchRequest(loc1, loc2, new de.talnolor.main.TimeOfDay()));
            return crs;
        }
        return null;
    }

    /**
     * Turns a geo URI into a connection request from a type-98 start to the given target. For
     * 'geo:lat,lon?q=text' the target is the free text; for bare coordinates or a z parameter it
     * is a type-3 favourite labelled with the target string and the current date and time. Returns
     * null when nothing matches or a number fails to parse.
     */
    private TalnolorFragment createGeoPage(Intent intent) {
        de.talnolor.main.Location target = null;
        Uri data = intent.getData();
        System.out.println(data.toString());
        // The scheme-specific part is the text after 'geo:'. Newlines are turned into spaces so
        // the trailing (.*) group, which stops at a line break, captures the whole query.
        String coordsAndQuery = data.getSchemeSpecificPart().replace('\n', ' ');
        // Same coordinate groups as in parseLocation; group 13 is the parameter letter q or z and
        // group 14 its value.
        Pattern pat = Pattern.compile("((-)?(\\d){1,10}(\\.)?(\\d){0,10})" + "(\\s*,\\s*)" + "((-)?(\\d){1,10}(\\.)?(\\d){0,10})" + "(\\?([qz])=(.*))?");
        Matcher m = pat.matcher(coordsAndQuery);
        if (m.find()) {
            if (m.group(1) != null && m.group(7) != null) {
                try {
                    float lat = Float.valueOf(m.group(1)).floatValue();
                    float lon = Float.valueOf(m.group(7)).floatValue();
                    int lati = (int) (lat * 1E6);
                    int loni = (int) (lon * 1E6);

                    // For 'geo:52.5,13.25?q=Main+Station' the target is the free text 'Main
                    // Station', and the coordinates are not used.
                    if (m.group(13) != null && m.group(13).equals("q")) {
                        String locs = m.group(14);
                        if (locs != null) {
                            locs = locs.replace('+', ' ');
                            target = new de.talnolor.main.Location(locs);
                        } else {
                            target = null;
                        }
                    } else {
                        // Without a q value the coordinates themselves become the target.
                        de.talnolor.main.TimeOfDay tod = new de.talnolor.main.TimeOfDay();
                        String locStr = MessageStrings.getString("NAVIGATION_TARGET") + " " + MessageStrings.formatDate(this, tod) + " "
                                + MessageStrings.formatTime(tod);
                        String id = String.format("A=16@O=%s@X=%d@Y=%d", locStr, Integer.valueOf(loni), Integer.valueOf(lati));
                        target = new de.talnolor.main.Location(locStr, id);
                        target.setCoordX(loni);
                        target.setCoordY(lati);
                        target.setLocType(3);
                        target.setFavourite(true);
                    }
                } catch (NumberFormatException nfx) {
                }
            }
        }
        if (target != null) {
            // request a route
            de.talnolor.main.ConnectionRequestScreen crs = new de.talnolor.main.ConnectionRequestScreen(this);
            de.talnolor.main.Location start = new de.talnolor.main.Location();
            start.setLocType(98);
            crs.setRequest(new de.talnolor.main.SearchRequest(start, target, new de.talnolor.main.TimeOfDay()));
            return crs;
        } else {
            return null;
        }
    }

    public void finishApp() {
        finish();
    }

    /**
     * Zeigt text kurz (oder, mit longDuration, laenger) als Toast.
     */
    public void showToast(final String text, final boolean longDuration) {
        // Posted to the UI thread so it can be called from background threads; the toast uses the
        // activity as its context.
        runOnUiThread(new Runnable() {
            public void run() {
                android.widget.Toast.makeText(TalnolorBaseApp.this, text,
                        longDuration ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    public TalnolorFragment getCurrentPage() {
        return currentPage;
    }

    /**
     * Gibt Referenz auf die Activity selber.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Oeffnet eine angegebene URL in einem externen Programm.
     * 
     * @param uri
     *            Die zu oeffnende URL
     * @return immer false
     */
    public final boolean openUrl(String uri) {
        // startActivity throws ActivityNotFoundException when no installed app handles the URI.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(i);
        return false;
    }

    /**
     * Compares threads, so this is true only on the thread that runs the main looper.
     */
    private boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runs r directly on the UI thread. From any other thread it posts a UiThreadRunnable wrapper
     * and blocks on the wrapper's monitor for at most 4000 ms, so the caller can go on before r
     * has finished if r takes longer.
     */
    public void runOnUiThreadAndWait(Runnable r) {
        if (isOnMainThread()) {
            r.run();
        } else {
            Runnable r2 = new UiThreadRunnable(this, r);
            // The monitor is held before posting, so UI-thread code that synchronizes on r2 cannot
            // go ahead until wait releases it.
            synchronized (r2) {
                runOnUiThread(r2);
                try {
                    // An interrupt ends the wait early and is swallowed without restoring the
                    // thread's interrupt flag.
                    r2.wait(4000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Formats a location for the saddr and daddr parameters of the route URL. Type-2 locations
     * give their name alone; others give 'lat,lon(name)', leaving a part out when the coordinates
     * are zero or the name is blank. Example: Y 52500000, X 13250000 and name 'A (B)' give
     * '52.5,13.25(A  B )'. A null location gives an empty string.
     */
    private String locationToString(de.talnolor.main.Location loc) {
        if (loc == null) {
            return "";
        }
        if (loc.getLocType() == 2) {
            return loc.getName();
        } else {
            StringBuilder sb = new StringBuilder();
            // Both coordinates must be non-zero, so a point exactly on the equator or prime
            // meridian is written without coordinates.
            if (loc.getCoordX() != 0 && loc.getCoordY() != 0) {
                sb.append(loc.getCoordY() / 1000000.);
                sb.append(",");
                sb.append(loc.getCoordX() / 1000000.);
            }
            if (loc.getName() != null && loc.getName().trim().length() > 0) {
                sb.append("(");
                // Parentheses inside the name become spaces, so the pair added here stays the only
                // one, which is the '(name)' part parseLocation reads.
                sb.append(loc.getName().replace("(", " ").replace(")", " "));
                sb.append(")");
            }
            return sb.toString();
        }
    }

    /**
     * Stores both endpoints as favourites, then opens the route URL in an external viewer, adding
     * the walking flag when walk is true. walk is unboxed, so it must not be null.
     */
    public void showRouteInMaps(de.talnolor.main.Location loc1, de.talnolor.main.Location loc2, Boolean walk) {
        if (loc1 != null) {
            loc1.setFavourite(true);
            de.talnolor.main.LocationResolver.rememberLocation(this, loc1);
        }
        if (loc2 != null) {
            loc2.setFavourite(true);
            de.talnolor.main.LocationResolver.rememberLocation(this, loc2);
        }
        Uri gmapLURI = Uri.parse(String.format("http://maps.google.com/maps?f=d&saddr=%s&daddr=%s%s", locationToString(loc1), locationToString(loc2),
                walk.booleanValue() ? "&dirflg=w" : ""));
        Intent intent = new Intent(Intent.ACTION_VIEW, gmapLURI);
        startActivity(intent);
    }

    /**
     * Registriert einen ActivityResultListener.
     */
    public void addActivityResultListener(de.talnolor.android.ActivityResultListener l) {
        if (activityResultListeners == null) {
            activityResultListeners = new Vector<de.talnolor.android.ActivityResultListener>();
        }
        activityResultListeners.add(l);
    }

    /**
     * Deregistriert einen ActivityResultListener.
     */
    public void removeActivityResultListener(de.talnolor.android.ActivityResultListener l) {
        if (activityResultListeners != null) {
            activityResultListeners.remove(l);
        }
    }

    /**
     * Reads getIntent() and dispatches on its data URI first; the action string is looked at only
     * when there is no URI. Most branches clear the data, action or extras they used, so a later
     * call on the same intent does not repeat them. Input that cannot be used replaces the intent
     * with null. Returns whether a branch handled the intent.
     */
    public boolean handleIntent() {
        boolean handled = false;
        Intent intent = this.getIntent();
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Uri data = intent.getData();
            if (data != null) {
                // getScheme() and getHost() are called without null checks, so a URI needs a
                // scheme, and a URI that is not geo also needs a host.
                if (data.getScheme().equals("geo")) {
                    TalnolorFragment p = createGeoPage(intent);
                    // Data is cleared whether or not a page was built, so a later call cannot
                    // process the geo URI again.
                    intent.setData(null);
                    if (p != null) {
                        showScreen(p, null, "connection", 12);
                        handled = true;
                    }
                } else if (data.getHost().equals("maps.google.com")) {
                    TalnolorFragment crs = createMapsRoute(intent);
                    intent.setData(null);
                    if (crs != null) {
                        showScreen(crs, null, "connection", 12);
                        handled = true;
                    }
                } else if (data.getScheme().equals("dbnavigator") && data.getHost().equals("conrec")) {
                    de.talnolor.main.SearchRequest req = null;
                    String[] params;
                    try {
                        params = de.talnolor.main.BoardFormat.split(data.getEncodedQuery(), "&");
                        String vh = null;
                        for (int i = 0; i < params.length; i++) {
                            if (params[i].startsWith("VH=")) {
                                vh = params[i].substring(3);
                            }
                        }
                        if (vh != null) {
                            vh = de.talnolor.main.UrlBuilder.decodeUrl(vh);
                        } else {
                            // A missing VH takes the same path as a parse failure.
                            throw new Exception();
                        }
                        req = de.talnolor.main.ConnectionRequest.parseConnection(vh);
                    } catch (Exception e) {
                        // Ausgangsverbindung parsen nicht geklappt, Intent wegwerfen.
                        setIntent(null);
                        return handled;
                    }
                    // The request page is pushed onto the connection stack first and then passed
                    // to showConnectionFrom together with the parsed request.
                    de.talnolor.main.ConnectionRequestScreen crs = new de.talnolor.main.ConnectionRequestScreen(this);
                    requestPage(crs, null, "connection", 12);
                    de.talnolor.main.ConnectionRequest.showConnectionFrom(this, req, crs, null, "connection");
                    intent.setData(null);
                    handled = true;
                } else {
                    handled = de.talnolor.android.UriHandler.handle(this, intent.getData());
                }
            } else {
                // With no data the action decides. On tablets the shortcut and widget flows use a
                // single column, and both hide the action bar.
                if ("android.intent.action.CREATE_SHORTCUT".equals(action)) {
                    if (Screen.tablet) {
                        stackColumns = 1;
                    }
                    showActionBar = false;
                    intent.setAction(null);
                    // The result is set to RESULT_CANCELED first, so leaving the favourites list
                    // without a choice reports a cancel.
                    setResult(RESULT_CANCELED);
                    de.talnolor.main.FavoritesListScreen flScreen = new de.talnolor.main.FavoritesListScreen(this, -1, 2, null);
                    if (Screen.tablet) {
                        postPage(flScreen);
                    } else {
                        showScreen(flScreen, null, "favorites", 12);
                    }
                    handled = true;
                } else if ("android.appwidget.action.APPWIDGET_CONFIGURE".equals(action)) {
                    if (Screen.tablet) {
                        stackColumns = 1;
                    }
                    showActionBar = false;
                    Bundle extras = intent.getExtras();
                    // The id is 0 when there are no extras and INVALID_APPWIDGET_ID when the
                    // extras lack it. It goes back in the cancelled result, as the widget
                    // configure contract requires.
                    int appWidgetId = 0;
                    if (extras != null) {
                        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    }
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_CANCELED, resultValue);
                    intent.setAction(null);
                    // Below SDK level 7 the favourites list gets no WidgetConfigCallback; from
                    // level 7 the callback receives the extras holding the widget id.
                    if (Screen.sdkLevel() < 7) {
                        showScreen(new de.talnolor.main.FavoritesListScreen(this, -2, 2, null, null), null, "favorites", 12);
                        handled = true;
                    } else {
                        extras = intent.getExtras();
                        de.talnolor.main.FavoritesListScreen flScreen = new de.talnolor.main.FavoritesListScreen(this, -2, 2, null,
                                new WidgetConfigCallback(this, extras));
                        if (Screen.tablet) {
                            postPage(flScreen);
                        } else {
                            showScreen(flScreen, null, "favorites", 12);
                        }
                        handled = true;
                    }
                } else if ("de.talnolor.android.PUSH_NOTIFICATION".equals(action)) {
                    if (Screen.tablet) {
                        stackColumns = 2;
                    }
                    // setSid is called after showScreen on the same page object that showScreen's
                    // task will place.
                    String sid = intent.getStringExtra("sid");
                    de.talnolor.main.PushPage pushPage = new de.talnolor.main.PushPage(this, null);
                    showScreen(pushPage, null, "push", 12);
                    pushPage.setSid(sid);
                    handled = true;
                } else if ("de.talnolor.android.ACTION_SHOW_CONNECTION".equals(action)) {
                    openStack("connection");
                    handled = true;
                } else if ("de.talnolor.android.ACTION_SHOW_FAVORITES".equals(action)) {
                    openStack("favorites");
                    handled = true;
                } else if ("de.talnolor.android.ACTION_SHOW_NEARBY".equals(action)) {
                    de.talnolor.main.Location loc = new de.talnolor.main.Location();
                    loc.setLocType(98);
                    openStack("location");
                    handled = true;
                } else if ("de.talnolor.android.ACTION_SHOW_STATIONBOARD".equals(action)) {
                    openStack("departure");
                    handled = true;
                } else {
                    // Board-Requests aus den Intent-Extras
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Board requests: source selects the stack (2 connection, 1 departure),
                        // requestdata is the serialized SearchRequest, time (default true) sets
                        // the request time to now, and search (default false) runs the search
                        // instead of only showing the form. A missing source reads as 0, which
                        // opens no page but still consumes the extras and returns true.
                        int stackIndex = extras.getInt("de.talnolor.android.source");
                        String split = extras.getString("de.talnolor.android.requestdata");
                        if (split != null) {
                            de.talnolor.main.SearchRequest req = new de.talnolor.main.SearchRequest(split);
                            if (intent.getBooleanExtra("de.talnolor.android.time", true)) {
                                req.setTime(new de.talnolor.main.TimeOfDay());
                            }
                            boolean search = intent.getBooleanExtra("de.talnolor.android.search", false);
                            if (stackIndex == 2) {
                                if (Screen.tablet) {
                                    stackColumns = 2;
                                }
                                de.talnolor.main.ConnectionRequestScreen crs = new de.talnolor.main.ConnectionRequestScreen(this);
                                ((de.talnolor.main.ConnectionRequestScreen) crs).setRequest(req);
                                if (search) {
                                    requestPage(crs, null, "connection", 12);
                                    de.talnolor.main.ConnectionRequest.showConnectionFrom(this, req, crs, null, "connection");
                                } else {
                                    showScreen(crs, null, "connection", 12);
                                }
                            } else if (stackIndex == 1) {
                                if (Screen.tablet) {
                                    stackColumns = 2;
                                }
                                de.talnolor.main.DepartureRequestScreen drs = new de.talnolor.main.DepartureRequestScreen(this, null);
                                ((de.talnolor.main.DepartureRequestScreen) drs).applyRequest(req);
                                ((de.talnolor.main.DepartureRequestScreen) drs).applyRequest(req.copy());
                                if (search) {
                                    requestPage(drs, null, "departure", 12);
                                    de.talnolor.main.ConnectionRequest.showConnectionFrom(this, req, drs, null, "departure");
                                } else {
                                    showScreen(drs, null, "departure", 12);
                                }
                            }
                            // The four extras are removed so the request is not applied again when
                            // the same intent is handled later.
                            intent.removeExtra("de.talnolor.android.source");
                            intent.removeExtra("de.talnolor.android.requestdata");
                            intent.removeExtra("de.talnolor.android.time");
                            intent.removeExtra("de.talnolor.android.search");
                            return true;
                        }
                    }
                    // Any other action, or extras without requestdata, discards the intent and
                    // leaves handled false.
                    setIntent(null);
                }
            }
        }
        return handled;
    }

    /**
     * Order matters: the progress feature is requested before any content view exists, and
     * initFramework runs before the main stack name is read. Screen.tablet is fixed here from
     * TABLET_ENABLED and the haf_screen_type resource, before any layout is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // Before setContentView
        setTheme(de.talnolor.android.tim.R.style.HaConTheme);

        // The action bar stays hidden here; setupContentView sets up the navigation later.
        getSupportActionBar().hide();
        getMainContext();
        initFramework();

        currentStackName = getMainStackName();
        de.talnolor.main.UrlProcessor.register(this);
        de.talnolor.main.MapSettings.register(this);

        // These values are set as system properties for code that reads them; http.keepAlive false
        // turns off persistent connections in the built-in URL connection.
        System.setProperty("microedition.platform", Build.MODEL);
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("microedition.configuration", "1.1");
        System.setProperty("http.keepAlive", "false");

        // Stored so onConfigurationChanged can tell a real orientation change from other
        // configuration changes.
        orientation = getResources().getConfiguration().orientation;
        sberlinUrl = getMainContext().getValue("URL_SBERLIN");

        navMode = Screen.navMode(this);

        if ("1".equals(getMainContext().getValue("TABLET_ENABLED"))) {
            Screen.tablet = getResources().getString(de.talnolor.android.tim.R.string.haf_screen_type).equals("tablet");
        } else {
            Screen.tablet = false;
        }

        // dispatchTouchEvent passes each touch through this detector first.
        gestureDetector = new GestureDetector(this, new FlingGestureListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Until initialized is set, each start prepares the start (onStart2) and then runs the
        // startup checks on a background thread; Setup runs on every start.
        if (!this.initialized) {
            onStart2();
            new Thread(new AppStartTask(this)).start();
        }
        Setup.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below SDK level 11 the activity is held in portrait.
        if (Screen.sdkLevel() < 11 && this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // navDrawer is null until setupNavigation has run, hence the check.
        if (navDrawer != null) {
            navDrawer.refreshList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        de.talnolor.android.ActivityState st = de.talnolor.android.ActivityState.get(this);
        st.save();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        // Reset before super.onDestroy, so a later onStart or onNewIntent on this object repeats
        // the start sequence.
        this.initialized = false;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent comes first because handleIntent reads getIntent() instead of taking the
        // intent as a parameter.
        setIntent(intent);
        if (!this.initialized) {
            new Thread(new AppStartTask(this)).start();
        } else {
            handleIntent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListeners != null) {
            for (int i = 0; i < activityResultListeners.size(); i++) {
                activityResultListeners.elementAt(i).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // ------------------------------------------------
    // Methoden, die von der Activity aufgerufen werden.
    // ------------------------------------------------

    /**
     * Behandelt das Anklicken eines MenuItem.
     * 
     * @param item
     *            Das in der Menuliste angeklickte MenuItem
     * @return true falls der druck verarbeitet wurde
     *         false sonst
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The drawer controller gets the item first; when it consumes it, no page sees the item.
        if (navDrawer.onCommand(item)) {
            handled = true;
        } else {
            // Home toggles the drawer and also navigates. On a tablet with more pages than visible
            // columns it brings the first columns back into view; with USE_MODULES set to 1 it
            // drops every stack and reopens the main one; otherwise it reopens the current stack.
            // The item is then still offered to the pages below.
            if (item.getItemId() == android.R.id.home) {
                navDrawer.toggleDrawer();

                if (Screen.tablet && stacksByName.get(currentStackName).size() > visibleColumns) {
                    showStackColumns();
                } else if ("1".equals(getMainContext().getValue("USE_MODULES"))) {
                    // Module: Gehe zurück zur Startseite
                    stacksByName.clear();
                    openStack(getMainStackName());
                } else {
                    openStack(getCurrentStackName());
                }
            }

            // Phones let the current page decide. Tablets offer the item to the map first, then to
            // each added page from the top of the stack down, stopping at the first that consumes
            // it.
            if (!Screen.tablet && getCurrentPage() != null) {
                handled = getCurrentPage().onOptionsItemSelected(item);
            } else if (Screen.tablet && stacksByName.get(currentStackName) != null) {
                if (mapFragment != null && mapFragment.onOptionsItemSelected(item)) {
                    return true;
                }

                Stack<TalnolorFragment> stack = stacksByName.get(currentStackName);
                for (int i = stack.size() - 1; i >= 0; i--) {
                    TalnolorFragment fragment = stack.get(i);
                    if (fragment.isAdded() && fragment.onOptionsItemSelected(item)) {
                        return true;
                    }
                }
                handled = false;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Closes the column drawer if it is open, adds fragments for the first visibleColumns stack
     * pages that are not yet added into columns 65536 + index, and scrolls back to x 0. The stack
     * needs at least visibleColumns pages, which the caller ensures by checking for more.
     */
    private void showStackColumns() {
        if (drawerOpen) {
            // Drawer schließen
            toggleColumns();
        }

        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < visibleColumns; i++) {
            TalnolorFragment fragment = stacksByName.get(currentStackName).get(i);
            if (!fragment.isAdded()) {
                addColumnFragments(fragment, 65536 + i, ft);
            }
        }
        ft.commit();
        fm.executePendingTransactions();

        // ReturnToTopListener is registered with target 0, the same x the scroll heads for.
        contentScrollView.setScrollDoneListener(new ReturnToTopListener(
                this), 0);
        contentScrollView.scrollTo(0, 0, true);
    }

    /**
     * Baut das Option-Menu vor dem Anzeigen auf.
     * 
     * @return true falls das Menu angezeigt werden soll
     *         false sonst
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On tablets the menu is rebuilt from scratch on each call, and the result is always true:
        // each added page from top to bottom adds its items, then the map. On phones the current
        // page's prepareMenu result decides, and with no page the menu is shown.
        boolean retval = true;
        if (Screen.tablet) {
            menu.clear();
            Stack<TalnolorFragment> stack = stacksByName.get(currentStackName);
            if (stack != null) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    TalnolorFragment fragment = stack.get(i);
                    if (fragment.isAdded()) {
                        fragment.prepareMenu(this, menu);
                    }
                }

                if (mapFragment != null) {
                    mapFragment.prepareMenu(this, menu);
                }
            }
        } else {
            retval = (getCurrentPage() != null)
                    ? getCurrentPage().prepareMenu(this, menu)
                    : true;
        }
        return retval;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (navDrawer != null) {
            navDrawer.onConfigChanged(newConfig);
        }

        // Kept because orientation is overwritten below, but the tablet column reset at the end
        // still needs to know whether it changed.
        int oldOrientation = orientation;

        // Nur wenn es einen Orientation-Change gibt
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            // Clearing layoutBusy makes the next showCurrentPage build the content view for the
            // new orientation instead of reusing the old one.
            layoutBusy = false;
            updateTitle();

            // Seite, die vorher geladen wurde, muss erneut gesetzt werden
            if (getOverlayPage() == null && getVisiblePage(false) != null) {
                showScreen(getVisiblePage(false), null, 9);
            }
        }

        if (getCurrentPage() != null) {
            getCurrentPage().onConfigurationChanged(newConfig);
        }

        // On tablets every column view and fragment is removed after an orientation change;
        // updateColumns builds them again when it finds the container empty.
        if (Screen.tablet && oldOrientation != orientation) {
            removeAllColumns();
        }
    }

    /**
     * Behandelt das Drücken der <code>BACK</code>-Taste, alle anderen Tasten gehen an die Activity.
     * 
     * @param keyCode
     *            keycode of keypress.
     * @param event
     *            the key event
     * @return true for processed events, false otherwise
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal = true;
        // While backEnabled is false the back key is swallowed; other keys still take the path
        // below.
        if (keyCode == KeyEvent.KEYCODE_BACK && !backEnabled) {
            retVal = true; // controlled by client
        } else {
            TalnolorFragment page = getCurrentPage();
            if (page != null && keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is consumed by the first step that applies: the overlay page, an open
                // drawer, an open map sub view, a route on the phone map, open tablet columns,
                // then the page's own selection handling. Only when none applies does the
                // activity's default handling run.
                if (overlayPage != null) {
                    retVal = overlayPage.dispatchSelectedItem();
                    // The overlay is dropped whatever dispatchSelectedItem returns, and its return
                    // value becomes the key result.
                    overlayPage = null;
                } else if (navDrawer != null && navDrawer.isDrawerOpen()) {
                    navDrawer.toggleDrawer();
                    retVal = true;
                } else if (!Screen.tablet && getCurrentPage() instanceof MapScreen && ((MapScreen) getCurrentPage()).isInSubView()) {
                    ((MapScreen) getCurrentPage()).closeSubView();
                    retVal = true;
                } else if (Screen.tablet && getMapFragment().isInSubView()) {
                    getMapFragment().closeSubView();
                    retVal = true;
                } else if (!Screen.tablet && getCurrentPage() instanceof MapScreen && ((MapScreen) getCurrentPage()).canDismissRoute()) {
                    ((MapScreen) getCurrentPage()).dismissRoute();
                    retVal = true;
                } else if (Screen.tablet && drawerOpen) {
                    toggleColumns();
                    retVal = true;
                } else if (page.dispatchSelectedItem()) {
                    retVal = true;
                } else {
                    retVal = super.onKeyDown(keyCode, event);
                }
            } else {
                retVal = super.onKeyDown(keyCode, event);
            }
        }
        return retVal;
    }

    // ------------------------------------------------
    // Methoden für die Interdependenzen.
    // ------------------------------------------------

    /**
     * Liefert die TalnolorConfig.
     */
    @Override
    public de.talnolor.main.TalnolorConfig getMainContext() {
        if (config == null) {
            config = de.talnolor.main.TalnolorConfig.create(this);
        }
        return config;
    }

    public String getMainStackName() {
        // Read once from MAIN_STACK and cached; without that value the connection stack is the
        // main one.
        if (mainStackName == null) {
            mainStackName = getMainContext().getValue("MAIN_STACK");
            mainStackName = (mainStackName == null)
                    ? "connection"
                    : mainStackName;
        }
        return mainStackName;
    }

    /**
     * Ueberprueft ob es eine Overlay-Seite gibt.
     * 
     * @return overlayPage oder null
     */
    public TalnolorFragment getOverlayPage() {
        return overlayPage;
    }

    /**
     * For every stack other than the current one, removes the first MapScreen and all pages above
     * it; stacks without a map stay as they are. Example: [A, Map, B] becomes [A].
     */
    public void trimOtherStacks() {
        // Alle anderen Stacks bis zur Karte zurückbauen.
        for (Map.Entry<String, Stack<TalnolorFragment>> e : stacksByName.entrySet()) {
            Stack<TalnolorFragment> s = e.getValue();
            if (!e.getKey().equals(currentStackName)) {
                for (int i = 0; i < s.size(); i++) {
                    TalnolorFragment p = s.elementAt(i);
                    if (p instanceof MapScreen) {
                        // setSize(i) keeps indices 0 to i-1, so the map at i goes too; the loop
                        // stops because its bound has changed.
                        s.setSize(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Normalises both pages before posting. Each is replaced by its parent if it has one, and that
     * result by its previous fragment if it has one, one step each, so a subpage whose parent
     * follows another page opens as that earlier page. The OpenPageTask runs through initRunnerOf,
     * on the UI thread, and at once if already there.
     */
    public void openPage(TalnolorFragment p, TalnolorFragment anchor, String stackName, int flags, boolean forceNewStack) {
        TalnolorFragment parent, anchorFrame;

        if (p != null && p.getParent() != null) {
            parent = p.getParent();
        } else {
            parent = p;
        }

        if (anchor != null && anchor.getParent() != null) {
            anchorFrame = anchor.getParent();
        } else {
            anchorFrame = anchor;
        }

        if (parent != null && parent.getPreviousFragment() != null) {
            parent = parent.getPreviousFragment();
        }

        if (anchorFrame != null && anchorFrame.getPreviousFragment() != null) {
            anchorFrame = anchorFrame.getPreviousFragment();
        }

        initRunnerOf().execute(new OpenPageTask(this, stackName, parent, anchorFrame, flags, forceNewStack));
    }

    /**
     * Liefert die aktuelle Seite, also die Seite, die zu oberst auf dem aktuellen Stack liegt und
     * damit dem Anwender angezeigt wird.
     * 
     * @param inStack
     *            Falls <code>true</code>, dann wird nur die oberste Seite auf dem aktuellen Stack zurückgegeben.<br>
     *            Falls <code>false</code>, dann wird vorrangig die Overlay-Seite zurückgegeben.
     * @return die aktuelle Seite oder <code>null</code> falls kein Screen vorhanden
     */
    public TalnolorFragment getVisiblePage(boolean inStack) {
        if (!inStack && overlayPage != null) {
            return overlayPage;
        }

        if (stacksByName == null || currentStackName == null || stacksByName.get(currentStackName) == null
                || stacksByName.get(currentStackName).isEmpty()) {
            return null;
        }

        return stacksByName.get(currentStackName).peek();
    }

    public String getCurrentStackName() {
        return currentStackName;
    }

    /**
     * Same normalisation as openPage, but posts an OpenPageTaskWithId. Returns pendingRequestId as
     * it stands when execute returns; on the UI thread the task has already run by then.
     */
    public int requestPage(TalnolorFragment p, TalnolorFragment anchor, String stackName, int flags) {
        TalnolorFragment parent, anchorFrame;

        if (p != null && p.getParent() != null) {
            parent = p.getParent();
        } else {
            parent = p;
        }

        if (anchor != null && anchor.getParent() != null) {
            anchorFrame = anchor.getParent();
        } else {
            anchorFrame = anchor;
        }

        if (parent != null && parent.getPreviousFragment() != null) {
            parent = parent.getPreviousFragment();
        }

        if (anchorFrame != null && anchorFrame.getPreviousFragment() != null) {
            anchorFrame = anchorFrame.getPreviousFragment();
        }

        initRunnerOf().execute(new OpenPageTaskWithId(this, stackName, anchorFrame, parent, flags));
        return pendingRequestId;
    }

    /**
     * The showScreen and show variants all force a new stack entry through openPage; the form
     * without a stack name passes null.
     */
    public void showScreen(TalnolorFragment p, TalnolorFragment anchor, String stackName, int flags) {
        openPage(p, anchor, stackName, flags, true);
    }

    public void showScreen(TalnolorFragment p, TalnolorFragment anchor, int flags) {
        openPage(p, anchor, null, flags, true);
    }

    public void show(TalnolorFragment p, TalnolorFragment anchor, int flags) {
        showScreen(p, anchor, flags);
    }

    /**
     * Builds the root page for a stack name and requests it with flags 12; an unknown name throws
     * IllegalArgumentException. Some roots depend on device or configuration: departure uses the
     * combined arrival and departure screen when configured, location uses a list or a type-98
     * chooser, and favorites is one list on tablets but a four-tab page on phones.
     */
    final void openNamedStack(String name) {
        if ("main".equals(name)) {
            requestPage(new de.talnolor.main.MainScreen(this), null, "main", 12);
        } else if ("connection".equals(name)) {
            de.talnolor.main.ConnectionRequestScreen s = new de.talnolor.main.ConnectionRequestScreen(this);
            // The last request time is stored as a long string under 'time' in the
            // ConnectionRequest preferences; without it the current time is used.
            PrefStore pref = PrefStore.open(this, "ConnectionRequest");
            String l1 = pref.get("time");
            de.talnolor.main.TimeOfDay timeLast = new de.talnolor.main.TimeOfDay();
            if (l1 != null) {
                long timeLastLong = Long.parseLong(l1);
                timeLast = new de.talnolor.main.TimeOfDay();
                timeLast.setValue(timeLastLong);
            }

            // When isResetTimeOffsetBefore is true for the stored time's minutes, the form starts
            // with a fresh request for the current time.
            if (getMainContext().isResetTimeOffsetBefore(timeLast.getMinutes())) {
                de.talnolor.main.SearchRequest sr = s.createRequest();
                sr.setTime(new de.talnolor.main.TimeOfDay());
                s.setRequest(sr);
            }
            requestPage(s, null, name, 12);
        } else if ("departure".equals(name)) {
            if (getMainContext().isAnabRequestResponseCombined()) {
                requestPage(new de.talnolor.main.ArrivalDepartureScreen(this, null, null), null, name, 12);
            } else {
                requestPage(new de.talnolor.main.DepartureRequestScreen(this, null), null, name, 12);
            }
        } else if ("location".equals(name)) {
            if (getMainContext().useLocationList()) {
                requestPage(new de.talnolor.main.FavoritesListScreen(this, 3, 2, null), null, name, 12);
            } else {
                de.talnolor.main.Location loc = new de.talnolor.main.Location();
                loc.setLocType(98);
                // Tablets get a StationChooser for the type-98 location, phones a
                // LocationInfoPage.
                requestPage(Screen.tablet
                        ? new de.talnolor.main.StationChooser(this, loc, null)
                        : de.talnolor.main.LocationInfoPage.create(this, loc, null), null, name,
                        12);
            }
        } else if ("networkmaps".equals(name)) {
            requestPage(new de.talnolor.main.ProductGroupScreen(this, null), null, name, 12);
        } else if ("settings".equals(name)) {
            requestPage(new de.talnolor.main.Capabilities(this, null), null, name, 12);
        } else if ("favorites".equals(name)) {
            if (Screen.tablet) {
                requestPage(new de.talnolor.main.FavoritesListScreen(this, 0, 2, null), null, name, 12);
            } else {
                de.talnolor.main.OfflineTripsPage slScreen = new de.talnolor.main.OfflineTripsPage(this, null);
                de.talnolor.main.FavoritesListScreen flScreen1 = new de.talnolor.main.FavoritesListScreen(this, 3, 2, null);
                de.talnolor.main.FavoritesListScreen flScreen2 = new de.talnolor.main.FavoritesListScreen(this, 1, 2, null);
                de.talnolor.main.FavoritesListScreen flScreen3 = new de.talnolor.main.FavoritesListScreen(this, 2, 2, null);
                // Titles pair with pages by array index, so both arrays must keep the same order.
                TabPage fv = new TabPage(this, new TalnolorFragment[] { slScreen, flScreen1,
                        flScreen2, flScreen3 }, new String[] { MessageStrings.getString("OFFLINE"),
                        MessageStrings.getString("LOC_TITLE"),
                        MessageStrings.getString("OV_SHORT"), MessageStrings.getString("ANAB_TITLE") });
                fv.setTitle(MessageStrings.getString("FAVORITEN"));
                requestPage(fv, null, name, 12);
            }
        } else if ("tickets".equals(name)) {
            requestPage(new TicketsPage(this, null), null, name, 12);
        } else if ("push".equals(name)) {
            final de.talnolor.main.PushPage pushPage = new de.talnolor.main.PushPage(this, null);
            requestPage(pushPage, null, name, 12);
        } else if ("news".equals(name)) {
            final de.talnolor.main.NewsFeedScreen news = new de.talnolor.main.NewsFeedScreen(this, null);
            requestPage(news, null, name, 12);
        } else if ("home".equals(name)) {
            final de.talnolor.main.MainScreen home = new de.talnolor.main.MainScreen(this);
            requestPage(home, null, name, 12);
        } else if ("trainsearch".equals(name)) {
            final de.talnolor.main.TrainSearchPanel trainsearch = new de.talnolor.main.TrainSearchPanel(this, null);
            requestPage(trainsearch, null, name, 12);
        } else if ("trainsearch_livemap".equals(name)) {
            final MapScreen livemap = new MapScreen(this, null);
            livemap.setup(null, 1);
            requestPage(livemap, null, name, 12);
        } else if ("my_train".equals(name)) {
            final de.talnolor.main.MatchMePage myTrain = new de.talnolor.main.MatchMePage(this, null);
            requestPage(myTrain, null, name, 12);
        } else if ("mobilitymap".equals(name)) {
            MapScreen destMap = new MapScreen(this, null);
            destMap.setup(null, 0);
            destMap.setMapOnly(true);
            requestPage(destMap, null, name, 12);
        } else if ("networkmaps".equals(name)) {
            de.talnolor.main.ProductGroupScreen myTrain = new de.talnolor.main.ProductGroupScreen(this, null);
            requestPage(myTrain, null, name, 12);
        } else {
            throw new IllegalArgumentException("no such stack: " + name);
        }
    }

    /**
     * Oeffnet den Stack mit dem angegebenen Namen.
     */
    public void openStack(String name) {
        // Blocks until the OpenStackTask has run on the UI thread or the 4000 ms wait in
        // runOnUiThreadAndWait ends.
        runOnUiThreadAndWait(new OpenStackTask(this, name));
    }

    /**
     * Liefert die erste Seite des Stacks mit dem angebenen Namen.
     * 
     * @return erste Seite des Stacks
     *         <code>null</code>, falls kein Stack vorhanden ist, oder der Stack leer ist
     */
    public TalnolorFragment getFirstPageOf(String stackName) {
        TalnolorFragment page = null;
        Stack<TalnolorFragment> stack = stacksByName.get(stackName);
        if (stack != null && !stack.isEmpty()) {
            page = stack.get(0);
        }
        return page;
    }

    /**
     * Liefert die letze Seite des Stacks mit dem angebenen Namen.
     * 
     * @return <code>null</code>, falls kein Stack vorhanden ist, oder der Stack leer ist
     */
    public TalnolorFragment getTopPageOf(String stackName) {
        TalnolorFragment top = null;
        Stack<TalnolorFragment> stack = stacksByName.get(stackName);
        if (stack != null && !stack.isEmpty()) {
            top = stack.get(stack.size() - 1);
        }
        return top;
    }

    /**
     * Reicht einen DialogPage an den UI-Thread weiter.
     * 
     * @param page
     *            der DialogPage
     */
    public void showDialog(DialogPage page) {
        runOnUiThreadAndWait(new PostActionTask(this, page));
    }

    public void show(DialogPage page) {
        showDialog(page);
    }

    /**
     * handleIntent uses this for the tablet favourites lists; like openStack it waits up to 4000
     * ms for the UI thread.
     */
    public void postPage(TalnolorFragment page) {
        runOnUiThreadAndWait(new PostPageTask(this, page));
    }

    /**
     * Blendet die ActionBar ein oder aus.
     * 
     * @param enable
     *            Wenn true, wird die ActionBar angezeigt
     */
    public void setShowActionBar(boolean enable) {
        showActionBar = enable;
    }

    void schedulePage(TalnolorFragment page, int flags) {
        startShowPage(page, flags, false);
    }

    /**
     * A request is skipped only when the same page is already pending while a layout is active.
     * Otherwise the page becomes pendingPage and a new ShowPageTask thread starts, so repeated
     * calls can start several threads.
     */
    private void startShowPage(TalnolorFragment page, int flags, boolean startAsReplacement) {
        if (page != pendingPage || !layoutBusy) {
            pendingPage = page;
            new Thread(new ShowPageTask(this, startAsReplacement, flags)).start();
        }
    }

    /**
     * Removes the fragments in every column slot (65536 + index, plus +256 and +512) in one
     * transaction and executes it before removing the column views, so no fragment stays attached
     * to a view that is gone. commitAllowingStateLoss lets this run after the state has been
     * saved.
     */
    private void removeAllColumns() {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.disallowAddToBackStack();
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            removeColumnFragments(65536 + i, ft);
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();

        contentContainer.removeAllViews();
    }

    /**
     * Creates one column view per page of the current stack and fills only the last visibleColumns
     * of them with fragments; earlier columns stay empty until they are shown. Ids continue from
     * the current child count, so the container must be empty first, as after removeAllColumns.
     * Example: 4 pages and 2 visible fill columns 3 and 2, ids 65539 and 65538.
     */
    private void rebuildColumns() {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.disallowAddToBackStack();

        Stack<TalnolorFragment> stack = stacksByName.get(currentStackName);

        View v;
        for (int i = 0; i < stack.size(); i++) {
            v = createColumnView(stack.get(i), 65536 + contentContainer.getChildCount());
            contentContainer.addView(v);
        }

        // Die hintersten sichtbaren Spalten mit ihren Seiten belegen.
        int offset = contentContainer.getChildCount() - 1;
        for (int i = 0; i < visibleColumns; i++) {
            // The bound check covers stacks shorter than visibleColumns.
            if (offset - i >= 0) {
                addColumnFragments(stack.get(offset - i), 65536 + offset - i, ft);
            }
        }

        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Builds one column whose frames carry the ids addColumnFragments fills: pos for the page, pos
     * + 256 for a subpage and pos + 512 for a tab page's second page. A TabPage gets a vertical
     * layout with its tabs frame over a second-page frame. A page with a subpage stacks page,
     * subpage and, for a tab subpage, a +512 frame. Any other page is the bare frame, one column
     * wide and full height.
     */
    private View createColumnView(TalnolorFragment page, int pos) {
        FrameLayout column = new FrameLayout(this);
        column.setId(pos);
        View view;

        if (page instanceof TabPage) {
            LinearLayout ll = new LinearLayout(this);
            view = ll;
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setBackgroundResource(de.talnolor.android.tim.R.drawable.haf_tablet_divider);
            ll.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));

            FrameLayout tabs = new FrameLayout(this);
            tabs.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tabs.setId(pos);
            ll.addView(tabs);

            // For tab pages the column frame becomes the second-page frame, so its id moves to pos
            // + 512 and pos belongs to the tabs frame.
            column.setId(pos + 512);
            column.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.addView(column);
        } else if (page != null && page.getSubFragment() != null) {
            // Seite mit Unterseite, mit und ohne tab
            LinearLayout ll = new LinearLayout(this);
            view = ll;
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setBackgroundResource(de.talnolor.android.tim.R.drawable.haf_tablet_divider);
            ll.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));

            column.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.addView(column);

            FrameLayout subLayout = new FrameLayout(this);
            subLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            subLayout.setId(pos + 256);
            ll.addView(subLayout);

            if (page.getSubFragment() instanceof TabPage) {
                FrameLayout frameLayout = new FrameLayout(this);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                frameLayout.setId(pos + 512);
                ll.addView(frameLayout);
            }
        } else {
            column.setBackgroundResource(de.talnolor.android.tim.R.drawable.haf_tablet_divider);
            column.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));

            view = column;
        }

        return view;
    }

    /**
     * Removes the columns from index firstColumn to the end, fragments first and views after, and
     * does nothing when there is no column at or beyond firstColumn. Example: with 5 columns and
     * firstColumn 2, the fragments in 65538 to 65540 and the views 2 to 4 go.
     */
    void removeColumnsFrom(int firstColumn) {
        if (contentContainer.getChildCount() >= firstColumn + 1) {
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.disallowAddToBackStack();
            for (int i = firstColumn; i < contentContainer.getChildCount(); i++) {
                removeColumnFragments(65536 + i, ft);
            }
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();

            contentContainer.removeViews(firstColumn, contentContainer.getChildCount() - firstColumn);
        }
    }

    /**
     * Queues removal of whatever fragments sit in the three slots of one column and skips empty
     * slots; the caller commits ft.
     */
    void removeColumnFragments(int columnId, FragmentTransaction ft) {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();

        android.support.v4.app.Fragment fragment = fm.findFragmentById(columnId);
        if (fragment != null) {
            ft.remove(fragment);
        }

        fragment = fm.findFragmentById(columnId + 256);
        if (fragment != null) {
            ft.remove(fragment);
        }

        fragment = fm.findFragmentById(columnId + 512);
        if (fragment != null) {
            ft.remove(fragment);
        }
    }

    /**
     * Queues the page into the column's slots and turns off its fragment menu; on tablets
     * onPrepareOptionsMenu asks added pages for items directly. A TabPage learns its second page
     * lives at columnId + 512; a subpage goes to columnId + 256, and a tab subpage's second page
     * to +512. The caller commits ft.
     */
    private void addColumnFragments(TalnolorFragment page, int columnId, FragmentTransaction ft) {
        if (page instanceof TabPage) {
            ((TabPage) page).setContainerId(columnId + 512);
            page.setMenuVisibility(false);
            ft.add(columnId, page);
            ft.add(columnId + 512, ((TabPage) page).getSecondPage());
        } else {
            ft.add(columnId, page);
            page.setMenuVisibility(false);
            TalnolorFragment subPage = page.getSubFragment();
            if (subPage != null) {
                if (subPage instanceof TabPage) {
                    ((TabPage) subPage).setContainerId(columnId + 512);
                    ft.add(columnId + 256, subPage);
                    ft.add(columnId + 512, ((TabPage) subPage).getSecondPage());
                } else {
                    ft.add(columnId + 256, subPage);
                }
            }
        }
    }

    void setVisibleColumns(int neuVC, boolean animated) {
        setVisibleColumns(neuVC, animated, null);
    }

    /**
     * Stores the new count and, when animated, moves the columns. In portrait the left offset is 0
     * for no columns and 1 otherwise; in landscape the visible count and the rest of
     * total_column_count are the two offsets, so a total of 3 with 2 visible gives 2 and 1. finish
     * is handed to animateColumns only in the landscape path.
     */
    private void setVisibleColumns(int neuVC, boolean animated, Runnable finish) {
        visibleColumns = neuVC;

        if (animated) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                animateColumns((neuVC == 0)
                        ? 0f
                        : 1f, 1f, false); // Portrait
            } else {
                int total = getResources().getInteger(de.talnolor.android.tim.R.integer.total_column_count);
                animateColumns(visibleColumns, total - visibleColumns, true, finish);
            }
        }
    }

    /**
     * Lays the current stack out as tablet columns after it changed. The flags pick the change: 1
     * appends a column for the new top page, 4 replaces the last column's page, 2 drops columns,
     * and 0x10000 clears every column first. The first MapScreen on top becomes the shared map
     * fragment. When columns and stack no longer line up, it removes and rebuilds all columns.
     */
    void updateColumns(final int flags) {
        if (isFinishing()) {
            return;
        }

        boolean pageAdded = false;
        boolean mapOnTop = false;

        // Without a content view yet, the tablet layout is built first; setupContentView ignores
        // the layout id on tablets.
        if (!layoutBusy) {
            setupContentView(0);
        }

        Stack<TalnolorFragment> stack = stacksByName.get(currentStackName);

        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.disallowAddToBackStack();

        TalnolorFragment topPage = stack.peek();
        // Only the first MapScreen becomes the shared map fragment; any later MapScreen pushed on top
        // is popped again and the page below it is scheduled instead.
        if (topPage instanceof MapScreen) {
            // Die Karte wird nur einmal als Map-Fragment eingesetzt, weitere Karten werden vom Stack genommen
            if (mapFragment == null) {
                mapFragment = (MapScreen) topPage;
                pageAdded = true;
                ft.replace(R.id.content_field_map, mapFragment);
            } else {
                stack.pop();
                // Seite darunter anzeigen
                if (!stack.isEmpty()) {
                    topPage = stack.peek();
                    schedulePage(topPage, flags);
                }
            }
            mapOnTop = true;
        }

        View placeholder = contentContainer.findViewWithTag("placeholder");
        // The portrait placeholder fills the second half while only one column exists; it goes as
        // soon as there are more pages or the device is in landscape.
        if (placeholder != null && (orientation != Configuration.ORIENTATION_PORTRAIT || stack.size() > 1)) {
            contentContainer.removeView(placeholder);
        }

        // If the map slot is empty and no map was added above, the existing mapFragment is set up
        // and added again, so mapFragment must already be set by now.
        if (fm.findFragmentById(R.id.content_field_map) == null && !pageAdded) {
            mapFragment.setup(null, 0);
            ft.add(R.id.content_field_map, mapFragment);
        }

        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();

        stackColumns = Screen.columnCount(currentStackName);

        // Example: 3 pages with a column count of 2 give pos 2.
        int pos = Math.min(stack.size(), stackColumns);

        // With one page shown in a two-column view and no reset, the root page's refresh is
        // started.
        if (pos == 1 && visibleColumns == 2 && (flags & 0x10000) == 0) {
            stack.get(0).startRefreshThread();
        }

        boolean animated = false;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && contentContainer.getChildCount() >= 0) {
            if (pos != visibleColumns) {
                // A pending removal (flag 2 without reset) only marks the change as animated and
                // leaves the width change to the collapse step below; other changes animate now.
                if ((flags & 2) != 0 && (flags & 0x10000) == 0) {
                    // Spalten werden delayed nach dem Entfernen der Seiten angepasst
                    animated = true;
                } else {
                    setVisibleColumns(pos, true);
                    animated = true;
                }
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait only 0 or 2 visible columns are used.
            if (pos != visibleColumns) {
                setVisibleColumns((pos == 0)
                        ? 0
                        : 2, true);
            }
        }

        // Lag eine Karte oben, werden die Spalten wie beim Entfernen von Seiten angepasst.
        int columnFlags = 2;
        // A map that reached the top is handled as a removal with flags 2; if no column is surplus
        // there is nothing to do, and the method returns before the placeholder step.
        if (mapOnTop) {
            if (stack.size() >= contentContainer.getChildCount()) {
                return;
            }
        } else {
            columnFlags = flags;
        }

        boolean rootReset = false;

        // A reset closes the column drawer, updates the map state (its last argument is false only
        // for the location stack) and removes every column.
        if ((columnFlags & 0x10000) != 0) {
            if (drawerOpen) {
                // Drawer schließen
                toggleColumns();
            }
            getMapFragment().setMapState(true, true, !"location".equals(getCurrentStackName()));

            removeAllColumns();
            rootReset = true;
        }

        // Die neue Seite hat mindestens eine Spalte gebraucht, alte Seite hatte noch
        // keine Spalte.
        if (stack.size() >= 1 && contentContainer.getChildCount() == 0) {
            // An empty container means a full build: columns are made from the stack and the
            // scroll position is reset.
            rebuildColumns();
            contentScrollView.reset();
            contentScrollView.scrollTo(-1, 0, false);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (contentContainer.getChildCount() == 1) {
                    placeholder = createPlaceholder();
                    contentContainer.addView(placeholder);
                }
            }
        } else {
            boolean requiresRebuild = false;

            // Appending needs exactly one more page than columns; any other difference falls back
            // to a rebuild.
            if ((columnFlags & 1) != 0) {
                // Eine neue Spalte dranhängen.
                if (stack.size() != contentContainer.getChildCount() + 1) {
                    // das passt nicht zusammen, also alle Spalten entfernen und komplett neu aufbauen.
                    requiresRebuild = true;
                } else {

                    FragmentTransaction ft2 = fm.beginTransaction();
                    ft2.disallowAddToBackStack();

                    // The new column takes the next id, 65536 plus the current column count.
                    int columnId = 65536 + contentContainer.getChildCount();
                    View column = createColumnView(topPage, columnId);
                    contentContainer.addView(column);

                    addColumnFragments(topPage, columnId, ft2);

                    ft2.commitAllowingStateLoss();

                    // Align new column with scrollview if neither other scroll nor vc
                    // change was done
                    if (!rootReset && !animated) {
                        // Scrolls so the new column is the rightmost visible one: 3 columns, 2
                        // visible and a width of 400 give x 400. It is skipped when a reset or a
                        // width animation already moves the view.
                        int scrollX = (contentContainer.getChildCount() - visibleColumns) * columnWidth;
                        contentScrollView.setScrollDoneListener(new AddColumnScrollListener(
                                this), scrollX);
                        contentScrollView.scrollTo(scrollX, 0, true);
                    }
                }
            } else if ((columnFlags & 4) != 0 && (columnFlags & 0x10000) == 0) {
                // Replacing first trims columns beyond the stack size, then fills earlier visible
                // columns whose pages are not yet added.
                if (stack.size() < contentContainer.getChildCount()) {
                    FragmentTransaction ft2 = fm.beginTransaction();
                    ft2.disallowAddToBackStack();
                    while (contentContainer.getChildCount() > stack.size()) {
                        removeColumnFragments(contentContainer.getChildCount() + 65536 - 1, ft2);
                        contentContainer.removeViewAt(contentContainer.getChildCount() - 1);
                    }
                    // Wenn naechste Seite drin ist aber keine eigene Spalte
                    // braucht, diese mit anzeigen
                    for (int i = 1; i < visibleColumns; i++) {
                        int columnNum = contentContainer.getChildCount() - 1 - i;
                        if (columnNum >= 0 && stack.get(columnNum).isAdded() == false) {
                            addColumnFragments(stack.get(columnNum), columnNum + 65536, ft2);
                        }
                    }

                    ft2.commitAllowingStateLoss();
                    fm.executePendingTransactions();
                }

                // The old fragments are removed and executed in one transaction before the new
                // page is added in another, since both use the same container ids.
                int columnId = contentContainer.getChildCount() + 65536 - 1;

                // Remove subpage that is about to be replaced
                FragmentTransaction ft2 = fm.beginTransaction();
                ft2.disallowAddToBackStack();
                removeColumnFragments(columnId, ft2);
                ft2.commitAllowingStateLoss();
                fm.executePendingTransactions();

                ft2 = fm.beginTransaction();
                ft2.disallowAddToBackStack();
                addColumnFragments(topPage, columnId, ft2);
                ft2.commitAllowingStateLoss();
                fm.executePendingTransactions();
            } else if ((columnFlags & 2) != 0 && (columnFlags & 0x10000) == 0) {
                // eine oder mehrere Spalten entfernen und wieder auf ursprüngliche Größe setzen.
                int drop = stack.size();

                // entfernen der unnötigen Spalten kann erst erfolgen, wenn das Scrolling der
                // Breite nach aufgehört hat.
                if (animated) {
                    // When the width animates, CollapseColumnsListener gets drop, the stack size,
                    // and removes the surplus columns once the animation ends.
                    setVisibleColumns(pos, true, new CollapseColumnsListener(
                            this, drop));
                } else {
                    // Without animation exactly one column must go; otherwise the layout is
                    // rebuilt.
                    if (stack.size() != contentContainer.getChildCount() - 1) {
                        requiresRebuild = true;
                    } else {
                        FragmentTransaction ft2 = fm.beginTransaction();
                        ft2.disallowAddToBackStack();
                        // pos2 is the first column that stays visible: 3 pages with 2 visible give
                        // 1, so the view scrolls to 1 * columnWidth and TrimStackListener receives
                        // 3 when the scroll is done.
                        int pos2 = stack.size() - visibleColumns;

                        if (pos2 >= 0 && stack.get(pos2).isAdded() == false) {
                            addColumnFragments(stack.get(pos2), 65536 + pos2, ft2);
                            ft2.commitAllowingStateLoss();
                            fm.executePendingTransactions();
                            ft2 = fm.beginTransaction();
                            ft2.disallowAddToBackStack();
                        }
                        int scrollX = columnWidth * pos2;
                        contentScrollView.reset();
                        contentScrollView.setScrollDoneListener(new TrimStackListener(
                                this, drop), scrollX);
                        contentScrollView.scrollTo(scrollX, 0, true);

                        // Refreshes the top visibleColumns - 1 pages; with 3 pages and 2 visible
                        // only index 2.
                        for (int i = stack.size() - 1; i > stack.size() - visibleColumns; --i) {
                            stack.get(i).startRefreshThread();
                        }

                        ft2.commitAllowingStateLoss();
                        fm.executePendingTransactions();
                    }
                }
            }

            if (requiresRebuild) {
                removeAllColumns();
                rebuildColumns();
                contentScrollView.reset();
                contentScrollView.scrollTo(-1, 0, false);
            } else {
                FragmentTransaction ft2 = fm.beginTransaction();
                ft2.disallowAddToBackStack();
                // Schnellcheck, ob die Columns bereits die richtige Seite drin haben.
                for (int i = 0; i < stack.size(); i++) {
                    // Any added column whose fragment differs from the stack page at the same
                    // index gets its fragments swapped; columns with no added fragment are left
                    // alone.
                    TalnolorFragment stPage = stack.get(i);
                    TalnolorFragment colPage = (TalnolorFragment) fm.findFragmentById(65536 + i);
                    if (colPage != null && colPage.isAdded()) {
                        if (stPage != colPage) {
                            removeColumnFragments(65536 + i, ft2);
                            ft2.commitAllowingStateLoss();
                            fm.executePendingTransactions();
                            ft2 = fm.beginTransaction();
                            ft2.disallowAddToBackStack();
                            addColumnFragments(stPage, 65536 + i, ft2);
                        }
                    }
                }
                ft2.commitAllowingStateLoss();
                fm.executePendingTransactions();
            }

            // Im Hochformat bei nur einer Spalte den Platzhalter anzeigen.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait a single column is paired with the placeholder, as after a full
                // build.
                if (contentContainer.getChildCount() == 1) {
                    placeholder = createPlaceholder();
                    contentContainer.addView(placeholder);
                }
            }

            rootView.postInvalidate();
        }
    }

    /**
     * The 'placeholder' tag is how updateColumns finds this view again to remove it.
     */
    private View createPlaceholder() {
        ImageView placeholder = new ImageView(this);
        placeholder.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        placeholder.setImageResource(de.talnolor.android.tim.R.drawable.haf_tablet_placeholder);
        placeholder.setScaleType(ImageView.ScaleType.CENTER);
        placeholder.setTag("placeholder");
        return placeholder;
    }

    /**
     * Zeigt die anstehende Seite auf dem Screen an.
     */
    final void showCurrentPage() {
        // Puts pendingPage into the phone content containers its layout id defines. Single-page
        // layouts use content_field_view1. Tab layouts put the page in content_field_tab and a tab
        // or split page's second page in content_field_view2. Mixed layouts put the page in view1,
        // its subpage in the tab field and that subpage's second page in view2. Fragments already
        // added stay in place. pendingPage must be set.
        if (isFinishing()) {
            return;
        }

        // Wenn die Seite die neu kommt über das gleiche Layout verfügt, wie die
        // gerade dargestellte, dann den content-View nicht neu setzen.
        if (!layoutBusy || currentPage == null || currentPage.getContentLayoutId() != pendingPage.getContentLayoutId() || currentPage.isDetached()) {
            // The content view is rebuilt unless a layout is active and the current page, still
            // attached, uses the same layout id.
            setupContentView(pendingPage.getContentLayoutId());
        }

        // Refresh der bisherigen Seite anhalten.
        if (currentPage != null && currentPage instanceof RefreshablePage && pendingPage != currentPage && currentPage.isAdded() == true) {
            ((RefreshablePage) currentPage).pauseRefresh();
        } else if (currentPage != null && currentPage instanceof SplitPage && pendingPage != currentPage
                && ((SplitPage) currentPage).getSecondPage().isAdded() == true) {
            ((SplitPage) currentPage).getSecondPage().pauseRefresh();
        }

        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.disallowAddToBackStack();

        if (pendingPage.getContentLayoutId() == de.talnolor.android.tim.R.layout.haf_mainview_content
                || pendingPage.getContentLayoutId() == de.talnolor.android.tim.R.layout.haf_mainview_scrollview_content) {
            if (pendingPage.isAdded() == false) {
                ft.replace(R.id.content_field_view1, pendingPage);
            }
        } else if (pendingPage.getContentLayoutId() == de.talnolor.android.tim.R.layout.haf_mainview_tab_scrollview_content
                || pendingPage.getContentLayoutId() == de.talnolor.android.tim.R.layout.haf_mainview_tab_content) {
            if (pendingPage.isAdded() == false) {
                ft.replace(R.id.content_field_tab, pendingPage);
            }

            if (pendingPage instanceof TabPage && ((TabPage) pendingPage).getSecondPage().isAdded() == false) {
                ft.replace(R.id.content_field_view2, ((TabPage) pendingPage).getSecondPage());
            } else if (pendingPage instanceof SplitPage && ((SplitPage) pendingPage).getSecondPage().isAdded() == false) {
                ft.replace(R.id.content_field_view2, ((SplitPage) pendingPage).getSecondPage());
            }
        } else if (pendingPage.getContentLayoutId() == de.talnolor.android.tim.R.layout.haf_mainview_scrollview_content_tab_content
                || pendingPage.getContentLayoutId() == de.talnolor.android.tim.R.layout.haf_mainview_content_tab_scrollview_content) {
            if (pendingPage.isAdded() == false) {
                ft.replace(R.id.content_field_view1, pendingPage);
            }

            if (pendingPage.getSubFragment().isAdded() == false) {
                ft.replace(R.id.content_field_tab, pendingPage.getSubFragment());
            }

            // In these two layouts the subpage must be a TabPage, because it is cast without a
            // check.
            if (((TabPage) pendingPage.getSubFragment()).getSecondPage().isAdded() == false) {
                ft.replace(R.id.content_field_view2, ((TabPage) pendingPage.getSubFragment()).getSecondPage());
            }
        }

        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();

        // Refresh resumes only after the transaction has been executed, so the page is attached by
        // then.
        if (pendingPage instanceof RefreshablePage) {
            ((RefreshablePage) pendingPage).resumeRefresh();
        } else if (pendingPage instanceof SplitPage) {
            ((SplitPage) pendingPage).getSecondPage().resumeRefresh();
        }
    }

    /**
     * Richtet ActionBar und Navigation ein.
     */
    private void setupNavigation() {
        // Builds the drawer controller and, depending on showActionBar and navMode, tab or list
        // navigation in the action bar, then updates the title. With the action bar off, the
        // drawer stays locked and the bar shows only a title.
        rootView.postInvalidate();
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);

        setProgressBarIndeterminateVisibility(false);

        navAdapter = getNavAdapter();
        navDrawer = new de.talnolor.android.NavigationDrawerController(this, de.talnolor.android.tim.R.array.haf_nav_stacknames, de.talnolor.android.tim.R.array.haf_nav_titles,
                de.talnolor.android.tim.R.array.haf_nav_icons, navAdapter);

        if (showActionBar) {
            bar.setNavigationMode(navMode);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(navMode != 1);

            if (navMode == 2) {
                navDrawer.lockClosed();
                stackNavigator = new de.talnolor.android.TabNavigationHelper(this, de.talnolor.android.tim.R.array.haf_nav_stacknames, de.talnolor.android.tim.R.array.haf_nav_titles,
                        -1, getMainStackName(), navAdapter);
            } else if (navMode == 1) {
                tabNavigator = new de.talnolor.android.ActionBarNavAdapter(this, de.talnolor.android.tim.R.array.haf_nav_stacknames,
                        de.talnolor.android.tim.R.array.haf_nav_titles, de.talnolor.android.tim.R.array.haf_nav_icons, navAdapter);
                // tabNavigator serves as both the list adapter and the selection callback.
                bar.setListNavigationCallbacks(tabNavigator, tabNavigator);
            }
        } else {
            bar.setNavigationMode(0);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            bar.setHomeButtonEnabled(false);

            navDrawer.lockClosed();
        }

        updateTitle();
    }

    /**
     * Skipped until a current stack name exists; the title task runs on the UI thread and the
     * caller waits for it.
     */
    public void updateTitle() {
        if (getCurrentStackName() != null) {
            runOnUiThreadAndWait(new UpdateTitleTask(this));
        }
    }

    /**
     * Creates a full-screen or two-pane content area with scrollable views
     */
    private void setupContentView(int layoutId) {
        // Marks the layout as active, pauses refresh on pages in the two content fields, removes
        // the fragments in the four fixed slots, then inflates the new layout into rootView in
        // place of the old one. Tablets always inflate haf_mainview and keep its scroll view,
        // column container and map frame; phones inflate layoutId. rootView is created once, from
        // the drawer layout.
        layoutBusy = true;
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();

        android.support.v4.app.Fragment page1 = fm.findFragmentById(R.id.content_field_view1);
        android.support.v4.app.Fragment page2 = fm.findFragmentById(R.id.content_field_view2);
        android.support.v4.app.Fragment tab = fm.findFragmentById(R.id.content_field_tab);
        android.support.v4.app.Fragment map = fm.findFragmentById(R.id.content_field_map);

        if (page1 != null && page1 instanceof RefreshablePage) {
            ((RefreshablePage) page1).pauseRefresh();
        }

        if (page2 != null && page2 instanceof RefreshablePage) {
            ((RefreshablePage) page2).pauseRefresh();
        }

        // The fragments are removed and executed before their containers are thrown away with the
        // old layout.
        if (page1 != null || page2 != null || tab != null || map != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (page1 != null) {
                ft.remove(page1);
            }

            if (page2 != null) {
                ft.remove(page2);
            }

            if (tab != null) {
                ft.remove(tab);
            }

            if (map != null) {
                ft.remove(map);
            }

            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }

        ViewGroup contentLayout;
        if (Screen.tablet) {
            contentLayout = (ViewGroup) getLayoutInflater().inflate(de.talnolor.android.tim.R.layout.haf_mainview, null);
            contentScrollView = (TabletContentScrollView) contentLayout.findViewById(de.talnolor.android.tim.R.id.content_scrollview);
            contentContainer = (LinearLayout) contentLayout.findViewById(de.talnolor.android.tim.R.id.content_container);
            contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(
                    this));
            mapContainer = (FrameLayout) contentLayout.findViewById(de.talnolor.android.tim.R.id.content_field_map);
        } else {
            contentLayout = (ViewGroup) getLayoutInflater().inflate(layoutId, null);
        }

        if (rootView == null) {
            setContentView(de.talnolor.android.tim.R.layout.haf_nav_drawer);
            rootView = (ViewGroup) findViewById(de.talnolor.android.tim.R.id.content_frame);
        }

        // Only child 0 is replaced, so rootView holds one content layout at a time.
        if (rootView.getChildCount() > 0) {
            rootView.removeViewAt(0);
        }
        rootView.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        if (Screen.tablet) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the visible columns follow the stack size up to stackColumns, so
                // the current stack must exist; in portrait a non-zero count becomes 2. The change
                // animates only while the column drawer is closed; with it open the columns are
                // slid fully aside instead.
                setVisibleColumns(Math.min(stackColumns, stacksByName.get(currentStackName).size()), !drawerOpen);
            } else if (visibleColumns != 0) {
                setVisibleColumns(2, !drawerOpen);
            }

            if (drawerOpen) {
                animateColumns(0f, 1f, false);
            }
        }

        // Navigation nicht neu einrichten, solange der Drawer offen ist.
        ActionBar bar = getSupportActionBar();
        // Navigation is set up only while the bar has no navigation items and the drawer is
        // closed.
        if (bar.getNavigationItemCount() == 0 && (navDrawer == null || !navDrawer.isDrawerOpen())) {
            setupNavigation();
        }
    }

    /**
     * Show status text.
     * 
     * @param status
     *            text to set
     * @param showProgressBar
     *            make progress bar visible
     */
    public void showStatus(final String status, final boolean showProgressBar) {
        // Posted, not awaited, so the caller returns at once.
        runOnUiThread(new ShowStatusTask(this, status, showProgressBar));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports the event as handled, it never reaches the views.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public MapScreen getMapFragment() {
        return mapFragment;
    }

    public void restartApp() {
        // Programm sauber beenden
        finish();

        Intent i = new Intent(this, TalnolorApp.class);
        i.setAction(Intent.ACTION_MAIN);
        startActivity(i);
    }

    /**
     * notifyListeners posts the stack change to the UI thread through NotifyListenersTask.
     */
    List<ModeChangeListener> taskListeners = new LinkedList<ModeChangeListener>();

    public void addTaskListener(ModeChangeListener l) {
        if (l != null) {
            taskListeners.add(l);
            // A new listener learns the current stack at once, with null as the old name.
            l.onModeChanged(null, getCurrentStackName());
        }
    }

    void notifyListeners(String oldMode, String newMode) {
        if (taskListeners != null) {
            runOnUiThread(new NotifyListenersTask(this, oldMode, newMode));
        }
    }

    /**
     * While false, onKeyDown swallows the back key.
     */
    private boolean backEnabled = true;
    private boolean inMainView = false;

    /**
     * Delivers sender's message to every added page of the current stack, in stack order, and to
     * each page's subfragment, then on tablets to the map. A ConcurrentModificationException while
     * retryingBroadcast is clear sets it and starts over, so pages already reached get the message
     * again. One while it is set clears it and drops the message.
     */
    public void broadcast(TalnolorFragment sender) {
        try {
            Stack<TalnolorFragment> stack = stacksByName.get(currentStackName);
            Iterator<TalnolorFragment> it = stack.iterator();
            TalnolorFragment page;
            while (it.hasNext()) {
                page = it.next();
                if (page.isAdded()) {
                    page.onMessage(sender);
                    if (page.getSubFragment() != null) {
                        page.getSubFragment().onMessage(sender);
                    }
                }
            }

            if (Screen.tablet && getMapFragment() != null) {
                getMapFragment().onMessage(sender);
            }
        } catch (ConcurrentModificationException cme) {
            if (retryingBroadcast) {
                retryingBroadcast = false;
            } else {
                retryingBroadcast = true;
                broadcast(sender);
            }
        }
    }

    /**
     * Width of one tablet column, used for column layout params and scroll targets such as
     * columnWidth * pos2.
     */
    int columnWidth = 0;
    /**
     * Columns now in view: in landscape updateColumns keeps it at min(stack size, stackColumns),
     * in portrait at 0 or 2.
     */
    int visibleColumns = 1;
    /**
     * Columns the current stack may use, from Screen.columnCount, or set to 1 or 2 by
     * handleIntent.
     */
    int stackColumns;
    TabletContentScrollView contentScrollView;
    LinearLayout contentContainer;
    private FrameLayout mapContainer;

    /**
     * Offsets last passed to animateColumns; toggleColumns reuses the right offset when sliding
     * the columns aside.
     */
    private float lastLeftOffset;
    private float lastRightOffset;
    /**
     * True while the columns are slid aside for the drawer; back, the home button and a reset
     * close it through toggleColumns.
     */
    private boolean drawerOpen = false;
    /**
     * The one MapScreen shown beside the columns on tablets, taken from the first map page that
     * reaches a stack top.
     */
    MapScreen mapFragment;

    private void animateColumns(float leftOffset, float rightOffset, boolean animated) {
        animateColumns(leftOffset, rightOffset, animated, null);
    }

    private void animateColumns(float leftOffset, float rightOffset, boolean animated, Runnable finishListener) {
        // Turns off manual scrolling, then runs a ColumnAnimation to the given offsets on the
        // scroll view and map. When not animated it still runs, over 1 ms, so the end listener
        // fires the same way. The offsets are stored for toggleColumns.
        contentScrollView.setScrollable(false);

        // lastLeftOffset is 0 before any animation too, so this check also runs on the first call.
        if (lastLeftOffset == 0) {
            // Breite und Höhe der ScrollView mindestens auf 1 setzen
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentScrollView.getLayoutParams();
            if (lp.width == 0) {
                lp.width = 1;
            }

            if (lp.height == 0) {
                lp.height = 1;
            }
            contentScrollView.setLayoutParams(lp);
        }

        de.talnolor.android.ColumnAnimation a = new de.talnolor.android.ColumnAnimation(contentScrollView, mapFragment, leftOffset, rightOffset, orientation);

        // Do the animation almost instantaneously, if not animated.
        a.setDuration(animated ? 150 : 1);

        // AnimationEndListener receives finishListener, which may be null.
        a.setAnimationListener(new AnimationEndListener(this, finishListener));
        contentScrollView.startAnimation(a);

        lastLeftOffset = leftOffset;
        lastRightOffset = rightOffset;
    }

    /**
     * Slides the columns aside (left offset 0, right offset kept) or back into place, then flips
     * drawerOpen. Closing restores a left offset of 1 in portrait, or in landscape the visible
     * count and the rest of total_column_count. With no visible columns it only marks the drawer
     * closed.
     */
    public void toggleColumns() {
        if (visibleColumns == 0) {
            drawerOpen = false;
        } else {
            if (drawerOpen) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    animateColumns(1f, 1f, true);
                } else {
                    int total = getResources().getInteger(de.talnolor.android.tim.R.integer.total_column_count);
                    animateColumns(visibleColumns, total - visibleColumns, true);
                }
            } else {
                animateColumns(0f, lastRightOffset, true);
            }

            drawerOpen = !drawerOpen;
        }
    }

    /**
     * The current stack must exist and hold a page; otherwise this throws.
     */
    public TalnolorFragment getRootPage() {
        return stacksByName.get(getCurrentStackName()).get(0);
    }

    public NavAdapter getNavAdapter() {
        if (navAdapter == null) {
            navAdapter = new NavAdapter(this);
        }
        return navAdapter;
    }

    public void setBackEnabled(boolean enable) {
        backEnabled = enable;
    }

    /** The splash that prepareStart shows and the end of the startup hides. */
    protected android.app.Dialog splashScreen;

    /** The action bar, once the startup has shown it. */
    ActionBar actionBar;

    /**
     * While disabled, the window takes no touch input.
     */
    public void setUiEnabled(boolean enabled) {
        if (enabled) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Runs the page tasks on the UI thread, right away when called there.
     */
    java.util.concurrent.Executor initRunnerOf() {
        // A new executor is made on each call; Activity.runOnUiThread runs r at once on the UI
        // thread and posts it from any other thread.
        return new java.util.concurrent.Executor() {
            public void execute(Runnable r) {
                runOnUiThread(r);
            }
        };
    }

    public abstract de.talnolor.main.MenuItem2 startup();

    /**
     * Called in onCreate after the action bar is hidden and before the main stack name is read.
     */
    public abstract void initFramework();

    /**
     * Called from onStart while initialized is false, just before the start task thread is
     * launched.
     */
    public abstract void onStart2();

}
