/*
 * Android application class on top of the framework base app. It builds the main menu on first use
 * and sends options-menu selections to it. At start it attaches the framework, shows a splash
 * dialog and may start request tracking. startup() then runs the launch checks in a fixed order:
 * data and app version housekeeping, a refresh of online data about every twelve hours, resource
 * loading, plan-data stamp and offline-plan checks, and live-map loading. It pads startup to about
 * two seconds and returns a notice chain.
 */
package de.talnolor.main;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.ImageView;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PlanManager;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.RequestState;
import de.talnolor.framework.ViewFactory;

public class TalnolorApp extends TalnolorBaseApp {

    /**
     * Built by getMainMenu on its first call and reused afterwards.
     */
    private MainMenuController mainMenu;

    @Override
    public TalnolorApp getTalnolorApp() {
        return this;
    }

    /**
     * Das Hauptmenue der App, beim ersten Aufruf angelegt.
     */
    public MainMenuController getMainMenu() {
        if (mainMenu == null) {
            mainMenu = new MainMenuController(this);
        }
        return mainMenu;
    }

    /**
     * Ein gewaehlter Eintrag des Hauptmenues geht an das Hauptmenue, jeder andere an die Seite.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainMenuController m = getMainMenu();
        // An entry matches when its hashCode equals the menu item's id. Only these five entries
        // are checked, the first match wins, and anything else goes to the base class.
        for (MenuEntry entry : new MenuEntry[] { m.configItem, m.infoItem, m.lastSotItem, m.myTrainItem, m.quitItem }) {
            if (entry.hashCode() == item.getItemId()) {
                m.onItemSelected(entry);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initFramework() {

        AppConfig.configDesignAndStrings();
        // Design and strings are configured before the framework setup runs.
        de.talnolor.framework.FrameworkSetup.get(this).run();

    }

    @Override
    public void onStart2() {
        de.talnolor.framework.FrameworkSetup.attach(this);
        ViewFactory.initialize();
        prepareStart();

        // has() is checked first, so equals is never called on a missing value, and tracking
        // starts only for exactly "1".
        if (getConfig().has("WEBBUG_USE_GA") && getConfig().get("WEBBUG_USE_GA").equals("1")) {
            RequestState.start();
        }
    }

    /**
     * Zeigt den Startbildschirm (App-Symbol auf der Splash-Farbe), bis der Start fertig ist.
     */
    void prepareStart() {
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        logo.setScaleType(ImageView.ScaleType.CENTER);
        logo.setBackgroundColor(getResources().getColor(de.talnolor.android.tim.R.color.haf_splash));
        // Full-screen and not cancelable, so the user cannot dismiss the splash, which is kept in
        // splashScreen.
        splashScreen = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
        splashScreen.setContentView(logo);
        splashScreen.setCancelable(false);
        splashScreen.show();
    }

    /**
     * Fuehrt die Startpruefungen aus und sammelt die dabei entstehenden Hinweise.
     */
    @Override
    public MenuItem2 startup() {
        // Read again at the end to work out how long to pad startup.
        long startTime = System.currentTimeMillis();
        // Starts as an empty notice. Later checks replace it while its getId() is 0 and append to
        // it otherwise.
        MenuItem2 startupNotice = new MenuItem2("", "", 0);

        if (getConfig().has("WEBBUG_USE_GA") && getConfig().get("WEBBUG_USE_GA").equals("1")) {
            RequestState.init(this);
        }

        String dataversion = getConfig().get("DATA_VERSION");
        if (dataversion == null) {
            // Without DATA_VERSION startup stops at once with an error notice.
            return new MenuItem2("ERROR", "Startup Error 306 (DATA_VERSION)",
                    3);
        }

        // A data version of "4" never clears anything. Any other value clears all preferences when
        // it differs from the stored one, for example stored "3" against configured "5".
        if (!dataversion.equals("4")) {
            PrefStore ps = PrefStore.open(this, "firststart");
            if (ps.get("DATA_VERSION") == null || !ps.get("DATA_VERSION").equals(dataversion)) {
                PrefStore.clearAll(this);
            }
        }

        // Reopened after the possible clearAll so that the current data version is written into
        // the fresh store.
        PrefStore ps = PrefStore.open(this, "firststart");
        ps.put("DATA_VERSION", dataversion);

        String v = ps.get("version");
        // falls App-Version neu
        if (v == null || !v.equals(AppConfig.getVersion(this))) {
            // On an app version change the i18n store and the plan bundled with the app are
            // deleted. Removing the download time makes upd below start at 0.
            PrefStore.delete(this, "i18n");
            ps.remove("onlinedownloadtime");
            ps.put("version", AppConfig.getVersion(this));
            PlanManager.deleteIncludedPlan(this);
            RequestState.reset(this, 0);
        }

        // Online-Daten neu laden, wenn der letzte Download mehr als 720 zurueckliegt
        int upd = 0;
        // The stored time is minutes of the day, so 720 means 12 hours. For example, upd 600 and
        // cnow 1400 give 800 > 720, so a refresh runs. Because cnow restarts at midnight, the
        // elapsed time is taken modulo one day.
        if (ps.contains("onlinedownloadtime")) {
            // With no stored time upd stays 0, and a non-numeric stored value makes parseInt
            // throw.
            upd = Integer.parseInt(ps.get("onlinedownloadtime"));
        }
        int cnow = (new TimeOfDay()).getMinutes();
        // Across midnight, upd 1300 and cnow 100 give (100 - 1300 + 1440) % 1440 = 240, which does
        // not trigger a refresh.
        if ((cnow - upd + 1440) % 1440 > 720) {
            ps.put("onlinedownloadtime", Integer.toString(cnow));
            de.talnolor.framework.OnlineResources.refresh(this, null);
            de.talnolor.framework.OnlineUpdates.refresh(this);
        }

        JourneyStop.init(this);

        // Startup stops with an error when the message strings cannot be loaded, before any later
        // step uses them.
        if (!de.talnolor.framework.MessageStrings.load(this)) {
            return new MenuItem2("ERROR", "Can't load resources", 3);
        }

        // The key is stored at once, so the contacts notice is built only on the first start for
        // which askForContacts is true.
        if (ps.contains("addressaccess") == false && getConfig().askForContacts()) {
            ps.put("addressaccess", "yes");
            startupNotice = new MenuItem2(
                    MessageStrings.get("SECURITY_ADDRESSACCESS"),
                    MessageStrings.get("SECURITY_ADDRESSACCESS_ASK") + "\n"
                            + MessageStrings.get("SECURITY_ADDRESSACCESS_HINT"),
                    6, new AppToggleListener(this), 0);
        }

        de.talnolor.framework.Setup.init(this);

        currentInstance = new ImageButtonDef(this, "haf_logo");

        if (!ps.contains("firststart")) {
            @SuppressWarnings("unused")
            LocationResolver lr = new LocationResolver(this);
        }

        FavoritesListScreen.migrateLegacyFavorites(this);

        // Stempel der ausgelieferten Daten mit dem gespeicherten vergleichen
        byte[] dt = MessageStrings.readResource(this, "/stamp");
        String streamStamp = null;
        if (dt != null) {
            streamStamp = BoardFormat.decode(dt);
        }
        String prefStamp = ps.get("stamp");
        // Plan files are deleted only when the bundled stamp can be read and differs from the
        // stored one or none is stored. The new stamp is saved first.
        if (streamStamp != null
                && (prefStamp == null || !streamStamp.equals(prefStamp))) {
            ps.put("stamp", streamStamp);
            DataLoader.removeFile(this, "/plandata");
            DataLoader.removeFile(this, "/plandata1");
            // Deletes /plandata2, /plandata3 and so on until a removal fails. With files 2 and 3
            // present and 4 absent, it stops at 4.
            for (int i = 2; DataLoader.removeFile(this, "/plandata" + i); i++)
                ;
        }

        if (getConfig().useOfflineData()) {
            boolean dbvalid = true;
            // Result 1 marks the database invalid and adds an error, 2 ends startup with a restart
            // notice, and other values continue.
            int res = PlanManager.checkUpdateFirstPart(this);
            if (res == 1) {
                MenuItem2 errmsg = new MenuItem2(MessageStrings.get("CAP_ERROR"),
                        "File error (1)", 2);
                if (startupNotice.getId() == 0) {
                    startupNotice = errmsg;
                }
                else {
                    startupNotice.appendChild(errmsg);
                }
                dbvalid = false;
            }
            else if (res == 2) // Neustart erforderlich
            {
                return new MenuItem2(MessageStrings.get("CAP_HINT"),
                        MessageStrings.get("UPDATE_RESTART"), 4);
            }

            // Plan initialisation is skipped after a first-part file error. The missing-plan
            // notice gets 3 when OFFLINE_ONLY is "1" and 1 otherwise.
            if (dbvalid && !PlanManager.init(this)) {
                MenuItem2 errmsg = new MenuItem2(MessageStrings.get("CAP_HINT"),
                        MessageStrings.get("CORE_PLAN_MISSING"), "1"
                        .equals(getConfig().get(
                                "OFFLINE_ONLY")) ? 3
                        : 1);
                if (startupNotice.getId() == 0) {
                    startupNotice = errmsg;
                }
                else {
                    startupNotice.appendChild(errmsg);
                }
            }

            // The second part is checked even if the first part failed. Its results 1, 2 and 3 are
            // only added to the notice, so a restart here does not end startup.
            res = PlanManager.checkUpdateSecondPart(this);
            if (res == 1) {
                MenuItem2 errmsg = new MenuItem2(MessageStrings.get("CAP_ERROR"),
                        "File error (2)", 2);
                if (startupNotice.getId() == 0) {
                    startupNotice = errmsg;
                }
                else {
                    startupNotice.appendChild(errmsg);
                }
            }
            else if (res == 2) // Neustart erforderlich
            {
                MenuItem2 errmsg = new MenuItem2(MessageStrings.get("CAP_HINT"),
                        MessageStrings.get("UPDATE_RESTART"), 4);
                if (startupNotice.getId() == 0) {
                    startupNotice = errmsg;
                }
                else {
                    startupNotice.appendChild(errmsg);
                }
            }
            else if (res == 3) // AskPlanmanager
            {
                MenuItem2 errmsg = new MenuItem2(MessageStrings.get("CAP_HINT"),
                        MessageStrings.get("UPDATE_ASKMANAGER"), 5);
                if (startupNotice.getId() == 0) {
                    startupNotice = errmsg;
                }
                else {
                    startupNotice.appendChild(errmsg);
                }
            }
        }

        if (getConfig().activateLineLiveMaps()) {
            de.talnolor.android.livemap.LiveMapData.getInstance(this).load(
                    "/haf_livemapstations.csv",
                    "/haf_livemaprealgraph.csv");
        }

        de.talnolor.framework.PostStartup.run(this);

        // Versuche, Startzeit mindestens 2 Sekunden werden zu lassen
        try {
            // Math.abs covers a clock that moved backwards. The rest of the two seconds is slept
            // in ten slices, so an elapsed 500 ms leaves ten sleeps of 150 ms, and an interruption
            // ends the wait quietly.
            long ca = Math.abs(System.currentTimeMillis() - startTime);
            ca = Math.max(0, 2000 - ca);
            for (int i = 0; i < 10; i++) {
                Thread.sleep(ca / 10);
            }
        }
        catch (Exception e) {
        }

        MenuItem2 wnotice = new MenuItem2(null,
                MessageStrings.get("TIM_DEACTIVATION_TEXT"), 2);
        // Every path that reaches this point returns the deactivation notice with the collected
        // notices as its parent, while the early returns skip it.
        wnotice.setParent(startupNotice);
        return wnotice;
    }
}
