package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.MessageStrings;

/**
 * loaded data of a request and the entries built from it
 */
public final class ChannelData 
{
		
	public ByteReader data;
	
	public ChannelView entries;
	
	/**
	 * the corresponding request
	 */
	private SearchRequest settings;
	
	/**
	 * the context
	 */
	private TalnolorContext context;
	
	/**
	 * constructor, downloads data
	 */
	public ChannelData(TalnolorContext context, SearchRequest settings) throws Throwable
	{
		this.settings = settings;
		this.context = context;
	
		try {
			// The first load passes null as the time. Any failure is rethrown as a plain Throwable
			// whose message is the localized data error prefix followed by the cause's message.
			data = new ByteReader(DataLoader.load(this.context, settings.getStart(), settings.getDestination(), null));
		}
		catch (Throwable e) {
			throw new Throwable(MessageStrings.get("ERR_HC_DATA") + e.getMessage());
		}
	
		// This runs before the entry view is built from the same data. It changes the request only
		// the first time, while isApplied() is still false.
		applySettings(settings, data);
			
		if (this.settings.isTimeOnly())
		{
			// The view takes 2 for time-only requests and 4 otherwise. handleEntry and
			// handleEntryPair repeat this choice after a reload, so all three places must stay in
			// step.
			entries = new ChannelView(data, 2);
		}
		else
		{
			entries = new ChannelView(data, 4);
		}
	}
	
	/**
	 * applies the loaded data to the request settings
	 */
	public static void applySettings(SearchRequest settings, ByteReader data)
	{
		// set name/mode/type of station
		if (!settings.isApplied())
		{
			// A value of "---" means the field is absent, and the matching setting is left
			// unchanged. Station data sets mode 0 and address data sets mode 1.
			if (!data.isAddressMode())
			{
				settings.setMode(0);
				String n = data.getFromName();
				if (n.equals("---") == false) settings.setFromName(n);
			
				String id = data.getStationId();
				if (id.equals("---") == false) settings.setStart(new Location(data.getStationName(), id));
			
				if (data.isExtended()) settings.setEnabled(true);
				settings.setApplied(true);
			}
			else if (data.isAddressMode())
			{
				settings.setMode(1);
				String d = data.getFromName();
				if (d.equals("---") == false) settings.setFromName(d);
				
				String a = data.getAddress();
				if (a.equals("---") == false) settings.setLocations(new Location[] { new Location("dummy", data.getAddress()) });
				
				String f = data.getFilter();
				if (f.equals("---") == false) settings.setTrain(data.getFilter());
			}
			settings.setApplied(true);
		}
	}

	/**
	 * call when a schedule event occurs
	 * @return false if data couldn't be loaded
	 */
	public synchronized boolean handleEntry(TimeOfDay t)
	{
		// still in current list?
		if (entries.addEntry(t)) return true; // no reload or array copy needed
		else
		{
			// data out of range
			if (DataLoader.needsReload(context, settings, t))
			{
				// reload data and update entries list
				try {
					// The reload is anchored at t, so the new data starts around the event that
					// fell outside the old range.
					data = new ByteReader(DataLoader.load(context, settings.getStart(), settings.getDestination(), t));
				}
				catch (Throwable e) { return false; }
			
				if (settings.isTimeOnly())
				{
					entries = new ChannelView(data, 2);
				}
				else
				{
					entries = new ChannelView(data, 4);
				}
				return entries.addEntry(t); // true if new data contains t
			}
			else return false;
		}	
	}
	
	/**
	 * call when a schedule event occurs
	 * @return false if data couldn't be loaded
	 */
	public synchronized boolean handleEntryPair(TimeOfDay a, TimeOfDay b)
	{
		// still in current list?
		if (entries.addEntryPair(a, b)) return true; // no reload or array copy needed
		else
		{
			// data out of range
			if (DataLoader.needsReload(context, settings, a))
			{
				// reload data and update entries list
				try {
					// Only the first time of the pair decides whether to reload and anchors the
					// new data. The pair is then checked against the fresh view.
					data = new ByteReader(DataLoader.load(context, settings.getStart(), settings.getDestination(), a));
				}
				catch (Throwable e) { return false; }
			
				if (settings.isTimeOnly())
				{
					entries = new ChannelView(data, 2);
				}
				else
				{
					entries = new ChannelView(data, 4);
				}
				return entries.addEntryPair(a, b); // true if new data contains the pair
			}
			else return false;
		}	
	}

	
	public ChannelView getEntries()
	{
		return entries;
	}
	
}
