/*
 * Keeps saved routes, each keyed as "origin->destination", across five preference stores and lets
 * the user list, delete and synchronise them. The main store holds a time value and a URL
 * separated by one space. Synchronising fetches that URL, reads a key-value table from it, fetches
 * the download URL named in that table, and passes the data to DataLoader with the resolved
 * locations. syncEntry reports each outcome as "<code> <text>"; performSync parses it, keeps or
 * drops the route, then shows a result page or fills the caller's buffer. Each store change made
 * here also refreshes a shared static timestamp.
 */
package de.talnolor.main;

import de.talnolor.framework.Screen;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.QuestionDialog;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.DialogPage;
import de.talnolor.framework.ConnectionTask;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectionSync extends StartScreen
	implements MenuHandler, ActionListener, Runnable
{

	private static String SYNC_STORE_NAME = MessageStrings.get("MYHAFAS_SYNC");

	/**
	 * Shared by all instances and rewritten with the current time after each store change in this
	 * class, so getLastSyncTime returns 1 until the first such change in this process.
	 */
	private static long lastSyncTime=1L;


	/**
	 * Screen that back, cancel and error navigation return to; performSync also gets it as the
	 * fallback target.
	 */
	private TalnolorFragment parentScreen;
	private TalnolorFragment pendingScreen;
	private MenuEntry syncCommand = new MenuEntry(MessageStrings.get("CMD_SYNC"), MenuEntry.TYPE_SCREEN, 2);
	private MenuEntry deleteCommand = new MenuEntry(MessageStrings.get("CMD_DELETE"), MenuEntry.ACTION, 2);
	private MenuEntry deleteAllCommand = new MenuEntry(MessageStrings.get("CMD_DELETEALL"), MenuEntry.TYPE_SCREEN, 2);
	/**
	 * Kept after the sync command so that run can take its request context; run depends on the
	 * sync command having set it first.
	 */
	private BaseListener syncDialog = null;
	/**
	 * Non-null only while the list is empty; onCommand compares the selected item with it by
	 * reference to tell "create new" apart from a sync selection.
	 */
	private JourneyStop createNewItem = null;

	/**
	 * Numeric prefixes of the string that syncEntry returns and performSync parses; performSync
	 * shows any code without its own branch as "Error Code n".
	 */
	private static final int SYNC_ERROR_OK = 0;
	private static final int SYNC_ERROR_INFO = 1;
	private static final int SYNC_ERROR_NO_SYNC = 2;
	private static final int SYNC_ERROR_NO_RESPONSE = 3;
	private static final int SYNC_ERROR_INVALID = 4;
	private static final int SYNC_ERROR_NO_DATA = 6;
	private static final int SYNC_ERROR_NOT_YET = 7;
	private static final int SYNC_ERROR_DOWNLOAD = 8;
	private static final int SYNC_ERROR_RMS = 9;
	private static final int SYNC_ERROR_SRV = 10;
	private static final int SYNC_ERROR_TOOMUCH = 11;


	public ConnectionSync(TalnolorContext context, TalnolorFragment prev)
	{
		super(context);

		AppConfig.setIcon(deleteAllCommand,new ImageButtonDef(talnolorContext,"haf_options","DELETE"));
		AppConfig.setIcon(syncCommand,new ImageButtonDef(talnolorContext,"haf_options","REFRESH"));

		parentScreen = prev;

		addMenuItem(selectCommand);
		addMenuItem(backCommand);
		addMenuItem(syncCommand);
		addMenuItem(deleteCommand);
		addMenuItem(deleteAllCommand);
		setMenuHandler(this);

		// Runs before the header and extra item are set, so the list already reflects stores with
		// invalid routes removed.
		updateConnectionList();

		setHeader(new JourneyStop(talnolorContext,MessageStrings.get("LIST_INIT")));
		addItem(new JourneyStop(talnolorContext,TalnolorApp.currentInstance,MessageStrings.get("REQ_SYNC")));
	}


	private static PrefStore getRequestMap(TalnolorContext talnolorContext)
	{
		return PrefStore.open(talnolorContext,"hafasrequestmap");
	}

	private static PrefStore getRequestMapFrom(TalnolorContext talnolorContext)
	{
		return PrefStore.open(talnolorContext,"hafasrequestmapfrom");
	}

	private static PrefStore getRequestMapTo(TalnolorContext talnolorContext)
	{
		return PrefStore.open(talnolorContext,"hafasrequestmapto");
	}

	private static PrefStore getRequestCheck(TalnolorContext talnolorContext)
	{
		return PrefStore.open(talnolorContext,"hafasrequestcheck");
	}

	private static PrefStore getRequestMapDummy(TalnolorContext talnolorContext)
	{
		return PrefStore.open(talnolorContext,"hafasrequestmapdummy");
	}

	/**
	 * A route counts as invalid if a non-dummy origin or destination no longer resolves, if it has
	 * no stored description, or if any check throws. Keys are gathered first and removed
	 * afterwards, so the store is not changed while its keys are enumerated.
	 */
	public void removeInvalidEntries()
	{
		Vector<String> invalidEntries = new Vector<>();

		Enumeration<String> enumeration = getRequestMap(talnolorContext).keys();
		while (enumeration.hasMoreElements())
		{
			String currentEntry = enumeration.nextElement();
			boolean isValid = false;

			try
			{
				isValid = true;
				// The dummy store is looked up by location name, not by route key, so a name
				// marked there skips resolution and counts as valid.
				if (getRequestMapDummy(talnolorContext).get(getRequestMapFrom(talnolorContext).get(currentEntry)) == null)
				{
					Location sync = LocationResolver.resolve(talnolorContext, getRequestMapFrom(talnolorContext).get(currentEntry));
					if (sync == null)
						isValid = false;
				}
				if (getRequestMapDummy(talnolorContext).get(getRequestMapTo(talnolorContext).get(currentEntry)) == null)
				{
					Location sync = LocationResolver.resolve(talnolorContext, getRequestMapTo(talnolorContext).get(currentEntry));
					if (sync == null)
						isValid = false;
				}
				if (getRequestCheck(talnolorContext).get(currentEntry) == null)
					isValid = false;
			}
			catch (Throwable th)
			{
				isValid = false;
			}

			if (!isValid)
			{
				invalidEntries.addElement(currentEntry);
			}
		}

		enumeration = invalidEntries.elements();
		while (enumeration.hasMoreElements())
		{
			String currentEntry = enumeration.nextElement();

			getRequestMap(talnolorContext).remove(currentEntry);
			getRequestMapFrom(talnolorContext).remove(currentEntry);
			getRequestMapTo(talnolorContext).remove(currentEntry);
			getRequestCheck(talnolorContext).remove(currentEntry);
			getRequestMapDummy(talnolorContext).remove(currentEntry);

			// Runs once per removed route, so the timestamp changes only when something was
			// actually dropped.
			lastSyncTime = System.currentTimeMillis();
		}
	}

    /**
     * Builds the visible list from the main store. Each value's leading number before the first
     * space becomes a time label such as "12:30: A->B", and the key is kept so delete can find the
     * route.
     */
    private void updateConnectionList()
    {
		removeInvalidEntries();

    	Vector items = new Vector();

		Enumeration enumeration = getRequestMap(talnolorContext).keys();
		int index = 0;
		while (enumeration.hasMoreElements())
		{
			String currentEntry = (String)enumeration.nextElement();
			String entry = getRequestMap(talnolorContext).get(currentEntry);
			int pos = entry.indexOf(' ');

			// Values without a space, or with the space at position 0, produce no row, yet index
			// still advances, so first and last styles follow store positions rather than shown
			// rows.
			if (pos>0)
			{
				String od = entry.substring(0,pos);
				TimeOfDay d = new TimeOfDay();

				d.setValue(Long.parseLong(od));

				JourneyStop item = new JourneyStop(talnolorContext,MessageStrings.formatTime(d)+": "+currentEntry);
				item.setKey(currentEntry);
				item.setValue(currentEntry);

				// Positional styling: one stored route gives a standalone button; otherwise the
				// first is TA_LIST_TOP, the last TA_LIST_LAST and the rest TA_LIST_MEMBER. With 3
				// routes, indexes 0, 1, 2 get top, member, last.
				if (getRequestMap(talnolorContext).size()==1)
				{
					item.setStyle("TA_LIST_BUTTON");
				}
				else if (index==0)
				{
					item.setStyle("TA_LIST_TOP");
				}
				else if (index==getRequestMap(talnolorContext).size()-1)
				{
					item.setStyle("TA_LIST_LAST");
				}
				else
				{
					item.setStyle("TA_LIST_MEMBER");
				}

				items.addElement(item);
			}

			index++;
		}

		// Empty list: a placeholder line, a separator and the create-new button. Only the button
		// is selectable, because the other two carry the value "no select".
		if (items.size()==0)
		{
			JourneyStop item = new JourneyStop(talnolorContext,MessageStrings.get("LIST_INIT"));
			item.setValue("no select");
			items.addElement(item);

			item = new JourneyStop(talnolorContext,"");
			item.setValue("no select");
			item.setStyle("TA_SEPARATOR");
			items.addElement(item);

			createNewItem = new JourneyStop(talnolorContext,MessageStrings.get("CREATE_NEW_CONN"));
			createNewItem.setStyle("TA_BUTTON_TYPE2");
			items.addElement(createNewItem);
		}
		else
		{
			// Cleared so a stale button reference cannot match a selection once routes exist.
			createNewItem = null;

			JourneyStop item = new JourneyStop(talnolorContext,MessageStrings.get("SYNC_KLICK"));
			item.setStyle("TA_LIST_INFO");
			item.setValue("no select");
			item.setEmphasized(true);
			items.addElement(item);
		}

		JourneyStop[] r = new JourneyStop[items.size()];
		items.copyInto(r);

		setItems(r);
    }

	/**
	 * Writes one route across the stores under "from->to". For example from "A", to "B", time
	 * value 1234 and url "u" give key "A->B" with main value "1234 u". A false fromOK or toOK
	 * marks that location name in the dummy store, so later resolution is skipped for it.
	 */
	private static void storeConnection(TalnolorContext talnolorContext, TimeOfDay d, String from, String to, String url, String description, boolean fromOK, boolean toOK)
	{
		String conn = from+"->"+to;

		getRequestMap(talnolorContext).put(conn, d.getValue()+" "+url);
		getRequestMapFrom(talnolorContext).put(conn, from);
		getRequestMapTo(talnolorContext).put(conn, to);
		getRequestCheck(talnolorContext).put(conn, description);

		if (!fromOK)
		{
			getRequestMapDummy(talnolorContext).put(from, "dummy");
		}
		if (!toOK)
		{
			getRequestMapDummy(talnolorContext).put(to, "dummy");
		}

		lastSyncTime = System.currentTimeMillis();
	}

	private static void storeConnectionDefault(TalnolorContext talnolorContext, TimeOfDay d, String from, String to, String url, String description)
	{
		storeConnection(talnolorContext, d, from, to, url, description, true, true);
	}

    /**
     * Dispatch is by reference to the menu entries created in the field initialisers; select means
     * "create new" only when the create item is selected, and otherwise it asks to sync like the
     * sync command.
     */
    @Override
    public void onCommand(MenuEntry command, TalnolorFragment source)
    {
        if (command==backCommand)
        {
        	talnolorContext.getTalnolorApp().show(parentScreen,null,9);
        }
        else if (command==selectCommand && getSelectedItem() == createNewItem)
        {
        	talnolorContext.getTalnolorApp().showScreen(new ConnectionRequestScreen(talnolorContext),null,"connection",12);
        }
        else if ((command==syncCommand) || (command==selectCommand))
        {
			// The screen passes itself twice, and run later uses this dialog's request context to
			// perform the sync.
			syncDialog = new QuestionDialog(talnolorContext, MessageStrings.get("SYNC_ASK_SYNC"), this, this,0);

			talnolorContext.getTalnolorApp().show((DialogPage)syncDialog);
        }
        else if (command==deleteCommand)
        {
        	JourneyStop selectedItem = getSelectedItem();
        	// Placeholder rows have no key, so delete ignores them.
        	if (selectedItem != null && selectedItem.getKey() != null)
        	{
        		String key = selectedItem.getKey();
        		getRequestMap(talnolorContext).remove(key);
				getRequestMapFrom(talnolorContext).remove(key);
				getRequestMapTo(talnolorContext).remove(key);
				getRequestCheck(talnolorContext).remove(key);
				getRequestMapDummy(talnolorContext).remove(key);

				updateConnectionList();

				lastSyncTime = System.currentTimeMillis();
        	}
        }
        else if (command==deleteAllCommand)
        {
			// The description store is not cleared here; removeInvalidEntries only scans keys of
			// the main store.
			getRequestMap(talnolorContext).clear();
			getRequestMapFrom(talnolorContext).clear();
			getRequestMapTo(talnolorContext).clear();
			getRequestMapDummy(talnolorContext).clear();

        	updateConnectionList();

			lastSyncTime = System.currentTimeMillis();
        }
    }

    /**
     * Syncs every stored route (no search, no info buffer) and returns to parentScreen or a fresh
     * list.
     */
    @Override
    public void run()
    {
    	performSync(talnolorContext,syncDialog.getRequestContext(),parentScreen,null,null);
    }

	/**
	 * Syncs all stored routes when search is null, otherwise only the route built from the
	 * search's origin and destination names. Returns true only when info is given, after writing
	 * the message into it; otherwise it posts a result page and returns false. Errors and
	 * cancellation return false at once and skip the summary.
	 */
	public static boolean performSync(TalnolorContext talnolorContext, RequestContext req, TalnolorFragment prev, SearchRequest search, StringBuffer info)
	{
		// if request was cancelled then return immediately
		if (req.isCancelled())
			return false;

		String[] entries;
		if (search == null)
		{
			entries = new String[getRequestMap(talnolorContext).size()];

			Enumeration e = getRequestMap(talnolorContext).keys();
			int i = 0;
			while (e.hasMoreElements())
			{
				entries[i] = (String)e.nextElement();
				i++;
			}
		}
		else
		{
			// If the map does not report this key, entries is empty, the loop does nothing and the
			// summary has no per-route lines.
			String entry = search.getOrigin().getName()+"->"+search.getDestination().getName();
			if (getRequestMap(talnolorContext).contains(entry))
			{
				entries = new String[1];
				entries[0] = entry;
			}
			else
			{
				entries = new String[0];
			}
		}

		String stats = "";
		String error = "";
		String stateMsg = "";

		for (int i=0; i<entries.length;i++)
		{
			String currentEntry = entries[i];

			try
			{
				if (req.isCancelled())
				{
					return false;
				}

				// A cancel inside syncEntry returns "", which the parsing below treats as success.
				error = syncEntry(talnolorContext, currentEntry, req);
			}
			catch (TalnolorError talnolorError)
			{
				if (req.isCancelled())
					return false;

				// A TalnolorError ends the whole run with its own dialog, leading back to prev;
				// routes after this one stay unsynced.
				talnolorContext.getTalnolorApp().show(talnolorError.createErrorDialog(talnolorContext, new NavigateAction(talnolorContext,prev,null,9),0));
				return false;
			}
			catch (Exception any)
			{
				if (req.isCancelled())
					return false;

				talnolorContext.getTalnolorApp().show(
					new ConnectionTask(talnolorContext,de.talnolor.framework.MessageStrings.get("CAP_ERROR"),any.toString(),new NavigateAction(talnolorContext,prev,null,9),0));
				return false;
			}
			// An empty or space-free result (for example "" after a cancel) gives code 0 and is
			// treated as success, which keeps the entry.
			int pos = error.indexOf(' ');
			int code;
			if (pos > 0)
			{
				 // Example: "7 Not ready 12:30" gives code 7 and error text "Not ready 12:30".
				 code = Integer.parseInt(error.substring(0,pos));
				 error = error.substring(pos+1);
			}
			else
			{
				code = 0;
			}

			// Every failure except info and not-yet drops the entry from all five stores and ends
			// the sync for that route; a synced route stays, to be updated later.
			boolean delete = true;
			if (code == SYNC_ERROR_INFO)
			{
				stateMsg = MessageStrings.get("CAP_INFO");
				delete = false;
			}
			else if (code == SYNC_ERROR_NOT_YET)
			{
				stateMsg = MessageStrings.get("SYNC_CAP_NOT_READY");
				delete = false;
			}
			else if (code == SYNC_ERROR_DOWNLOAD)
			{
				stateMsg = MessageStrings.get("SYNC_CAP_DOWNLOAD_ERROR");
			}
			else if (code == SYNC_ERROR_RMS)
			{
				stateMsg = MessageStrings.get("SYNC_CAP_RMS_ERR");
			}
			else if (code == SYNC_ERROR_TOOMUCH)
			{
				stateMsg = MessageStrings.get("SYNC_TOOMUCH_ERR");
			}
			else if (code == SYNC_ERROR_OK)
			{
				stateMsg = MessageStrings.get("SYNC_CAP_SUCCESS");
				delete = false;

				// from and to are read here, but the two dummy checks below have empty bodies and
				// change nothing.
				String from = getRequestMapFrom(talnolorContext).get(currentEntry);
				String to = getRequestMapTo(talnolorContext).get(currentEntry);

				if (getRequestMapDummy(talnolorContext).get(from)!=null)
				{
				}
				if (getRequestMapDummy(talnolorContext).get(to)!=null)
				{
				}

				// Cleared so the result message for a synced route shows only the success caption.
				error = "";
			}
			else if (code == SYNC_ERROR_SRV)
			{
				stateMsg = MessageStrings.get("SYNC_CAP_SRV_ERR");
			}
			else
			{
				stateMsg = "Error Code "+code;
			}

			if (delete)
			{
				getRequestMap(talnolorContext).remove(currentEntry);
				getRequestMapFrom(talnolorContext).remove(currentEntry);
				getRequestMapTo(talnolorContext).remove(currentEntry);
				getRequestCheck(talnolorContext).remove(currentEntry);
				getRequestMapDummy(talnolorContext).remove(currentEntry);

				lastSyncTime = System.currentTimeMillis();
			}

			// Builds one summary line per route, for example "A->B: <caption> <text>" followed by
			// a blank line.
			stats += currentEntry+": "+stateMsg+' '+error+"\n\n";
		}

		TalnolorFragment newScreen = prev;

		// return to the sync list while entries remain
		if (search == null && info == null && !getRequestMap(talnolorContext).isEmpty())
		{
			// Only when the list screen would end up showing routes; a search sync or an
			// info-buffer call keeps prev as the target.
			newScreen = new ConnectionSync(talnolorContext, prev);

			if (Screen.tablet)
			{
				newScreen.setTitle(MessageStrings.get("REQ_SYNC"));
			}
		}

		String msg;
		// A single route shows only its own caption and text; zero or several routes get the
		// summary heading with one block per route.
		if (entries.length==1)
		{
			msg=stateMsg+' '+error;
		}
		else
		{
			msg = MessageStrings.get("SYNC_CAP_SUMMARY")+"\n\n"+stats;
		}

		if (info!=null)
		{
			info.setLength(0);
			info.append(msg);
		}
        else
        {
			// show the result page
			ConnectionTask newPage = new ConnectionTask(talnolorContext,MessageStrings.get("CAP_INFO"),msg, new NavigateAction(talnolorContext,newScreen,null,9,Screen.tablet && newScreen instanceof ConnectionSync), 0);

			// Posted rather than shown directly; on tablets the navigation also gets a flag that
			// is true when the target is a new list screen.
			talnolorContext.getTalnolorApp().postPage(newPage);

			return false;
        }

		return true;
	}


	/**
	 * Two-step fetch: the stored URL returns a key-value table, and its "url" entry is fetched as
	 * the data, which is then saved. Returns "<code> <text>", or "" if cancelled between steps.
	 * OutOfMemoryError during either fetch gives code 11 with the error's message.
	 */
	protected static String syncEntry(TalnolorContext talnolorContext, String entry, RequestContext req) throws TalnolorError
	{
		String entryStr = getRequestMap(talnolorContext).get(entry);

		int pos = entryStr.indexOf(' ');
		int errorCode = SYNC_ERROR_OK;
		if (pos < 0)
			errorCode = SYNC_ERROR_NO_SYNC;

		String error = "";
		// When there is no space, pos is -1 and this takes the whole value, but code 2 has already
		// been set, so nothing is fetched.
		String newUrl = entryStr.substring(pos+1,entryStr.length());

		byte[] data = null;
        Hashtable h = null;

		// get the version url from the stored url
		if (errorCode == SYNC_ERROR_OK)
		{
			try
			{
				data = req.fetch(newUrl);
			}
			catch (OutOfMemoryError oom)
			{
				return SYNC_ERROR_TOOMUCH+" "+oom.getMessage();
			}

			h = BoardFormat.parseTable(data);
			if (h==null)
			{
				error = MessageStrings.get("SYNC_NORESP");
				errorCode = SYNC_ERROR_NO_RESPONSE;
			}
			else if (h.containsKey("time"))
			{
				String time = (String)h.get("time");

				TimeOfDay d = TimeOfDay.parse(time);

				error = MessageStrings.get("SYNC_NOTYET")+" "+MessageStrings.formatTime(d);

				getRequestMap(talnolorContext).put(entry, d.getValue()+" "+newUrl);
				lastSyncTime = System.currentTimeMillis();

				errorCode = SYNC_ERROR_NOT_YET;
			}
			else if (h.containsKey("error"))
			{
				// The table is only accepted when it has an "error" entry equal to 0, because a
				// table with neither "time" nor "error" falls into the invalid branch below. A
				// non-zero value picks the message key "TALNOLOR_SERVER_ERROR_" plus that number.
				int res = Integer.parseInt(((String)h.get("error")).trim());

				if (res!=0)
				{
					// the server reported an error
					errorCode = SYNC_ERROR_SRV;
					error = MessageStrings.get("TALNOLOR_SERVER_ERROR_"+res);
				}
			}
			else if (!(h.containsKey("error") && h.containsKey("url")))
			{
				error = MessageStrings.get("SYNC_INVALID");
				errorCode = SYNC_ERROR_INVALID;
			}
		}

		// check if request was cancelled
		if (req.isCancelled())
		{
			return "";
		}

		// get the download url from the version
		String url2 = null;
		if (errorCode == SYNC_ERROR_OK)
		{
			url2 = (String)h.get("url");

			try
			{
				data = req.fetch(url2);
			}
			catch (OutOfMemoryError oom)
			{
				return SYNC_ERROR_TOOMUCH+" "+oom.getMessage();
			}

			// check if request was cancelled
			if (req.isCancelled())
			{
				return "";
			}

			if (data==null)
			{
				error = MessageStrings.get("SYNC_NODATA");
				errorCode = SYNC_ERROR_NO_DATA;
			}
		}

		if (errorCode != SYNC_ERROR_OK)
		{
			// A table holding "time" ends up as not-yet here whatever code it reached; the result
			// matches the earlier branch, keeping the stored URL and refreshing the time.
			if (h != null && h.containsKey("time"))
			{
				String time = (String)h.get("time");

				url2 = entryStr.substring(pos+1,entryStr.length());
				TimeOfDay d = TimeOfDay.parse(time);

				error = MessageStrings.get("SYNC_NOTYET")+" "+MessageStrings.formatTime(d);

				getRequestMap(talnolorContext).put(entry, d.getValue()+" "+url2);
				lastSyncTime = System.currentTimeMillis();

				errorCode = SYNC_ERROR_NOT_YET;
			}
		}
		else
		{
            try
            {
            	Location from;
	            // Dummy-marked locations are not resolved; they become a Location named as stored,
	            // with id "-1" and type 99, so saving works without a lookup.
	            if (getRequestMapDummy(talnolorContext).get(getRequestMapFrom(talnolorContext).get(entry))==null)
	            {
	            	from = LocationResolver.resolve(talnolorContext,getRequestMapFrom(talnolorContext).get(entry));
	            }
	            else
	            {
	            	from = new Location(getRequestMapFrom(talnolorContext).get(entry),"-1");
	            	from.setLocType(99);
	            }

            	Location to;
	            if (getRequestMapDummy(talnolorContext).get(getRequestMapTo(talnolorContext).get(entry))==null)
	            {
	            	to = LocationResolver.resolve(talnolorContext,getRequestMapTo(talnolorContext).get(entry));
	            }
	            else
	            {
	            	to = new Location(getRequestMapTo(talnolorContext).get(entry),"-1");
	            	to.setLocType(99);
	            }

            	DataLoader.save(talnolorContext,from,to,data);
	        }
            catch (Throwable t)
            {
				// Any failure while resolving or saving, not only storage ones, is reported as
				// code 9 with the throwable's text appended.
				error = MessageStrings.get("SYNC_CAP_RMS_ERR")+" "+MessageStrings.get("SYNC_TOOMUCH_ERR")+" "+t.toString();
				t.printStackTrace();
				errorCode = SYNC_ERROR_RMS;
	        }
		}

		return errorCode+" "+error;
	}

	/**
	 * Removes the route built from the request's origin and destination names from all five
	 * stores, keyed the same way as storeConnection.
	 */
	public static void removeConnection(TalnolorContext talnolorContext, SearchRequest req)
	{
		String key = req.getOrigin().getName()+"->"+req.getDestination().getName();

		getRequestMap(talnolorContext).remove(key);
		getRequestMapFrom(talnolorContext).remove(key);
		getRequestMapTo(talnolorContext).remove(key);
		getRequestCheck(talnolorContext).remove(key);
		getRequestMapDummy(talnolorContext).remove(key);

		lastSyncTime = System.currentTimeMillis();
	}

	/**
	 * A route counts as synced only if the main map reports the key and the request's current
	 * description equals the one stored at save time; a changed description makes it false.
	 */
	public static boolean isConnectionSynced(TalnolorContext talnolorContext, SearchRequest req)
	{
		String key = req.getOrigin().getName()+"->"+req.getDestination().getName();

		boolean result = getRequestMap(talnolorContext).contains(key);
		if (result)
		{
			String param = req.getDescription(talnolorContext);
			String param2 = getRequestCheck(talnolorContext).get(key);

			if (!param.equals(param2))
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns the formatted stored time for the request's route, or "" when no entry exists or its
	 * value has no leading number before a space.
	 */
	public static String getConnectionTimeText(TalnolorContext talnolorContext, SearchRequest req)
	{
		String url = getRequestMap(talnolorContext).get(req.getOrigin().getName()+"->"+req.getDestination().getName());
		String result = "";
		if (url==null)
		{
			result = "";
		}
		else
		{
			int pos = url.indexOf(' ');
			if (pos > 0)
			{
				String od = url.substring(0,pos);
				TimeOfDay d = new TimeOfDay();

				d.setValue(Long.parseLong(od));

				result = MessageStrings.formatTime(d);
			}
		}

		return result;
	}

	/**
	 * Button 0 stays on this screen and button 1 returns to parentScreen; both pass this screen
	 * along with navigation code 9, and other values do nothing.
	 */
	@Override
	public void onAction(int button)
	{
		switch (button)
		{
			case 0	:
			{
				talnolorContext.getTalnolorApp().show(this, this,9);
				break;
			}

			case 1	:
			{
	        	talnolorContext.getTalnolorApp().show(parentScreen, this,9);
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Mode 0 stores both locations for normal resolution; mode 1 marks the destination name as a
	 * dummy, so sync builds it as a placeholder instead of resolving it. Other modes store
	 * nothing. The description argument becomes the stored URL, and the request's own description
	 * becomes the check value.
	 */
	public static void addConnectionEntry(TalnolorContext talnolorContext, SearchRequest request, String description, TimeOfDay time)
	{
		if (request.getMode() == 0)
		{
			ConnectionSync.storeConnectionDefault(talnolorContext,
			                                      time,
			                                      request.getOrigin().getName(),
			                                      request.getDestination().getName(),
			                                      description,
			                                      request.getDescription(talnolorContext));
		}
		else if (request.getMode() == 1)
		{
			ConnectionSync.storeConnection(talnolorContext,
			                               time,
			                               request.getOrigin().getName(),
			                               request.getDestination().getName(),
			                               description,
			                               request.getDescription(talnolorContext),
			                               true,
			                               false);
		}
	}

	public static long getLastSyncTime()
	{
		return lastSyncTime;
	}

}
