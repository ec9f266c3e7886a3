/*
 * Lists the RSS channels the app knows and lets the user subscribe, unsubscribe, mark everything
 * read, open a channel or refresh all channels. The list starts from stored channels. A refresh
 * asks for internet access in trigger. run then fetches a channel list from a configured URL and
 * parses it through the callbacks onStart, onResponse and onFinish. After that it loads the
 * content of fixed or subscribed channels and stores each channel. Row 0 of the list is always the
 * update row, so list row i maps to channel i - 1 in the shared channels vector.
 */
package de.talnolor.main;

import de.talnolor.framework.AlertDialogTask;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.DialogPage;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.QuestionDialog;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.StartScreen;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Uebersicht der verfuegbaren und abonnierten RSS-Kanaele
 */
public final class NewsFeedScreen extends StartScreen implements MenuHandler, BoardListener, ActionListener, NetworkCallback, ToggleListener, Runnable {

	/**
	 * The order of this vector sets the row order. It is replaced from storage in the constructor
	 * and on a failed refresh, and the parser refills it in between.
	 */
	private Vector channels = new Vector();

	private MenuEntry subscribeCommand = new MenuEntry(MessageStrings.get("RSS_ABONNIEREN"),
			MenuEntry.ITEM, 2);

	private MenuEntry unsubscribeCommand = new MenuEntry(MessageStrings.get("RSS_ABBESTELLEN"),
			MenuEntry.ITEM, 2);

    private MenuEntry updateCommand = new MenuEntry(
            MessageStrings.get("CMD_CR_UPDATE"), MenuEntry.ACTION_BAR,
            2);

    private MenuEntry markAllReadCommand = new MenuEntry(
            MessageStrings.get("RSS_MARK_ALL_READED"), MenuEntry.TYPE_SCREEN, 3);
	
	/**
	 * Set by onResponse when a parsed channel lacks an id or a link. run then rejects the whole
	 * downloaded list.
	 */
	private boolean invalidChannel;
	
	/**
	 * Created by trigger. run reads its request context and its cancel state, so run needs trigger
	 * to have been called first.
	 */
	private QuestionDialog inetAccess = null;
	
	private boolean firstRun = true;
	
	private TalnolorFragment returnListener;
	
	public NewsFeedScreen(TalnolorContext context, TalnolorFragment returnListener) {
		super(context);
        AppConfig.setIcon(updateCommand, new ImageButtonDef(talnolorContext, "haf_action_refresh"));
        AppConfig.setIcon(markAllReadCommand, new ImageButtonDef(talnolorContext, "haf_options", "READ"));
		this.returnListener = returnListener;
		addMenuItem(backCommand);
		addMenuItem(selectCommand);
		addMenuItem(updateCommand);
		addMenuItem(subscribeCommand);
		addMenuItem(unsubscribeCommand);
		addMenuItem(markAllReadCommand);
		setMenuHandler(this);
        setHeader(new JourneyStop(talnolorContext, TalnolorApp.currentInstance, MessageStrings.get("NEWS_FEED")));
		channels = RssChannel.load(talnolorContext);
	}

	/**
	 * Rebuilds every row from channels: an update row first, then one row per channel. A negative
	 * selection (nothing selected) is treated as 0.
	 */
	private void buildMenu() {
		int selected = getSelectedIndex();
		if(selected < 0) {
			selected = 0;
		}
		Vector items = new Vector();

		JourneyStop a = new JourneyStop(talnolorContext,
						MessageStrings.get("CMD_CR_UPDATE"),
						MessageStrings.get("RSS_UPDATE_CHANNELS_HELP"));
		a.setStyle("TA_NEXT");
		items.addElement(a);
		
		for(int i = 0; i < channels.size(); i++) {
			RssChannel curChannel = (RssChannel)channels.elementAt(i);
			a = curChannel.toListItem();
			// The style depends on position. A lone channel gets TA_LIST_BUTTON; otherwise the
			// first gets TA_LIST_TOP, the last TA_LIST_LAST and the rest TA_LIST_MEMBER. Three
			// channels give TOP, MEMBER, LAST.
			if(channels.size() == 1) {
				a.setStyle("TA_LIST_BUTTON");
			}
			else if(i == 0) {
				a.setStyle("TA_LIST_TOP");
			}
			else if(i == channels.size() -1) {
				a.setStyle("TA_LIST_LAST");
			}
			else {
				a.setStyle("TA_LIST_MEMBER");
			}
			items.addElement(a);
		}
		JourneyStop[] ws = new JourneyStop[items.size()];
		items.copyInto(ws);
		setItems(ws);
		// The old selection is restored only if it still falls inside the rebuilt list, for
		// example after a refresh dropped a channel.
		if(selected < getItemCount()) {
			setSelectedIndex(selected);
		}
	}

	public void onCommand(MenuEntry command, TalnolorFragment stack) {
		if(command.equals(backCommand)) {
            talnolorContext.getTalnolorApp().show(returnListener, this, 9);
		}
		else if(command.equals(subscribeCommand)) {
			// Only rows from 1 upward map to channels, at the selected row minus one.
			if(getSelectedIndex() >= 1) {
				RssChannel channel = (RssChannel)channels.elementAt(getSelectedIndex() -1);
			
				if(!channel.isFixed() && !channel.isSubscribed()) {
					// onToggle uses its controlCode as a channel index, which matches the index
					// passed here.
					AlertDialogTask dlg = new AlertDialogTask(talnolorContext, this,
						MessageStrings.get("RSS_CHANNEL_SUBSCRIBE_FRAGE"),
							getSelectedIndex() -1);

					talnolorContext.getTalnolorApp().show(dlg);
				}
			}						
		}
		else if(command.equals(unsubscribeCommand)) {
			if(getSelectedIndex() >= 1) {
				RssChannel channel = (RssChannel)channels.elementAt(getSelectedIndex() -1);
			
				if(!channel.isFixed() && channel.isSubscribed()) {
					// Fixed channels are never unsubscribed. Store failures are ignored, so the
					// list is rebuilt even if the change was not saved.
					channel.setSubscribed(false);
					channel.setModified(false);				
					try {
						channel.store(true);
					}catch(Exception e){}
					buildMenu();				
				}
			}						
		}
		else if(command.equals(updateCommand)) {
			// neuesten Inhalte von allen Kanaelen holen
			trigger(0);
		}
		else if(command.equals(markAllReadCommand)) {
			// For each channel in turn, marks all its items read, stores it and commits it. A
			// store failure shows an error with code 1 and stops, so later channels stay unchanged
			// and the menu is not rebuilt.
			for (int i = 0; i < channels.size(); i++) {
				RssChannel targetChannel = (RssChannel) channels.get(i);
				for (int j = 0; j < targetChannel.getItemCount(); j++) {
					RssItem currentItem = targetChannel.getItem(j);
					targetChannel.markRead(currentItem);
				}

				try {
					targetChannel.store(true);
				} catch (Exception e) {
					talnolorContext.getTalnolorApp().show(
							new ConnectionTask(talnolorContext,
									MessageStrings.get("CAP_ERROR"),
									MessageStrings.get("SYNC_CAP_RMS_ERR"),
									this,
									1));
					inetAccess = null;
					return;
				}

				targetChannel.commit();
			}
			buildMenu();			
		}
		else if(command.equals(selectCommand)) {
			// Row 0 refreshes. A subscribed channel opens its items with this screen as the return
			// target. An unsubscribed channel goes through the subscribe branch, which does
			// nothing for fixed channels.
			if(getSelectedIndex() == 0) {
				trigger(0);
			}
			else {
				RssChannel channel = (RssChannel)channels.elementAt(getSelectedIndex() -1);
				if(channel.isSubscribed()) {
					talnolorContext.getTalnolorApp().show(new NewsItemScreen(talnolorContext, this, channel), this, 7);
				}
				else {
					onCommand(subscribeCommand, this);
				}
			}
		}
	}

	private void scheduleRefresh() {
		// Schedules a DelayedTask with code 1 on a new Timer with zero delay, so it runs on the
		// timer's thread and not the caller's.
		Timer go = new Timer();
		go.schedule(new DelayedTask(talnolorContext, this,
			1), 0);
	}
	
	/**
	 * controlCode is not used. Each call creates a new access dialog and replaces inetAccess.
	 */
	public void trigger(int controlCode) {
		inetAccess = new QuestionDialog(talnolorContext,
				MessageStrings.get("NEWS_FEED_INET_ACCESS"), this, this, 0);

		talnolorContext.getTalnolorApp().show(inetAccess);
	
	}

	public void run() {
		// With no URL configured, the method only shows the list error at the end.
		String url = UrlBuilder.localizeUrl(talnolorContext,
				talnolorContext.getMainContext().getString(
					"RSS_CHANNEL_LIST_URL"));
	
		if(url != null) {
			// Kanalliste von Server holen und parsen
			try
			{
				// The parser calls back into this object: onStart clears channels, onResponse adds
				// the channels and onFinish redraws.
				MatchParser list = new MatchParser(this);
				
				list.parse(inetAccess.getRequestContext().fetch(url));

				// An incomplete channel entry is turned into a plain Exception so that the handler
				// below restores the stored list and reports a parse error.
				if(invalidChannel) {
					throw new Exception();
				}
			}
			catch(TalnolorError e) {
				if(!inetAccess.isCancelled()) {
					DialogPage dlg = e.createErrorDialog(talnolorContext, this, 0);
					talnolorContext.getTalnolorApp().show(dlg);
				}
				return;
			}
			catch (Exception e) {
				if(!inetAccess.isCancelled()) {
					// Alte Kanalliste aus RMS laden
					channels = RssChannel.load(talnolorContext);
					ConnectionTask task = new ConnectionTask(talnolorContext,
							MessageStrings.get("CAP_ERROR"),
							MessageStrings.get("RSS_ERR_RSS_LIST_PARSE"),
							this, 0);

					talnolorContext.getTalnolorApp().show(task);
				}
				return;
			}

			DialogPage last = null;


			// removeElementAt(i--) drops a failed channel and steps back so the same index is
			// visited again. With A, B, C and B failing at i = 1, i becomes 0 and the next pass
			// handles C at 1. last keeps only the most recent error.
			for(int i = 0; i < channels.size(); i++) {
				// On cancel, the partly processed list is swapped for the stored one and nothing
				// is saved.
				if(inetAccess.isCancelled()) {
					// Alte Kanalliste aus RMS laden
					channels = RssChannel.load(talnolorContext);
					return;
				}

				RssChannel channel = (RssChannel)channels.elementAt(i);
				try {
					channel.lock(false);
				}
				catch(Exception ex)
				{
					// normal bei neuen...
				}
				// Positions start at 1 and follow the order of the new list.
				channel.setPosition(i + 1);
				// Only fixed or subscribed channels load content. The others are still stored
				// below.
				if(channel.isFixed() || channel.isSubscribed()) {
					try {
						channel.load(inetAccess.getRequestContext());
					}
					catch(TalnolorError e) {
						// A channel whose load failed is locked and committed so it stays in the
						// list; if that fails too, it is dropped. The finally block runs in both
						// cases, so the error, prefixed with the channel name, is always kept.
						try {
							channel.lock(true);
							channel.commit();
						}
						catch(Exception ex) {
							channels.removeElementAt(i--);
							continue;
						}
						finally {
							e.setErrorMessage(channel.getName() + ": " + e.getErrorMessage());
							last = e.createErrorDialog(talnolorContext, this, 0);
						}
						continue;
					}
					catch(OutOfMemoryError e) {
						// Running out of memory ends the refresh at once with code 1. The list is
						// not saved and the menu is not rebuilt.
						ConnectionTask task = new ConnectionTask(talnolorContext,
								MessageStrings.get("CAP_ERROR"),
								MessageStrings.get("ERR_HC_NOMEMORY"),
								this, 1);
						talnolorContext.getTalnolorApp().show(task);
						return;
					}
					catch(Exception ex) {
						last = new ConnectionTask(talnolorContext,
								MessageStrings.get("CAP_ERROR"),
								MessageStrings.get("RSS_ERR_RSS_PARSE") +
								": " + channel.getName(),
								this, 0);

						channels.removeElementAt(i--);
						continue;
					}
				}
				try {
					// A store failure removes the channel from the list that is saved below.
					channel.store(true);
				}
				catch(Exception e) {
					last = new ConnectionTask(talnolorContext,
							MessageStrings.get("CAP_ERROR"),
							MessageStrings.get("SYNC_CAP_RMS_ERR"),
							this, 0);
					channels.removeElementAt(i--);
				}
			}

			// Kanalliste ablegen
			RssChannel.save(talnolorContext, channels);
			buildMenu();
			// If several channels failed, only the last recorded error is shown; otherwise this
			// screen is shown again.
			if(last != null) {
				talnolorContext.getTalnolorApp().show(last);
				return;
			}
			talnolorContext.getTalnolorApp().show(this, this, 9);
			return;
		}
		ConnectionTask task = new ConnectionTask(talnolorContext,
				MessageStrings.get("CAP_ERROR"),
				MessageStrings.get("RSS_ERR_RSS_LIST"),
				this, 0);
		talnolorContext.getTalnolorApp().show(task);
	}

	public void onResumeContent() {
		super.onResumeContent();
		buildMenu();
		// firstRun is cleared on every resume, so an empty list triggers the automatic refresh at
		// most once.
		if(channels.size() == 0 && firstRun) {
			// Anfangs keine neuen aber nicht jedesmal
			scheduleRefresh();
		}
		firstRun = false;
	}

	public void onStart() {
		// the fragment's start (UI thread) shares this name with NetworkCallback's start of a
		// channel list (parser, worker thread); only the latter clears the list
		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			super.onStart();
			return;
		}
		// Clearing the list lets the parsed list replace the stored one. Resetting the flag stops
		// a bad entry from an earlier parse from failing this one.
		channels.removeAllElements();
		invalidChannel = false;
	}

	/**
	 * Ignores every tag except newschannel. A missing id or link marks the list invalid, but the
	 * channel is still added. fixed is true only for the exact value true, and icon is optional.
	 * The method always returns false.
	 */
	public boolean onResponse(String stag, Hashtable attr, boolean finished, String data) {
		if(stag != null && stag.equals("newschannel")) {
			RssChannel channel = new RssChannel(talnolorContext, "", "", "");
			Object val = attr.get("id");
			if(val != null) {
				channel.setId((String)val);
			}
			else {
				invalidChannel = true;
			}			
			val = attr.get("fixed");
			if(val != null) {
				channel.setFixed(((String)val).equals("true"));
			}
			else {
				channel.setFixed(false);
			}		
			val = attr.get("link");
			if(val != null) {
				channel.setLink((String)val);
			}
			else {
				invalidChannel = true;
			}			
			val = attr.get("icon");
			if(val != null) {
				channel.icon = (String)val;
			}			
			channels.addElement(channel);
		}
		return false;
	}

	public void onFinish() {
		invalidateContentView();
	}

	/**
	 * This screen is shown again first, whatever the answer. On yes, if storing the subscription
	 * fails, the channel is removed from the list and an error is shown; otherwise a refresh is
	 * scheduled.
	 */
	public void onToggle(boolean choice, int controlCode) {
		talnolorContext.getTalnolorApp().show(this, this, 9);
		if(choice) {
			RssChannel channel = (RssChannel)channels.elementAt(controlCode);
			channel.setSubscribed(true);	
			try {
				channel.store(true);
			}
			catch(Exception e) {
				channels.removeElementAt(controlCode);
				ConnectionTask task = new ConnectionTask(talnolorContext,
						MessageStrings.get("CAP_ERROR"),
						MessageStrings.get("SYNC_CAP_RMS_ERR"),
						this, 0);
				talnolorContext.getTalnolorApp().show(task);
				return;
			}
			scheduleRefresh();
		}
	}

	/**
	 * Code 0 shows this screen again and code 1 returns to returnListener. This class uses code 1
	 * for out-of-memory and for a failed store during mark-all-read.
	 */
	public void onAction(int controlCode) {
		switch(controlCode) {
			case 0:
				talnolorContext.getTalnolorApp().show(this, this, 9);
				break;
			case 1:
                talnolorContext.getTalnolorApp().show(returnListener, this, 9);
				break;
		}
	}
}
