package de.talnolor.android;

import java.util.Calendar;

import de.talnolor.kernel.KernelCoords;
import de.talnolor.kernel.KernelLocation;
import de.talnolor.kernel.KernelTime;
import de.talnolor.kernel.KernelVersion;
import de.talnolor.main.Location;
import de.talnolor.main.TimeOfDay;

/**
 * Converts the app's locations, times and texts to the offline kernel's handles and back.
 */
public class AndroidConverter
{
	/** The station in the plan, or null if the plan does not know it. */
	public static KernelLocation toKernelLocation(Location loc)
	{
		// A null location has no station.
		if (loc == null)
			return null;
		KernelLocation k = new KernelLocation(loc.parseId());
		// An unknown id still yields a handle. It is released here, so callers only ever get valid
		// handles or null.
		if (!k.isValid())
		{
			k.release();
			return null;
		}
		return k;
	}

	/** The day of the time as yyyymmdd. */
	public static KernelCoords toKernelCoords(TimeOfDay tod)
	{
		// Calendar.MONTH counts from 0, hence the +1. The sum year*10000 + month*100 + day gives
		// the yyyymmdd digits.
		return new KernelCoords(tod.get(Calendar.YEAR) * 10000 + (tod.get(Calendar.MONTH) + 1) * 100 + tod.get(Calendar.DAY_OF_MONTH));
	}

	/** Minutes after midnight. */
	public static KernelTime toKernelTime(TimeOfDay tod)
	{
		// 14:35 gives 14*60 + 35 = 875.
		return new KernelTime(tod.get(Calendar.HOUR_OF_DAY) * 60 + tod.get(Calendar.MINUTE));
	}

	public static KernelVersion toKernelVersion(String text)
	{
		// A null text becomes the empty text.
		return new KernelVersion(text == null ? "" : text);
	}

	public static String toFilterData(String filter)
	{
		return filter;
	}

	public static Location toLocation(KernelLocation k)
	{
		Location loc = new Location(k.getName(), k.getId(), k.getX(), k.getY());
		// Every location from the kernel gets type 1.
		loc.setType(1);
		return loc;
	}

	public static String toText(KernelVersion v)
	{
		return v.getText();
	}
}
