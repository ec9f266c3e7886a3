/*
 * Puts a Connection into the device calendar by starting a calendar insert activity filled with
 * the trip's times, title, description and departure place. The outcome goes to a
 * CalendarExportListener as 0 (no journey, or no activity to handle the intent), 1, or 2. The
 * journey and handler from the last addToCalendar call are kept so the menu command onCommand can
 * repeat the export.
 */
package de.talnolor.android;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.MenuHandler;
import de.talnolor.main.CalendarExportListener;
import de.talnolor.main.Connection;
import de.talnolor.main.TimeOfDay;
import de.talnolor.main.TripExportHandler;

import java.util.TimeZone;

public class CalendarExporter implements MenuHandler
{
	private TalnolorContext context;
	private Connection journey;
	private CalendarExportListener resultHandler;
	
	public CalendarExporter(TalnolorContext context)
	{
		this.context = context;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void addToCalendar (Connection journey, CalendarExportListener resultHandler)
	{
		this.journey = journey;
		this.resultHandler = resultHandler;
		
		if (journey == null)
		{
			resultHandler.onCalendarResult(0);
		}
		else
		{
			// The event runs from the departure of the first section to the arrival of the last
			// section, both on the journey's date.
			long jStart = TimeOfDay.of(journey.getDate(), journey.getDepartureTime(0)).getLocalMillis();
			long jEnd = TimeOfDay.of(journey.getDate(), journey.getArrivalTime(journey.getSectionCount() - 1)).getLocalMillis();

			final TimeZone timeZone = TimeZone.getDefault();

			// The local wall-clock millis are turned into epoch millis by subtracting the default
			// zone's offset. For example, in a zone at +1 hour, an offset of 3600000 is taken off
			// each time.
			long startOffset = timeZone.getOffset(jStart);
			long beginTime = jStart - startOffset;
			long endOffset = timeZone.getOffset(jEnd);
			long endTime = jEnd - endOffset;
			
			TripExportHandler teh = new TripExportHandler(context, journey);
			
			String descr = teh.buildDetailText();
			String location = journey.getDepartureName(0);
			String title = teh.buildSubject();
			
			try
			{

				Intent intent = null;  

				// From SDK 14 on, the CalendarContract insert URI is used; older systems get an
				// edit intent typed as a calendar event item.
				if(AppConfig.getSdkVersion()>=14) {
					intent = new Intent(Intent.ACTION_INSERT);  
					intent.setData(CalendarContract.Events.CONTENT_URI);  
				} else {
					Intent goCalendar = new Intent(Intent.ACTION_EDIT);  
					goCalendar.setType("vnd.android.cursor.item/event");   
					intent = goCalendar;
				}
				
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)  
						.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)  
						.putExtra(CalendarContract.Events.TITLE, title)  
						.putExtra(CalendarContract.Events.DESCRIPTION, descr)  
						.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
				
				context.getTalnolorApp().startActivity(intent);
				
				// 2 tells that start and end lie in different time zone offsets
				if (startOffset == endOffset)
				{
					resultHandler.onCalendarResult(1);
				}
				else
				{
					resultHandler.onCalendarResult(2);
				}
			}
			catch (ActivityNotFoundException e)
			{
				// No calendar app to handle the intent is reported the same way as a missing
				// journey.
				resultHandler.onCalendarResult(0);
			}
		}
	}
	
	@Override
	public void onCommand (MenuEntry entry, TalnolorFragment fragment)
	{
		// This repeats the export with the journey and handler stored by the last addToCalendar
		// call.
		addToCalendar(journey, resultHandler);
	}

}
