package de.talnolor.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget: every update, the scheduled next update and a tap on the widget's top
 * bar ("widget.online", which forces a download) let WidgetService rebuild the widgets.
 */
public class TalnolorWidgetProvider extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids)
    {
        startService(context, ids);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Taps on the widget bar arrive as this action. Everything else goes to AppWidgetProvider,
        // which calls onUpdate for updates.
        if ("widget.online".equals(intent.getAction()))
        {
            // Dropping the online stamp ends the cache window, so the service downloads again.
            context.getSharedPreferences("prefer", 0).edit().remove("lastonline").commit();
            // Only the tapped widget is rebuilt. Without the id extra, id 0 is sent.
            startService(context, new int[] { intent.getIntExtra("widget.appwidgetid", 0) });
        }
        else
            super.onReceive(context, intent);
    }

    private static void startService(Context context, int[] ids)
    {
        Intent service = new Intent(context, WidgetService.class);
        // Always an int array under this key, also for a single widget.
        service.putExtra("widget.appwidgetid", ids);
        context.startService(service);
    }

    /**
     * Lets WidgetService rebuild all widgets at the given time (epoch millis); Long.MAX_VALUE
     * cancels the scheduled update.
     */
    public static void scheduleUpdate(Context context, long time)
    {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same request code and intent on every call. A new schedule therefore replaces the old
        // one, and cancel finds it.
        PendingIntent update = PendingIntent.getService(context, 0, new Intent(context, WidgetService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Long.MAX_VALUE is only a cancel signal, never used as a time.
        if (time == Long.MAX_VALUE)
            alarms.cancel(update);
        else
            alarms.set(AlarmManager.RTC, time, update);
    }
}
