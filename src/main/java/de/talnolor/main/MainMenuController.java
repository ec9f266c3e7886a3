/*
 * Builds the optional main-menu entries and turns a selected entry into the matching screen, stack
 * or dialog. addItems must run before the handlers that reuse the stored menu fragment: the config
 * screen, the help page and the quit-dialog answer all take it as parent or return target. The
 * info entry shows a help page whose URL is built from configuration keys when a help server is
 * configured. Otherwise it shows a local about dialog instead. Both paths bind a link target that
 * opens the license notices in a dialog. The class is also the listener for its own quit
 * confirmation.
 */
package de.talnolor.main;

import de.talnolor.framework.AlertDialogTask;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PlanManager;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.ViewFactory;
import de.talnolor.framework.WebContentScreen;

/**
 * Main menu entries and the actions taken when one of them is selected
 */
public class MainMenuController implements ToggleListener {

    /**
     * Each entry pairs a localized label with a type and a numeric id; onItemSelected identifies
     * the chosen entry by comparing it with these fields through equals.
     */
    public final MenuEntry titleItem = new MenuEntry(MessageStrings.get("CR_TITEL"), MenuEntry.TYPE_SCREEN, 31);
    public final MenuEntry favoritesItem = new MenuEntry(MessageStrings.get("FAVORITEN"), MenuEntry.TYPE_SCREEN, 32);
    public final MenuEntry historyItem = new MenuEntry(MessageStrings.get("HISTORY"), MenuEntry.TYPE_SCREEN, 33);
    public final MenuEntry localRequestItem = new MenuEntry(MessageStrings.get("REQ_LOCAL"), MenuEntry.TYPE_SCREEN, 34);
    public final MenuEntry anabTitleItem = new MenuEntry(MessageStrings.get("ANAB_TITLE"), MenuEntry.TYPE_SCREEN, 35);
    public final MenuEntry newsFeedItem = new MenuEntry(MessageStrings.get("NEWS_FEED_HM"), MenuEntry.TYPE_SCREEN, 36);
    public final MenuEntry configItem = new MenuEntry(MessageStrings.get("REQ_CONF"), MenuEntry.TYPE_SCREEN, 37);
    public final MenuEntry infoItem = new MenuEntry(MessageStrings.get("REQ_INFO"), MenuEntry.TYPE_SCREEN, 38);
    public final MenuEntry lastSotItem = new MenuEntry(MessageStrings.get("SOT_LAST"), MenuEntry.TYPE_SCREEN, 38);
    public final MenuEntry quitItem = new MenuEntry(MessageStrings.get("CMD_QUIT"), MenuEntry.TYPE_SCREEN, 39);
    public final MenuEntry myTrainItem = new MenuEntry(MessageStrings.get("MY_TRAIN"), MenuEntry.ITEM, 40);

    /**
     * Set only by addItems and reused as parent or return target by later handlers, so it stays
     * null until addItems has run.
     */
    private TalnolorFragment menu;

    TalnolorContext context;

    /**
     * Instantiates the main menu even though it might not have any menupoints
     */
    public MainMenuController(TalnolorContext context) {
        this.context = context;
    }

    /**
     * Adds the menu items to the given menu depending on the configuration
     */
    public void addItems(TalnolorFragment m) {
        // Icons are attached to these entries whether or not they end up in the menu.
        AppConfig.setIcon(configItem, new ImageButtonDef(context, "haf_options", "CONFIG"));
        AppConfig.setIcon(infoItem, new ImageButtonDef(context, "haf_options", "INFO"));
        AppConfig.setIcon(lastSotItem, new ImageButtonDef(context, "haf_options", "LASTSOT"));

        AppConfig.setIcon(myTrainItem, new ImageButtonDef(context, "haf_menu_mytrain_inactive"));

        // Each optional entry has its own configuration switch, checked independently in this
        // order, which fixes the order of the added items.
        if (context.getMainContext().showSettingsInMenu()) {
            m.addMenuItem(configItem);
        }

        if (context.getMainContext().showInfoInMenu()) {
            m.addMenuItem(infoItem);
        }
        
        // Only the presence of this key matters here; its value is not read.
        if(context.getMainContext().hasKey("URL_TALNOLOR_KEY_REK")){
            m.addMenuItem(lastSotItem);
        }
        
        
        // Only the exact value "1" enables this entry, and it is never added to a menu that is a
        // MyTrainScreen.
        if ("1".equals(context.getMainContext().getValue("TRAININFO_SHOW_TAKE_AS_MY_TRAIN"))
           && !(m instanceof MyTrainScreen)) {
        	m.addMenuItem(myTrainItem);
        }

        // Stored after the items are added, so menu refers to the fragment that was just filled.
        this.menu = m;
    }

    /**
     * User selected one of the menu point: Take the right action
     * @param entry The selected menu entry container
     */
    public void onItemSelected(MenuEntry entry) {
        // Entries are told apart by equals in a fixed order, so the first matching field decides
        // the action.
        if (entry.equals(titleItem)) {
            context.getTalnolorApp().openStack("connection");
        } else if (entry.equals(configItem)) {
            context.getTalnolorApp().showScreen(new Capabilities(context, menu), null, 7);
        } else if (entry.equals(lastSotItem)) {
            
            // The last saved search comes from the "alternatives" store as two byte entries, the
            // request under "rp" and the plan under a second key. Both must be present, otherwise
            // a dialog reports that no last result exists.
            PrefStore store = PrefStore.open(context, "alternatives");
            byte[] rp = store.getBytes("rp");
           
            byte[] plan = store.getBytes("hafasplan");

            if (rp != null && plan != null) {
                try {
                    // The request is parsed and then round-tripped through serialize into a second
                    // object. That copy, shown in the request screen, has its time cleared and is
                    // made read-only, while the original still drives result building.
                    SearchRequest req = new SearchRequest(rp);
                    SearchRequest newReq = new SearchRequest(req.serialize());
                    newReq.setTime((TimeOfDay) null);
                    newReq.setEditable(false);
                    ConnectionRequestScreen reqScreen = new ConnectionRequestScreen(context);
                    reqScreen.setRequest(newReq);

                    // Connections are rebuilt from the stored plan bytes, and the same result is
                    // handed both to the list and to the overview.
                    ResultBuilder result = new ResultBuilder(req, new ByteReader(plan), null);

                    ConnectionList connList = new ConnectionList(req, result, null, null);

                    ConnectionOverview connOv = new ConnectionOverview(context, connList, reqScreen);

                    connList.setConnections(result.getConnections());
                    connOv.setConnections(result.getConnections());

                    // The request screen is shown first, so the overview opened next on the
                    // "connection" stack is placed on top of it with the request screen as its
                    // parent.
                    context.getTalnolorApp().showScreen(reqScreen, null, "connection", 0xc);
                    context.getTalnolorApp().openPage(connOv, reqScreen, "connection", 7, true);

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                context.getTalnolorApp().showDialog(
                        new ConnectionTask(context, MessageStrings.get("SOT_LAST"), MessageStrings.get("SOT_NO_LAST"),
                                new NavigateAction(context, context.getTalnolorApp().getVisiblePage(true), null, 9), 0));
            }
        } else if (entry.equals(localRequestItem)) {
            Location start = new Location();
            start.setLocType(98);
            context.getTalnolorApp().openStack("location");
        } else if (entry.equals(anabTitleItem)) {
            context.getTalnolorApp().openStack("departure");
        } else {
            // The info check stands outside the chain below, so after showHelp the chain is still
            // evaluated for the same entry.
            if (entry.equals(infoItem)) {
                showHelp();
            }

            if (entry.equals(myTrainItem)) {
            	context.getTalnolorApp().openStack("my_train");
            } else if (entry.equals(favoritesItem)) {
                // Favorites and history use the same list screen on the "favorites" stack, told
                // apart by the third constructor argument: 2 for favorites, 1 for history.
                FavoritesListScreen fs = new FavoritesListScreen(context, 0, 2, null);
                context.getTalnolorApp().showScreen(fs, null, "favorites", 0xc);
            } else if (entry.equals(historyItem)) {
                FavoritesListScreen fs = new FavoritesListScreen(context, 0, 1, null);
                context.getTalnolorApp().showScreen(fs, null, "favorites", 0xc);
            } else if (entry.equals(newsFeedItem)) {
                context.getTalnolorApp().openStack("news");
            } else if (entry.equals(quitItem)) {
                showQuitDialog();
            }
        }
    }

    /**
     * Displays an "Are you sure?"-dialog to quit
     */
    public void showQuitDialog() {
        // This controller is passed as the dialog's listener, so the answer arrives in onToggle.
        AlertDialogTask dialog = new AlertDialogTask(context, this, MessageStrings
                .get("ASK_QUIT"), 0, MessageStrings.get("CMD_YES"), MessageStrings
                .get("CMD_NO"));
        context.getTalnolorApp().showDialog(dialog);
    }

    /**
     * Handles the answer of the quit dialog: quits on confirmation, otherwise returns to the menu
     */
    @Override
    public void onToggle(boolean enable, int toggleIndex) {
        if (enable) {
            context.getTalnolorApp().finishApp();

        } else {
            // Shows the stored menu fragment again, which is null if addItems never ran.
            context.getTalnolorApp().showScreen(menu, null, 9);
        }
    }

    /**
     * Help menupoint has been pressed. Check for server parameters and display the server generated
     * help page if possible
     */
    public void showHelp() {
        // The URL uses https with the configured server and document. Numbered key/value pairs
        // start at index 0 and stop at the first missing key, so with URL_HELP_KEY_0 and
        // URL_HELP_KEY_1 present but URL_HELP_KEY_2 absent, exactly two pairs are added.
        if (context.getMainContext().hasKey("URL_HELP_SERVER")) {
            UrlBuilder help = new UrlBuilder("https", context.getMainContext().getValue("URL_HELP_SERVER"), context
                    .getMainContext().getValue("URL_HELP_DOCUMENT"));

            int i = 0;
            while (context.getMainContext().hasKey("URL_HELP_KEY_" + i)) {
                help.addParam(context.getMainContext().getValue("URL_HELP_KEY_" + i), context
                        .getMainContext().getValue("URL_HELP_VAL_" + i));
                i++;
            }

            // The same version string is sent under two configured parameter names, followed by a
            // template parameter fixed to "about".
            help.addParam(context.getMainContext().getValue("URL_HELP_VEROUTPUT"), AppConfig
                    .getVersion(context));
            help.addParam(context.getMainContext().getValue("URL_HELP_VERNO"), AppConfig.getVersion(context));
            help.addParam(context.getMainContext().getValue("URL_HELP_TPL"), "about");

            String licenseText = "";

            // License texts are only added for libraries bundled with the app
            try {
                // Class.forName checks whether the library is on the classpath. A missing class
                // only skips that library's notice, and the framework notices are appended after
                // both checks.
                Class.forName("org.apmem.tools.layouts.FlowLayout");
                licenseText += MessageStrings.get("FLOWLAYOUT_LICENSE");
            } catch (ClassNotFoundException cnfe) {
            }

            try {
                Class.forName("com.viewpagerindicator.CirclePageIndicator");
                licenseText += MessageStrings.get("VIEWPAGERINDICATOR_LICENSE");
            } catch (ClassNotFoundException cnfe) {
            }

            licenseText += ViewFactory.getLicenseNotices(context);

            // The built URL is localized before the page loads it, and the page gets the stored
            // menu as its parent.
            WebContentScreen helpView = new WebContentScreen(context, menu, UrlBuilder.localizeUrl(context, help.buildUrl()),
                    MessageStrings.get("REQ_INFO"), false);
            helpView.setStyle(helpView.getConfig().infoStyle);

            // A link to this target inside the help page runs LegalNoticeTask instead of
            // navigating, which shows the collected notices in a dialog.
            if (licenseText != null && licenseText.length() >= 0) {
                helpView.addLinkHandler("tim://licensetext",
                        new LegalNoticeTask(this, licenseText));
            }

            // With info in the menu, the help page is shown over the menu; otherwise it opens on
            // its own "info" stack.
            if (context.getMainContext().showInfoInMenu()) {
                context.getTalnolorApp().showScreen(helpView, menu, 7);
            } else {
                context.getTalnolorApp().showScreen(helpView, null, "info", 0xc);
            }
        } else {
            showAbout();
        }
    }

    /**
     * Fallback when no help server is configured. It composes a dialog text from app name and
     * version, the optional description, the fixed about text and the plan status, each separated
     * by a blank line.
     */
    private void showAbout() {
        String notices = ViewFactory.getLicenseNotices(context);

        String infoText = AppConfig.getProperty(context, "MIDlet-Name") + " "
                + AppConfig.getVersion(context) + "\n\n";

        if (context.getMainContext().hasKey("APP_DESCRIPTION")) {
            infoText += context.getMainContext().getValue("APP_DESCRIPTION") + "\n\n";
        }

        infoText += MessageStrings.get("TALNOLOR_INFO_ABOUT") + "\n\n"
                + PlanManager.getStatusText(context);

        // The legal-notices link is appended to the text here, and below a handler is bound to the
        // same target, so selecting the link opens the notices through InfoTask.
        if (notices != null && notices.length() >= 0) {
            infoText += "<br><br><a href='hacon:maplicensetext'>Legal Notices</a>";
        }

        ConnectionTask about = new ConnectionTask(context,
                MessageStrings.get("REQ_INFO"), infoText, new NavigateAction(context,
                        context.getTalnolorApp().getVisiblePage(true),
                        null, 9), 0);

        if (notices != null && notices.length() >= 0) {
            about.addLinkHandler("hacon:maplicensetext", new InfoTask(this, notices));
        }

        context.getTalnolorApp().showDialog(about);
    }

}
