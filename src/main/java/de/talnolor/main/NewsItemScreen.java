/*
 * Shows the items of one RSS channel and lets the user refresh it, read an item, mark all items
 * read or unsubscribe. Row 0 is the update row and rows 1 to n are the items. When there are no
 * items, a no-messages row follows. For a channel that is not fixed, an unsubscribe row comes
 * last. startFetch asks for internet access, and run then loads and stores the channel through
 * inetAccess. Each change is stored at once, and the channel is committed when the user goes back.
 */
package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.QuestionDialog;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.AlertDialogTask;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.StartScreen;

import java.util.Vector;

/**
 * Darstellung der Details eines RSS-Kanals
 */
public final class NewsItemScreen extends StartScreen implements MenuHandler, ActionListener, ToggleListener, Runnable {

	/**
	 * Set by startFetch and cleared on every exit from run, so run depends on startFetch having
	 * run first.
	 */
	private QuestionDialog inetAccess = null;

    private MenuEntry updateCommand = new MenuEntry(
            MessageStrings.get("CMD_CR_UPDATE"), MenuEntry.ACTION_BAR,
            2);

    private MenuEntry markAllReadCommand = new MenuEntry(
            MessageStrings.get("RSS_MARK_ALL_READED"), MenuEntry.TYPE_SCREEN, 3);

    private TalnolorFragment returnListener;

	private RssChannel channel;


	public NewsItemScreen(TalnolorContext context, TalnolorFragment returnListener, RssChannel channel) {
		super(context);
        AppConfig.setIcon(updateCommand, new ImageButtonDef(talnolorContext, "haf_action_refresh"));
        AppConfig.setIcon(markAllReadCommand, new ImageButtonDef(talnolorContext, "haf_options", "READ"));
		this.returnListener = returnListener;
		this.channel = channel;
		addMenuItem(backCommand);
		addMenuItem(selectCommand);
        addMenuItem(markAllReadCommand);
		setMenuHandler(this);
        setHeader(new JourneyStop(talnolorContext, channel.getIcon(), channel.getTitle(),
        channel.getSummary()));
		buildMenu();
	}

	/**
	 * Items use the same style scheme as the channel list: a single item gets TA_LIST_BUTTON,
	 * otherwise TOP, MEMBER and LAST. The no-messages row is tagged "no select".
	 */
	private void buildMenu() {
		Vector items = new Vector();

		JourneyStop a = new JourneyStop(talnolorContext,
				MessageStrings.get("CMD_CR_UPDATE"),
				MessageStrings.get("RSS_UPDATE_NEWS_HELP"));
		a.setStyle("TA_NEXT");
		items.addElement(a);

		for (int i = 0; i < channel.getItemCount(); i++) {
			RssItem item = channel.getItem(i);

			a = item.toListItem();
			if (channel.getItemCount() == 1) {
				a.setStyle("TA_LIST_BUTTON");
			} else if (i == 0) {
				a.setStyle("TA_LIST_TOP");
			} else if (i == channel.getItemCount() - 1) {
				a.setStyle("TA_LIST_LAST");
			} else {
				a.setStyle("TA_LIST_MEMBER");
			}
			items.addElement(a);
		}
		if(channel.getItemCount() == 0) {
			a = new JourneyStop(talnolorContext,
				MessageStrings.get("RSS_NO_MESSAGES"));
			a.setTag("no select");
			items.addElement(a);
		}
		// Fixed channels get no unsubscribe row. onCommand relies on this when it treats the last
		// row as unsubscribe only for channels that are not fixed.
		if(!channel.isFixed()) {
			a = new JourneyStop(talnolorContext,
				MessageStrings.get("RSS_ABBESTELLEN"), MessageStrings.get("RSS_ABBESTELLEN_HELP"));
			a.setStyle("TA_NEXT");
			items.addElement(a);
		}

		JourneyStop[] ws = new JourneyStop[items.size()];
		items.copyInto(ws);
		setItems(ws);
	}

	private void startFetch() {
		inetAccess = new QuestionDialog(talnolorContext,
				MessageStrings.get("NEWS_FEED_INET_ACCESS"), this, this, 0);
		talnolorContext.getTalnolorApp().show(inetAccess);
	}

	/**
	 * On a load error the channel is locked and stored again, with any failure ignored. Out of
	 * memory shows an error with code 1. If the final store fails, the modified flag is cleared
	 * before the error is shown.
	 */
	public void run() {
		try {
			channel.load(inetAccess.getRequestContext());
		}
		catch(TalnolorError e) {
			e.setErrorMessage(channel.getName() + ": " + e.getErrorMessage());
			talnolorContext.getTalnolorApp().show(e.createErrorDialog(talnolorContext, this, 0));
			// Kanal nach dem Fehler wieder sperren und sichern
			inetAccess = null;
			try {
				channel.lock(true);
				channel.store(true);
			}
			catch(Exception ex) {}
			return;
		}
		catch(OutOfMemoryError e) {
			ConnectionTask task = new ConnectionTask(talnolorContext,
					MessageStrings.get("CAP_ERROR"),
					MessageStrings.get("ERR_HC_NOMEMORY") + ": " +
					channel.getName(),
					this, 1);
			talnolorContext.getTalnolorApp().show(task);
			inetAccess = null;
			return;
		}
		catch(Exception ex) {
			ConnectionTask task = new ConnectionTask(talnolorContext,
				MessageStrings.get("CAP_ERROR"),
				MessageStrings.get("RSS_ERR_RSS_PARSE") +
				": " + channel.getName(),
				this, 0);
			talnolorContext.getTalnolorApp().show(task);
			// Kanal nach dem Fehler wieder sperren und sichern
			inetAccess = null;
			try {
				channel.lock(true);
				channel.store(true);
			}
			catch(Exception e) {}
			return;
		}
		try
		{
			channel.store(true);
		}
		catch(Exception e) {
			channel.setModified(false);
			ConnectionTask task = new ConnectionTask(talnolorContext,
					MessageStrings.get("CAP_ERROR"),
					MessageStrings.get("SYNC_CAP_RMS_ERR"),
					this, 1);
			talnolorContext.getTalnolorApp().show(task);
			inetAccess = null;
			return;
		}
		// Only a load and store that both succeed redraw the content and show this screen again.
		invalidateContentView();
		talnolorContext.getTalnolorApp().show(this, this, 9);
		inetAccess = null;
	}

	public void onCommand(MenuEntry command, TalnolorFragment stack) {
		if(command.equals(backCommand)) {
			channel.commit();
			talnolorContext.getTalnolorApp().show(returnListener, this, 9);
		}
		else if(command.equals(selectCommand)) {
			// Row 0 refreshes. The last row unsubscribes when the channel is not fixed, and any
			// other row is treated as an item. With no items and a non-fixed channel the rows are
			// update, no messages and unsubscribe; row 1 reaches showItem, which returns because
			// there are no items.
			if (getSelectedIndex() == 0)
				startFetch();
            else if (!channel.isFixed() && getSelectedIndex() == getItemCount() - 1) {
				AlertDialogTask dlg = new AlertDialogTask(talnolorContext, this, MessageStrings.get("RSS_CHANNEL_UNSUBSCRIBE_FRAGE"), 0);
				talnolorContext.getTalnolorApp().show(dlg);
			} else {
				showItem();
			}
		}
		else if(command.equals(updateCommand)) {
			// neuesten Inhalte von dem Kanal holen
			startFetch();
		}
		else if(command.equals(markAllReadCommand)) {
            // Marks every item read, then stores the channel once. A store failure shows an error
            // with code 1 and skips the rebuild.
            for (int i = 0; i < channel.getItemCount(); i++) {
                RssItem currentItem = channel.getItem(i);
                channel.markRead(currentItem);
            }
			try {
				channel.store(true);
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
			buildMenu();
		}
	}

	/**
	 * The selected row minus one gives the item. The item is marked read and stored before it is
	 * shown; if storing fails, only an error appears. The text is HTML: the title in bold, then
	 * the description, then a link anchor when the link is not empty.
	 */
	private void showItem() {
		if(channel.getItemCount() == 0 || channel.getItem(getSelectedIndex() -1) == null) {
			return;
		}

		RssItem item = channel.getItem(getSelectedIndex() -1);
		channel.markRead(item);
		try {
			channel.store(true);
		}
		catch(Exception e) {
			talnolorContext.getTalnolorApp().show(
					new ConnectionTask(talnolorContext,
							MessageStrings.get("CAP_ERROR"),
							MessageStrings.get("SYNC_CAP_RMS_ERR"),
							this,
							1));
			inetAccess = null;
			return;
		}

		String desc = "";
		if(item != null) {
			desc = "<b>" + item.getTitle() + "</b><br><br>";
			desc = desc + item.getDescription();
			// link hinzufügen
			if(item.getLink() != null && item.getLink().length() > 0) {
				desc = desc + " <br><br><a href=\"" + item.getLink() +
					"\">" + MessageStrings.get("RSS_OPEN_LINK") +
					"</a>";
			}
		}

		talnolorContext.getTalnolorApp().show(
			new ConnectionTask(talnolorContext,
				MessageStrings.get("CAP_INFO"),
				desc, item.getImage(),
				this, 0));
	}

	public void onResumeContent() {
		// The selection is read before buildMenu replaces the rows. It is restored only if that
		// index still exists.
		int pos = getSelectedIndex();
		buildMenu();
		super.onResumeContent();
		if(pos < getItemCount()) {
			setSelectedIndex(pos);
		}
	}

	/**
	 * Yes unsubscribes, clears the modified flag and stores, ignoring store errors, then returns
	 * to the caller. No shows this screen again.
	 */
	public void onToggle(boolean choice, int controlCode) {
		if(choice) {
			channel.setSubscribed(false);
			channel.setModified(false);
			try {
				channel.store(true);
			}catch(Exception e){}
			talnolorContext.getTalnolorApp().show(returnListener, this, 9);
		}
		else {
			talnolorContext.getTalnolorApp().show(this, this, 9);
		}
	}

	/**
	 * Code 1 returns to returnListener and is used after out-of-memory and storage errors. Code 0
	 * shows this screen again.
	 */
	public void onAction(int controlCode) {
		switch (controlCode) {
		case 0:
			talnolorContext.getTalnolorApp().show(this, this,
					9);
			break;
		case 1:
			talnolorContext.getTalnolorApp().show(returnListener, returnListener,
                    9);
			break;
		}
	}
}
