package de.talnolor.android;

import android.content.SharedPreferences;

import de.talnolor.framework.TalnolorBaseApp;

/**
 * What the activity was showing when it was left: the open stack and when it was left, kept in
 * the preferences "activitystate".
 */
public class ActivityState
{
    private final TalnolorBaseApp app;

    private ActivityState(TalnolorBaseApp app)
    {
        this.app = app;
    }

    /**
     * Builds a new instance on every call. Nothing is read here; only save() writes.
     */
    public static ActivityState get(TalnolorBaseApp app)
    {
        return new ActivityState(app);
    }

    public void save()
    {
        SharedPreferences.Editor e = app.getSharedPreferences("activitystate", 0).edit();
        e.putString("stack", app.getCurrentStackName());
        // Epoch milliseconds of the moment the state was saved.
        e.putLong("paused", System.currentTimeMillis());
        // commit() writes synchronously, so the state is stored before save() returns.
        e.commit();
    }
}
