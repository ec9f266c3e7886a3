/*
 * Refreshes home-screen widgets one at a time: each widget's saved search is read from the
 * "widgetdata" store, the widget is switched to a progress state and given two click intents, and
 * its rows come from cached bytes, a synchronous download, or offline ChannelData. The widgetId
 * field is shared state; it is set before each widget loads, so handleData stores any bytes passed
 * to it under that widget's key in "widgetentries". A successful download sets needsOnlineStamp,
 * and updateWidgets then writes "lastonline" to the "prefer" preferences. That stamp opens a
 * five-minute window in which cached bytes are used instead of the network. After the last widget,
 * the earliest next-departure time found becomes the next scheduled update.
 */
package de.talnolor.android;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.talnolor.android.tim.R;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.RequestState;
import de.talnolor.framework.Setup;
import de.talnolor.main.BoardFormat;
import de.talnolor.main.BoardLoader;
import de.talnolor.main.ByteReader;
import de.talnolor.main.ChannelData;
import de.talnolor.main.Connection;
import de.talnolor.main.ConnectionList;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;
import de.talnolor.main.TalnolorError;
import de.talnolor.main.ResultBuilder;
import de.talnolor.main.ResultListener;
import de.talnolor.main.SearchRequest;
import de.talnolor.main.TimeOfDay;

import java.util.Calendar;

/**
 * IntentService that rebuilds every home-screen widget on its worker thread. It also acts as the
 * TalnolorContext and ResultListener for its own requests, so downloaded result bytes come back
 * through handleData and are stored per widget.
 */
public class WidgetService extends IntentService implements TalnolorContext, ResultListener
{
    /**
     * Created on the first intent and reused for later ones; getMainContext returns it, and
     * fillConnectionEntries reads useTransportTimes from it.
     */
    protected TalnolorConfig app;
    
    /**
     * A new context is created just before each download and returned by getRequestContext; it
     * stays null until the first download.
     */
    private RequestContext dataSession = null;
    /**
     * Set by a successful download in either load method and cleared in updateWidgets once
     * "lastonline" has been written.
     */
    private boolean needsOnlineStamp;
    /**
     * Id of the widget currently being built; it keys the cached bytes in "widgetentries" both
     * when they are read and when handleData writes them.
     */
    private int widgetId;

    public WidgetService()
    {
        // The name passed to IntentService names its worker thread, so onHandleIntent and every
        // load below run off the main thread.
        super("Widget");
    }
        
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null only on the first intent this instance handles, because the config is kept for
        // later intents.
        if (app == null)
            app = TalnolorConfig.create(this);
        
        // A missing "widget.appwidgetid" array gives null, and updateWidgets then refreshes every
        // widget of TalnolorWidgetProvider.
        updateWidgets(intent.getIntArrayExtra("widget.appwidgetid"));
    }

    protected void updateWidgets(int[] ids)
    {
        // Strings and setup are loaded before any widget is built, because the offline label,
        // header times and row texts below are all read through MessageStrings.
        MessageStrings.load(this);
        
        Setup.init(this);
        
        AppWidgetManager man = AppWidgetManager.getInstance(this);

        if (ids == null)
            ids = man.getAppWidgetIds(new ComponentName(this, TalnolorWidgetProvider.class));
            
        try
        {
            PrefStore data = PrefStore.open(this, "widgetdata");
            
            // Starts at Long.MAX_VALUE so Math.min keeps the earliest time across widgets; if no
            // widget yields a list, MAX_VALUE itself is passed to scheduleUpdate.
            long updateTime = Long.MAX_VALUE;

            for (int i=0; i<ids.length; i++)
            {
                SearchRequest sReq;
                // Must be set before the load below, because handleData and the cache lookups key
                // on this field.
                widgetId = ids[i];

                try
                {
                    // A widget with no stored request, or one that fails to parse, is skipped, and
                    // its displayed view is left unchanged.
                    sReq = new SearchRequest(data.get(String.valueOf(widgetId)));
                }
                catch (Exception e)
                {
                    continue;
                }
                    
                // Type 1 uses the overview layout and loader and shows a single start name; the
                // other types use the connection layout, and only type 0 shows start and
                // destination.
                int layoutId = (sReq.getType() == 1) ? R.layout.haf_widget : R.layout.haf_widget_connection;
                RemoteViews vRem = new RemoteViews(getPackageName(), layoutId);

                vRem.setViewVisibility(R.id.widget_top_update, View.INVISIBLE);
                vRem.setViewVisibility(R.id.widget_top_refresh, View.GONE);
                vRem.setViewVisibility(R.id.widget_top_progress, View.VISIBLE);

                // This first push shows the progress indicator before the load, which may block on
                // the network.
                man.updateAppWidget(widgetId, vRem);

                Intent intentT = new Intent("android.intent.action.MAIN");
                intentT.setClass(this, TalnolorApp.class);
                Bundle intentData = new Bundle();
    
                if (sReq.getType() == 1)
                    intentData.putInt("de.talnolor.android.source", 1);
                else
                    intentData.putInt("de.talnolor.android.source", 2);
    
                intentData.putString("de.talnolor.android.requestdata", sReq.serialize());
                intentData.putBoolean("de.talnolor.android.time", true);
                intentData.putBoolean("de.talnolor.android.search", true);
                intentT.putExtras(intentData);

                intentT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                intentT.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                
                intentT.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);                
    
                // The widget id as request code keeps each widget's PendingIntent separate, and
                // FLAG_CANCEL_CURRENT replaces an older one so the new extras take effect.
                PendingIntent contentIntent = PendingIntent.getActivity(this, widgetId, intentT, PendingIntent.FLAG_CANCEL_CURRENT);
                vRem.setOnClickPendingIntent(R.id.widget_member_layout, contentIntent);

                Intent intentUpdate = new Intent("widget.online");
                intentUpdate.setClass(this, TalnolorWidgetProvider.class);
                intentUpdate.putExtra("widget.appwidgetid", widgetId);


                // A tap on the header sends "widget.online" with this widget's id to the provider;
                // this broadcast intent does not collide with the activity intent above, even
                // though both use the same request code.
                contentIntent = PendingIntent.getBroadcast(this, widgetId, intentUpdate, PendingIntent.FLAG_CANCEL_CURRENT);
                vRem.setOnClickPendingIntent(R.id.widget_top_layout, contentIntent);



                TimeOfDay time = new TimeOfDay();
                // The time is taken from the request itself, not from the clock; the loaders
                // search the lists for this time.
                sReq.fillTime(time);
                
                ConnectionList connections = null;

                try
                {
                    if (sReq.getType()==1)
                        connections = loadOverviewData(sReq, time, vRem);
                    else
                        connections = loadConnectionData(sReq, time, vRem);

                    if (sReq.getType() == 1)
                        vRem.setTextViewText(R.id.widget_top_location, sReq.getStart().getName());
                    if (sReq.getType() == 0)
                        vRem.setTextViewText(R.id.widget_top_location, sReq.getStart().getName() + "\n" + sReq.getDestination().getName());

                    // Rows are rebuilt only when some list came back, and removeAllViews first
                    // drops the rows of the previous update.
                    if (connections != null && connections.size() >= 0)
                    {
                        vRem.removeAllViews(R.id.widget_member_layout);
                        if (sReq.getType() == 1)
                            fillOverviewEntries(vRem, connections);
                        if (sReq.getType() == 0)
                            fillConnectionEntries(vRem, connections);
                    }
                    // Each widget's next departure can pull the shared reschedule time earlier.
                    if (connections != null)
                        updateTime = Math.min(updateTime, computeNextUpdate(connections));

                }
                catch (Exception e)
                {
                    // A failure in loading or filling is logged only, so the header below is still
                    // switched out of its progress state.
                    Log.w( "WIDGET LOG" , "exc." );
                    e.printStackTrace();
                }
                
                // Runs whatever the outcome, so a widget is never left showing the progress
                // indicator.
                vRem.setViewVisibility(R.id.widget_top_progress, View.GONE);
                vRem.setViewVisibility(R.id.widget_top_update, View.VISIBLE);
                vRem.setViewVisibility(R.id.widget_top_refresh, View.VISIBLE);

                man.updateAppWidget(widgetId, vRem);

            }
            
            SharedPreferences pref = getSharedPreferences("prefer", 0);
            // The last online stamp plus five minutes, rounded down to a whole minute; for
            // example, a stamp of 10:02:30 gives 10:07:00.
            long lastOnline = (pref.getLong("lastonline", 0) + 5*60*1000)/60000*60000;
            
            // Written after a download, and also whenever that window has already passed, so the
            // stamp can advance even without a download.
            if (needsOnlineStamp || lastOnline < System.currentTimeMillis())
            {
                SharedPreferences.Editor edit = getSharedPreferences("prefer", 0).edit();
                edit.putLong("lastonline", System.currentTimeMillis());
                // commit writes synchronously, so the stamp is saved before this intent finishes.
                edit.commit();
                needsOnlineStamp = false;
            }

            TalnolorWidgetProvider.scheduleUpdate(this, updateTime);
        }
        catch (Exception e)
        {
            Log.e( "WIDGET LOG" , "genereller fehler beim widget-update");
            e.printStackTrace();
        }
    }

    /**
     * Finds the list entry at the current time and turns its first departure, in HHMM form, into
     * today's clock time plus one minute; for example, 1437 gives 14:38:00. If that moment has
     * passed, for example 23:51 at 23:55, the same time on the next day is used.
     */
    private long computeNextUpdate(ConnectionList cons)
    {
        int updatePos = cons.indexOf(new TimeOfDay());
        Connection outEntry = cons.get(updatePos);

        int updateTime = outEntry.getDepartureTime(0);
        Calendar updateCal = Calendar.getInstance();
        updateCal.set(Calendar.HOUR_OF_DAY, updateTime/100);
        updateCal.set(Calendar.MINUTE, updateTime%100);
        updateCal.add(Calendar.MINUTE, 1);
        updateCal.set(Calendar.SECOND, 0);
        updateCal.set(Calendar.MILLISECOND, 0);
        
        if (updateCal.getTimeInMillis() < System.currentTimeMillis())
            updateCal.add(Calendar.DAY_OF_MONTH, 1);
        
        return updateCal.getTimeInMillis();
    }

    /**
     * Builds the overview list for one widget in three steps: cached bytes while the online window
     * is open, a download after it closes, then ChannelData if neither gives a valid list. Returns
     * null only when the offline fallback also throws.
     */
    private ConnectionList loadOverviewData(SearchRequest sReq, TimeOfDay time, RemoteViews vRem)
    {
        SharedPreferences pref = getSharedPreferences("prefer", 0);
        long lastOnline = pref.getLong("lastonline", 0);
        // Cached bytes are trusted only until this moment, five minutes after the last online
        // stamp rounded down to a minute.
        long minuteCeil = (lastOnline + 5*60*1000)/60000*60000;
        
        BoardLoader bLoad = new BoardLoader(this, sReq);

        ConnectionList cons = null;
        int nowPos = -1;
        boolean online = false;
        
        PrefStore entries = PrefStore.open(this, "widgetentries");
        
        byte[] dataT = entries.getBytes(String.valueOf(widgetId));

        if (dataT != null && System.currentTimeMillis() < minuteCeil)
        {
            try
            {
                cons = bLoad.fromData(sReq, dataT);
            }
            catch (java.io.IOException e)
            {
                // Unreadable cached bytes give no list, as in the connection variant below.
                cons = null;
            }
            if (cons != null)
            {
                // nowPos is where the request time falls in the list; an empty list gives -1.
                nowPos = cons.indexOf(time);
                if (cons.size() == 0)
                    nowPos = -1;
                else
                {
                    // Index 0 can also mean the whole list starts before the request time, so 0 is
                    // kept only if the first row is on a later date, or on the same date with a
                    // departure no earlier than the time. For example, a request at 1400 and a
                    // first row at 1355 on the same date give -1.
                    if (nowPos == 0)
                    {
                        nowPos = -1;
                        int timeMillis = time.getDate();
                        int consTime = time.getTime();
                        int conDate = cons.get(0).getDate();
                        if (conDate > timeMillis || (conDate == timeMillis && cons.get(0).getDepartureTime(0) >= consTime))
                            nowPos = 0;
                    }
                }
            }
        }
        
        // A download is tried only when the five-minute cache window has expired, the cache gives
        // no usable start or too few remaining rows, and online access is allowed. After the
        // window the cache step is skipped, so cons is null there and nowPos is -1, which
        // short-circuits before cons.size().
        if (System.currentTimeMillis() >= minuteCeil && (nowPos == -1 || nowPos+getResources().getInteger(R.haf_maxWidgetLines.DEFAULT) >= cons.size()) && AppConfig.isOnlineAllowed(this))
        {
            // The old cached bytes are dropped first, so that after the download the store holds
            // only what handleData received during it.
            entries.remove(String.valueOf(widgetId));
            
            // A fresh context for this download; getRequestContext returns it while the load runs.
            dataSession = new RequestContext(this);
            cons = bLoad.load(this);
            online = true;
            if (cons != null && cons.isValid())
            {
                RequestState.begin(this);
                // This path records 2; the connection path records 1.
                RequestState.record(this, 2);
                RequestState.end();
            }
        }
        
        // Reached on download failure or an invalid list, and also when the window is still open
        // but the cache was missing or unreadable.
        if (cons == null || !cons.isValid())
        {
            entries.remove(String.valueOf(widgetId));
            
            try
            {
                cons = new ConnectionList(sReq, null, null, null);
                ChannelData chan = new ChannelData(this, sReq);
                cons.setChannelData(chan);
                chan.handleEntry(time);
                // The header shows the offline label instead of an update time, so it is clear the
                // rows are not from the network.
                vRem.setTextViewText(R.id.widget_top_update, MessageStrings.get("OFFLINE"));
            }
            catch (Throwable e)
            {
                Log.e( "WIDGET LOG" , "excpetion in offline widget "+widgetId);
                // Null here makes updateWidgets keep the old rows and leave the reschedule time
                // unchanged.
                cons = null;
            }
        }
        else
        {
            if (online)
            {
                // Only a real download stamps "lastonline"; cached results leave it unchanged.
                needsOnlineStamp = true;

                vRem.setTextViewText(R.id.widget_top_update, MessageStrings.formatTime(time));
            }
        }
        
        return cons;
    }
    
    /**
     * Same three-stage source order as loadOverviewData, but cached bytes are parsed through
     * ByteReader and ResultBuilder, and the download goes through ConnectionRequest. A reader from
     * either source is what later decides whether the offline fallback is used.
     */
    private ConnectionList loadConnectionData(SearchRequest sReq, TimeOfDay time, RemoteViews vRem)
    {
        long timeCall = System.currentTimeMillis();

        SharedPreferences pref = getSharedPreferences("prefer", 0);
        long lastOnline = pref.getLong("lastonline", 0);
        long minuteCeil = (lastOnline + 5*60*1000)/60000*60000;

        PrefStore entries = PrefStore.open(this, "widgetentries");
        byte[] dataT = entries.getBytes(String.valueOf(widgetId));

        boolean online = false;

        ConnectionList cons = null;
        ByteReader reader = null;
        int outPos = -1;

        if (dataT != null && System.currentTimeMillis() < minuteCeil)
        {
            ResultBuilder rBuild = null;

            try
            {
                reader = new ByteReader(dataT);

                rBuild = new ResultBuilder(sReq, reader, time);
                rBuild.setTime(time);
                cons = new ConnectionList(sReq, rBuild, null, null);

                // Any exception while parsing the cache, including in the check below, resets
                // outPos to -1.
                outPos = cons.indexOf(time);
                if (outPos == 0)
                {
                    outPos = -1;
                    int timeMillis = time.getDate();
                    int consTime = time.getTime();
                    int conDate = cons.get(0).getDate();
                    if (conDate > timeMillis || (conDate == timeMillis && cons.get(0).getDepartureTime(0) >= consTime))
                        outPos = 0;
                }
            }
            catch (Exception be)
            {
                outPos = -1;
            }
        }

        // A download is needed when no usable start was found, or when fewer than the maximum
        // number of lines remain from it; for example, with a maximum of 3, outPos 2 and size 4,
        // 2+3 > 4 triggers one. When outPos is -1 the size check is never reached, so a null cons
        // is not touched.
        if (System.currentTimeMillis() >= minuteCeil && (outPos == -1 || outPos+getResources().getInteger(R.haf_maxWidgetConLines.DEFAULT) > cons.size()) && AppConfig.isOnlineAllowed(this))
        {
            entries.remove(String.valueOf(widgetId));

            dataSession = new RequestContext(this);
            // Runs synchronously on the worker thread with this service as both context and
            // listener; a non-null reader counts as success.
            reader = ConnectionRequest.requestTalnolorSync(this, this, sReq, time);

            if (reader != null)
            {
                ResultBuilder rBuild = new ResultBuilder(sReq, reader, time);
                rBuild.setTime(time);
                cons = new ConnectionList(sReq, rBuild, null, null);

                // A fresh download starts at index 0, and the online stamp is requested however
                // many rows came back.
                outPos = 0;

                needsOnlineStamp = true;

                online = true;
                RequestState.begin(this);
                RequestState.record(this, 1);
                RequestState.end();
            }
        }

        // The offline fallback also covers a download that returned fewer rows than the line
        // maximum: 0 plus the maximum exceeds the size, so such a list is replaced by channel
        // data.
        if (reader == null || outPos == -1 || outPos+getResources().getInteger(R.haf_maxWidgetConLines.DEFAULT) > cons.size())
        {
            entries.remove(String.valueOf(widgetId));

            try
            {
                ChannelData chan = new ChannelData(this, sReq);
                chan.handleEntry(time);
                // Unlike the overview fallback, the channel data goes into the constructor and no
                // time is set on the list.
                cons = new ConnectionList(sReq, null, chan, null);
                vRem.setTextViewText(R.id.widget_top_update, MessageStrings.get("OFFLINE"));
            }
            catch (Throwable e)
            {
            }

        }
        else
        {
            if (online)
            {
                vRem.setTextViewText(R.id.widget_top_update, MessageStrings.formatTime(time));
            }
        }

        return cons;
    }
    
    /**
     * Adds at most max rows for entries that have not yet departed, taking them in list order,
     * then pads with blank rows, so the widget always holds exactly max rows. Rows alternate
     * between even and odd layouts, use arrival layouts when the request is not a departure, and
     * row max gets the "last" variant.
     */
    private void fillOverviewEntries(RemoteViews remoteViews, ConnectionList cons)
    {
        int max = getResources().getInteger(R.haf_maxWidgetLines.DEFAULT);
        int entr = cons.size();
        int len = Math.min(entr, max);
        int i = 0;
        int erg = -1;

        boolean fillIn = cons.getRequest().isDeparture();
        
        final TimeOfDay timeInit = new TimeOfDay();
        // Minutes since midnight, so 14:37 is 877; entry times are turned into the same scale
        // below.
        final int now = timeInit.get(Calendar.HOUR_OF_DAY)*60+timeInit.get(Calendar.MINUTE);
        final int nowd = timeInit.getDate();
        // Stops once max rows are shown or the list is exhausted, whichever comes first.
        while (i < len && erg < entr-1)
        {
            erg++;

            Connection act = cons.get(erg);

            int fTime = act.getTime(0);
            int fDate = act.getDate();

            int fTOD = (fTime/100)*60+fTime%100;

            if (act.hasRealtime())
            {
                int delay = act.getRealtime(0, true);

                if (delay >= 0)
                    fTOD += Math.max(0, BoardFormat.toMinutes(BoardFormat.delayOf(delay, act.getTime(0))));
            }

            // skip entries that already lie in the past
            if (fDate > nowd || (fTOD >= now && fDate == nowd))
            {
                i++;

                boolean even = i%2 == 0;

                int layoutId = even ? R.layout.haf_widget_entry_dep_even : R.layout.haf_widget_entry_dep_odd;

                if (!fillIn)
                    layoutId = even ? R.layout.haf_widget_entry_arr_even : R.layout.haf_widget_entry_arr_odd;

                if (i == max)
                {
                    if (fillIn)
                        layoutId = even ? R.layout.haf_widget_entry_dep_even_last : R.layout.haf_widget_entry_dep_odd_last;
                    else
                        layoutId = even ? R.layout.haf_widget_entry_arr_even_last : R.layout.haf_widget_entry_arr_odd_last;
                }

                RemoteViews vRem = new RemoteViews(getPackageName(), layoutId);

                try
                {
                    ImageButtonDef[] img = { BoardFormat.getProductIcon(this, act, 0) };

                    vRem.setImageViewBitmap(R.id.widget_line_haf_icon, img[0].getBitmap());

                    vRem.setTextViewText(R.id.widget_name, act.getTrainName(0));

                    String richt = fillIn ? MessageStrings.get("TO") : MessageStrings.get("FROM");
                    String entry = act.getDirection(0);

                    // Missing direction text, or "---", falls back to the arrival name; if both
                    // are missing, the direction field is left blank.
                    if (entry == null || entry.equals("---"))
                        entry = act.getArrivalName(0);

                    if (entry != null && !entry.equals("---"))
                        vRem.setTextViewText(R.id.widget_direction, new String(richt + " "+entry).trim());
                    else
                        vRem.setTextViewText(R.id.widget_direction, "");

                    // Integer.MIN_VALUE marks that no delay is known, which keeps it apart from a
                    // real delay of 0 shown as "+0".
                    int deIn = Integer.MIN_VALUE;

                    if (act.hasRealtime())
                    {
                        int delay = act.getRealtime(0, true);

                        if (delay >= 0)
                            deIn = BoardFormat.toMinutes(BoardFormat.delayOf(delay, act.getTime(0)));
                    }

                    if (deIn != Integer.MIN_VALUE)
                    {
                        if (deIn >= 0)
                            vRem.setTextViewText(R.id.widget_delay, "+"+deIn);
                        else
                            vRem.setTextViewText(R.id.widget_delay, ""+deIn);

                        vRem.setTextColor(R.id.widget_delay, BoardFormat.delayColor(deIn));
                    }
                    else vRem.setTextViewText(R.id.widget_delay, "");

                    
                    int time = act.getTime(0);
                    // Hours are taken modulo 24, so a time of 2510 shows as 01:10.
                    vRem.setTextViewText(R.id.widget_update, String.format("%s %02d:%02d", cons.getRequest().isDeparture() ? MessageStrings.get("OV_HEAD_AB") : MessageStrings.get("OV_HEAD_AN"), (time/100)%24, time%100));
                }
                catch (Exception e)
                {
                    // A row that fails partway is still added, showing whatever was set before the
                    // exception.
                    e.printStackTrace();
                }

                remoteViews.addView(R.id.widget_member_layout, vRem);
            }
        }

        // Padding rows continue the even and odd numbering from the shown rows, and they hide the
        // icon and clear every text.
        while (i < max)
        {
            i++;

            boolean even = i%2 == 0;

            int layoutId = even ? R.layout.haf_widget_entry_dep_even : R.layout.haf_widget_entry_dep_odd;

            if (!fillIn)
                layoutId = even ? R.layout.haf_widget_entry_arr_even : R.layout.haf_widget_entry_arr_odd;

            if (i == max)
            {
                if (fillIn)
                    layoutId = even ? R.layout.haf_widget_entry_dep_even_last : R.layout.haf_widget_entry_dep_odd_last;
                else
                    layoutId = even ? R.layout.haf_widget_entry_arr_even_last : R.layout.haf_widget_entry_arr_odd_last;
            }

            RemoteViews vRem = new RemoteViews(getPackageName(), layoutId);

            vRem.setViewVisibility(R.id.widget_line_haf_icon, View.GONE);

            vRem.setTextViewText(R.id.widget_name, "");
            vRem.setTextViewText(R.id.widget_delay, "");
            vRem.setTextViewText(R.id.widget_update, "");
            vRem.setTextViewText(R.id.widget_direction, "");

            remoteViews.addView(R.id.widget_member_layout, vRem);
        }
    }

    /**
     * Shows up to cMax connections whose departure, with any positive delay added, has not yet
     * passed, using the same filter as the overview. Unlike fillOverviewEntries, it adds no
     * padding rows, so the widget can show fewer lines.
     */
    private void fillConnectionEntries(RemoteViews remoteViews, ConnectionList cons)
    {
        int cMax = getResources().getInteger(R.haf_maxWidgetConLines.DEFAULT);
        int cEntr = cons.size();

        int len = Math.min(cEntr, cMax);
        int i = 0;
        int erg = -1;

        final TimeOfDay timeInit = new TimeOfDay();
        final int now = timeInit.get(Calendar.HOUR_OF_DAY)*60+timeInit.get(Calendar.MINUTE);
        final int nowd = timeInit.getDate();
        while (i < len && erg < cEntr-1)
        {
            erg++;

            Connection act = cons.get(erg);

            int fTime = act.getDepartureTime(0);
            int fDate = act.getDate();

            int fTOD = (fTime/100)*60+fTime%100;

            if (act.hasRealtime())
            {
                int delay = act.getRealtime(0, true);

                if (delay >= 0)
                    fTOD += Math.max(0, BoardFormat.toMinutes(BoardFormat.delayOf(delay, act.getDepartureTime(0))));
            }

            // skip connections that already lie in the past
            if (fDate > nowd || (fTOD >= now && fDate == nowd))
            {
                i++;

                RemoteViews vRem = new RemoteViews(getPackageName(), R.layout.haf_widget_entry_conn);

                int lastMode = 0;
                boolean put = true;


                try
                {
                    for (int j=0; j<act.getSectionCount(); j++)
                    {
                        // lastMode changes only when a section is shown, so each run of non-type-2
                        // sections collapses to one icon unless that icon's type is 0. For
                        // example, section types 1,1,2,1 show sections 0, 2 and 3.
                        if (lastMode == 2 || lastMode == 0 || act.getSectionType(j) == 2)
                        {
                            lastMode = act.getSectionType(j);

                            RemoteViews vConn = new RemoteViews(getPackageName(), R.layout.haf_widget_entry_conn_elem);

                            ImageButtonDef[] img = { BoardFormat.getProductIcon(this, act, j) };

                            vConn.setImageViewBitmap(R.id.widget_line_haf_icon, img[0].getBitmap());

                            if (act.getSectionType(j) == 2)
                            {
                                // Only the first type-2 section gets its train name and platform;
                                // a realtime platform overwrites the scheduled one unless it is
                                // "---".
                                if (put)
                                {
                                    vConn.setTextViewText(R.id.widget_train_name, act.getTrainName(j));

                                    if (!act.getDeparturePlatform(j).equals("---"))
                                        vRem.setTextViewText(R.id.widget_gleis, MessageStrings.get("PLATF") + " " + act.getDeparturePlatform(j));

                                    if (act.hasRealtime() && !act.getRealtimePlatform(j, true).equals("---"))
                                        vRem.setTextViewText(R.id.widget_gleis, MessageStrings.get("PLATF")+" "+act.getRealtimePlatform(j, true));

                                    put = false;
                                }

                            }
                            else
                            {
                                vConn.setTextViewText(R.id.widget_train_name, "");
                            }

                            vRem.addView(R.id.widget_conn_list, vConn);
                        }
                    }

                    String rtMessage = null;
                    String imgId = null;
                    int rt = act.getRealtimeStatus();
                    // Checked in priority order: status -2 with a message, any message, status -2
                    // alone, then status 5; other statuses hide the icon.
                    if (rt == -2 && act.hasRealtimeMessage())
                    {
                        rtMessage = MessageStrings.get("HAS_RTINFO");
                        imgId = "cancel";
                    }
                    else if (act.hasRealtimeMessage())
                    {
                        rtMessage = MessageStrings.get("RT_HASALT");
                        imgId = "cancel";
                    }
                    else if (rt == -2)
                    {
                        rtMessage = MessageStrings.get("RT_CANCEL");
                        imgId = "cancel";
                    }
                    else if (rt == 5)
                    {
                        rtMessage = MessageStrings.get("RT_DELAY");
                        imgId = "tolate";
                    }

                    if (rtMessage != null)
                    {
                        ImageButtonDef img = new ImageButtonDef(this, "haf_rt", imgId, false);
                        vRem.setTextViewText(R.id.widget_rt_text, MessageStrings.get(rtMessage));
                        vRem.setImageViewBitmap(R.id.widget_rt_icon, img.getBitmap());
                        vRem.setViewVisibility(R.id.widget_rt_icon, View.VISIBLE);
                    }
                    else
                        vRem.setViewVisibility(R.id.widget_rt_icon, View.GONE);

                    // firstInd is the first type-2 section, or the section count if there is none,
                    // in which case no delay is read.
                    int firstInd = act.getSectionCount();
                    int deIn = Integer.MIN_VALUE;

                    for (int j=0; j<act.getSectionCount(); j++)
                    {
                        if (act.getSectionType(j) == 2)
                        {
                            firstInd = j;
                            break;
                        }
                    }

                    if (act.hasRealtime() && firstInd < act.getSectionCount())
                    {
                        int delay = act.getRealtime(firstInd, true);

                        if (delay >= 0)
                            deIn = BoardFormat.toMinutes(BoardFormat.delayOf(delay, act.getDepartureTime(firstInd)));
                    }

                    if (deIn != Integer.MIN_VALUE)
                    {
                        if (deIn >= 0)
                            vRem.setTextViewText(R.id.widget_start_delay, "+"+deIn);
                        else
                            vRem.setTextViewText(R.id.widget_start_delay, ""+deIn);

                        vRem.setTextColor(R.id.widget_start_delay, BoardFormat.delayColor(deIn));
                    }
                    else vRem.setTextViewText(R.id.widget_start_delay, "");



                    // With transport times on, the start time comes from the first type-2 section;
                    // otherwise it comes from section 0.
                    int move = firstInd;

                    if (!app.useTransportTimes())
                        move = 0;


                    int uTime = act.getDepartureTime(move);

                    String sTime = String.format("%02d:%02d", (uTime/100)%24, uTime%100);

                    vRem.setTextViewText(R.id.widget_start_time, sTime);


                    int lastInd = -1;

                    for (int j=act.getSectionCount()-1; j>=0; j--)
                    {
                        if (act.getSectionType(j) == 2)
                        {
                            lastInd = j;
                            break;
                        }
                    }

                    // The end time mirrors the start: the last type-2 section with transport times
                    // on, otherwise the last section.
                    if (!app.useTransportTimes())
                        lastInd = act.getSectionCount()-1;

                    uTime = act.getArrivalTime(lastInd);

                    sTime = String.format("%02d:%02d", (uTime/100)%24, uTime%100);

                    vRem.setTextViewText(R.id.widget_end_time, sTime);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                remoteViews.addView(R.id.widget_member_layout, vRem);
            }
        }
    }


    @Override
    public boolean isCancelled()
    {
        // Background updates cannot be cancelled through this listener.
        return false;
    }

    @Override
    public RequestContext getRequestContext()
    {
        // Returns the context of the latest download, or null if none has started on this
        // instance.
        return dataSession;
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public TalnolorConfig getMainContext()
    {
        return app;
    }

    @Override
    public TalnolorApp getTalnolorApp()
    {
        // A background service has no UI, so callers that need TalnolorApp fail here.
        throw new UnsupportedOperationException("No UI Context");
    }

    @Override
    public void setStatusText(String text)
    {
    }

    @Override
    public void handleMessage(int type, String message)
    {
    }

    @Override
    public void handleException(TalnolorError e)
    {
    }

    @Override
    public void handleData(byte[] dat)
    {
        // Null bytes are ignored; other bytes replace the current widget's cache entry, which the
        // load methods read back while the online window is open.
        if (dat != null)
            PrefStore.open(this, "widgetentries").put(String.valueOf(widgetId), dat);
    }
}
