package de.talnolor.android;

import android.net.Uri;

import de.talnolor.framework.TalnolorBaseApp;

/**
 * Handles a link the app was opened with that it has no page for: web links go to the browser,
 * anything else is dropped.
 */
public class UriHandler
{
    /**
     * @return true if the link was handled
     */
    public static boolean handle(TalnolorBaseApp app, Uri uri)
    {
        // Only http and https are handled; null and any other scheme return false.
        if (uri == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())))
            return false;
        app.openUrl(uri.toString());
        return true;
    }
}
