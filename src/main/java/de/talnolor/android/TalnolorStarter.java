package de.talnolor.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import de.talnolor.main.TalnolorApp;

/**
 * Restarts the app (after an offline plan update): it schedules the app's start and ends the
 * process given in the extra "RestartProcess".
 */
public class TalnolorStarter extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent start = new Intent(this, TalnolorApp.class);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT replaces an earlier pending start of the app.
        PendingIntent pending = PendingIntent.getActivity(this, 0, start,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pending);
        // The start is due one second later, after the process below has ended.
        finish();
        // Without the extra, this activity's own process is ended.
        android.os.Process.killProcess(getIntent().getIntExtra("RestartProcess", android.os.Process.myPid()));
    }
}
