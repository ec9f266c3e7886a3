/*
 * Wraps the key-value table loaded once from the "haf_config" resource and answers feature
 * questions from it. Instances come only from create, because the constructor is private. Most
 * flags are on only when the value is exactly "1". Some are inverted and stay on unless the value
 * is "0", or unless it is "1". The has*Server checks only test whether a URL key exists. Composite
 * checks such as isRoutingEnabled, isPlannerEnabled or bringMeHomeAvailable combine these answers.
 */
package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.PlanManager;

import java.util.Hashtable;

public class TalnolorConfig {
    /**
     * Set once in the constructor and never replaced. Values are read back as Strings.
     */
    private final Hashtable config;

    private TalnolorConfig(TalnolorContext context) {
        config = MessageStrings.loadTable(context, "haf_config");
    }

    public String getValue(String key) {
        // A missing key gives null.
        return (String) config.get(key);
    }

    public boolean hasKey(String key) {
        return config.containsKey(key);
    }

    /**
     * getString, getProperty, getConfig and get all return getValue. hasProperty and has return
     * hasKey.
     */
    public String getString(String key) {
        return getValue(key);
    }

    public String getProperty(String key) {
        return getValue(key);
    }

    public String getConfig(String key) {
        return getValue(key);
    }

    public boolean hasProperty(String key) {
        return hasKey(key);
    }

    public String get(String key) {
        return getValue(key);
    }

    public boolean has(String key) {
        return hasKey(key);
    }

    public boolean isHciEnabled() {
        // Putting the literal first makes a missing key (null) read as off without an exception.
        // Every "1".equals flag below works the same way.
        return "1".equals(config.get("HCI_ENABLED"));
    }

    public boolean hasP2wOrTalnolorServer() {
        // On if either the P2W or the TALNOLOR server URL is configured.
        return hasP2wServer() || hasTalnolorServer();
    }

    public final static TalnolorConfig create(final TalnolorContext context) {
        return new TalnolorConfig(context);
    }

    public boolean hasTrServer() {
        return config.containsKey("URL_TR_SERVER");
    }

    public boolean hasFwServer() {
        return config.containsKey("URL_FW_SERVER");
    }

    public boolean hasLocationServer() {
        return config.containsKey("URL_LOCATION_SERVER");
    }

    public boolean hasPoiServer() {
        return config.containsKey("URL_POI_SERVER");
    }

    public boolean hasTicketServer() {
        return config.containsKey("URL_TICKET_SERVER");
    }

    public boolean hasRealtimeServer() {
        return config.containsKey("URL_REALTIME_SERVER");
    }

    public boolean hasEzServer() {
        return config.containsKey("URL_EZ_SERVER");
    }

    public boolean hasAbfahrtstafelServer() {
        return config.containsKey("URL_ABFAHRTSTAFEL_SERVER");
    }

    public boolean hasP2wServer() {
        return config.containsKey("URL_P2W_SERVER");
    }

    public boolean hasTalnolorServer() {
        return config.containsKey("URL_TALNOLOR_SERVER");
    }

    public boolean isOfflineAvailable() {
        // Needs USE_OFFLINE_DATA set to "1" and PlanManager reporting the offline data as loaded.
        return useOfflineData() && PlanManager.getTalnolorLoaded();
    }

    public boolean hasBicycleKey() {
        return config.containsKey("URL_TALNOLOR_KEY_BICYCLE");
    }

    public boolean useWheelchairOption() {
        // The containsKey check does not change the result, because "1".equals already gives false
        // for a missing key.
        return config.containsKey("USE_WHEELCHAIR_OPTION") &&
                "1".equals(config.get("USE_WHEELCHAIR_OPTION"));
    }

    public boolean activateLineLiveMaps() {
        return "1".equals(config.get("ACTIVATE_LINELIVEMAPS"));
    }

    public boolean loadStopoverEvenIfP2w() {
        return "1".equals(config.get("TRAININFO_LOAD_STOPOVER_EVEN_IF_P2W"));
    }

    public boolean hideStopsWithoutTimes() {
        return "1".equals(config.get("HIDE_STOPS_WITH_NO_TIMES"));
    }

    public boolean showFirstTrainTimes() {
        return "1".equals(config.get("OVERVIEW_SHOW_FIRST_TRAIN_TIMES"));
    }

    public boolean useSimpleDescriptionLine() {
        return "1".equals(config.get("OVERVIEW_USE_SIMPLE_DESCRIPTION_LINE"));
    }

    public boolean showTimesOnLeftAndRight() {
        return "1".equals(config.get("OVERVIEW_SHOW_TIMES_ON_LEFT_AND_RIGHT"));
    }

    /**
     * is the use of split area for details configured
     */
    public boolean useSplitArea() {
        return "1".equals(config.get("DETAILS_USE_SPLIT_AREA"));
    }

    public boolean useOfflineStationsOnly() {
        return "1".equals(config.get("USE_OFFLINE_STATIONS_ONLY"));
    }

    public boolean useOfflineData() {
        return "1".equals(config.get("USE_OFFLINE_DATA"));
    }

    public boolean isPlanBMode() {
        return "1".equals(config.get("OFFLINE_PLANB_MODE"));
    }

    // The live map loads the stop lists of a journey's trains.
    public boolean hasTrainDetails() {
        return "1".equals(config.get("LIVEMAP_TRAIN_DETAILS"));
    }

    public boolean reformatDate() {
        return "1".equals(config.get("DATE_REFORMAT"));
    }

    public boolean enableSpeechSearch() {
        // On by default: a missing key or any value except "0" enables it, so "yes" gives true.
        return !"0".equals(config.get("ENABLE_SPEECH_SEARCH"));
    }

    public boolean enablePush() {
        return "1".equals(config.get("ENABLE_PUSH"));
    }

    /**
     * Returns if the gis searches are available.
     *
     * @return True, if the gis server is available.
     */
    public boolean gisAvailable() {
        // Also on unless the value is exactly "0".
        return !"0".equals(config.get("GIS_AVAIL"));
    }

    public boolean bringMeHomeAvailable() {
        // Needs a P2W or TALNOLOR server, and neither GIS_AVAIL nor BRING_ME_HOME_AVAIL may be "0".
        return hasP2wOrTalnolorServer()
                && gisAvailable()
                && !"0".equals(config.get("BRING_ME_HOME_AVAIL"));
    }

    public boolean showOperator() {
        return "1".equals(config.get("SHOW_OPERATOR"));
    }

    public boolean displayNoRtHint() {
        return "1".equals(config.get("DISPLAY_NO_RT_HINT"));
    }

    public boolean separateOptionsView() {
        return "1".equals(config.get("REQ_SEPARATE_OPTIONS_VIEW"));
    }

    public int getPerlMode() {
        // SINGLECOLOR, a missing key or an unknown value all give 2. MULTICOLORSEPARATE gives 1
        // and MULTICOLORSEPARATEWALKDOTS gives 0.
        int mode = 2;// default

        if (!"SINGLECOLOR".equals(config.get("PERL_MODE"))) {
            if ("MULTICOLORSEPARATE".equals(config.get("PERL_MODE"))) {
                mode = 1;
            } else if ("MULTICOLORSEPARATEWALKDOTS".equals(config.get("PERL_MODE"))) {
                mode = 0;
            }
        }

        return mode;
    }

    public boolean useMapFlyout() {
        return "1".equals(config.get("USE_MAP_FLYOUT"));
    }

    public boolean useRealGraph() {
        return "1".equals(config.get("USE_REALGRAPH"));
    }

    public boolean hideAbOnHome() {
        return "1".equals(config.get("HIDE_AB_ON_HOME"));
    }

    public boolean showLocMapBottom() {
        return "1".equals(config.get("LOC_SHOW_MAP_BOTTOM"));
    }

    public boolean showSettingsInMenu() {
        // Inverted: settings appear unless REMOVE_SETTINGS_FROM_MENU is "1". showInfoInMenu works
        // the same way.
        return !"1".equals(config.get("REMOVE_SETTINGS_FROM_MENU"));
    }

    public boolean showInfoInMenu() {
        return !"1".equals(config.get("REMOVE_INFO_FROM_MENU"));
    }

    public boolean askForContacts() {
        return "1".equals(config.get("ASK_FOR_CONTACTS"));
    }

    public boolean groupedDepartures() {
        return "1".equals(config.get("GROUPED_DEPARTURES"));
    }

    public int getMaxVias() {
        final String maxViasStr = (String) config.get("MAX_VIAS");
        // Defaults to 2 when absent. A non-numeric value throws NumberFormatException.
        return maxViasStr == null ? 2 :
                Integer.parseInt(maxViasStr);
    }

    public boolean disallowAutoExpandFlyout() {
        return "1".equals(config.get("DISALLOW_AUTO_EXPAND_FLYOUT"));
    }

    public boolean isScrollable(String idString) {
        boolean isScrollable = false;
        // REQ_NOSCROLL holds ids separated by ':'. An id in that list is not scrollable, and any
        // other id, or a missing key, is. With "A:B", "B" gives false and "C" gives true.
        String noScrollColumnString = (String) config.get("REQ_NOSCROLL");
        if (noScrollColumnString != null) {
            String[] idTags = BoardFormat.split(noScrollColumnString, ":");
            if (idTags != null) {
                for (int i = 0; i < idTags.length; i++) {
                    if (idTags[i] != null) {
                        if (idTags[i].equals(idString)) {
                            return isScrollable;
                        }
                    }
                }
            }
        }
        isScrollable = true;
        return isScrollable;
    }

    public boolean isAnabRequestResponseCombined() {
        return "1".equals(config.get("ANAB_REQUEST_RESPONSE_COMBINED"));
    }

    public boolean showPricing() {
        return "1".equals(config.get("DETAILS_SHOW_PRICING"));
    }

    public boolean showAr() {
        return "1".equals(config.get("LOCATIONINFO_SHOW_AR"));
    }

    public boolean showFavoritesHistory() {
        // On when the key is absent or "1". Any other value present turns it off.
        return !config.containsKey("FAVORITES_SHOW_HISTORY")
                || "1".equals(config.get("FAVORITES_SHOW_HISTORY"));
    }

    public boolean isResetTimeOffsetBefore(int time) {
        int intValue = -1;
        try {
            // A missing or unparsable RESET_TIME_OFFSET leaves -1, which means no reset.
            intValue = this.hasKey("RESET_TIME_OFFSET")
                    ? Integer.parseInt(this.getValue("RESET_TIME_OFFSET")) : -1;
        } catch (Exception e) {
        }
        if (intValue == -1) {
            return false;
        }
        // True when the offset plus the given minutes lies before now. With offset 30, time 600
        // and now 645, 630 < 645 gives true.
        return intValue + time < new TimeOfDay().getTotalMinutes();
    }

    public boolean showCountryCenterButton() {
        final String showCountryCenterButton = this.getValue("LIVEMAP_SHOW_COUNTRY_CENTER_BUTTON");
        return "1".equals(showCountryCenterButton);
    }

    public boolean showStationListInMap() {
        final String showCountryCenterButton = this.getValue("NO_STATION_LIST_IN_MAP");
        // True unless NO_STATION_LIST_IN_MAP is "1". The local variable's name does not match the
        // key.
        return !"1".equals(showCountryCenterButton);
    }

    public boolean showLivemapJourneysWithoutRt() {
        final String value = this.getValue("NO_LIVEMAP_JOURNEYS_WITHOUT_RT_OPTION");
        // On unless the NO_ option key is "1".
        return !"1".equals(value);
    }

    public boolean showLivemapWithoutRtLegend() {
        final String value = this.getValue("LIVEMAP_SHOW_WITHOUT_RT_LEGEND");
        return "1".equals(value);
    }

    public boolean saveOverviewOffline() {
        final String value = this.getValue("OVERVIEW_SAVE_OFFLINE");
        return "1".equals(value);
    }

    /**
     * Station boards come from the ABFAHRTSTAFEL server or over HCI.
     */
    public boolean isDepartureBoardEnabled() {
        return hasAbfahrtstafelServer() || isHciEnabled();
    }

    public boolean isOnlineEnabled() {
        // Online is on unless OFFLINE_ONLY is "1".
        return !"1".equals(config.get("OFFLINE_ONLY"));
    }

    /**
     * Connections can be searched on a server (HCI, P2W or TALNOLOR).
     */
    public boolean isRoutingEnabled() {
        return isHciEnabled() || hasP2wOrTalnolorServer();
    }

    public boolean isPlannerEnabled() {
        // The planner works with server routing or, failing that, loaded offline data.
        return isRoutingEnabled() || isOfflineAvailable();
    }

    public boolean isOnlineSearchEnabled() {
        // Online location search needs HCI or a location server URL.
        return isHciEnabled() || hasLocationServer();
    }

    public boolean isStopoverEnabled() {
        // Stop lists come over HCI or from the TR server.
        return isHciEnabled() || hasTrServer();
    }

    public boolean isStopToggleDisabled() {
        return "1".equals(config.get("TRAININFO_STOPS_NOT_CLICKABLE"));
    }

    public boolean useLocationList() {
        return "1".equals(config.get("USE_LOCATION_LIST"));
    }

    public boolean useTransportTimes() {
        return "1".equals(config.get("USE_TRANSPORT_TIMES"));
    }

    public boolean isSimpleMode() {
        return "1".equals(config.get("SIMPLE_MODE"));
    }

    /**
     * The live map shows only journeys with realtime data.
     */
    public boolean isRealtimeFiltered() {
        return "1".equals(config.get("LIVEMAP_FILTER_RT"));
    }

    public boolean isRouteGeometryEnabled() {
        // Route geometry depends only on whether URL_RG_SERVER exists, not on its value.
        return config.containsKey("URL_RG_SERVER");
    }

    public boolean useLocalRoutes() {
        return "1".equals(config.get("USE_LOCAL_ROUTES"));
    }

    public boolean isCardLegendHidden() {
        return "1".equals(config.get("HIDE_CARD_LEGEND"));
    }

    public boolean isCurrentPositionDefault() {
        return "1".equals(config.get("CURRENT_POSITION_DEFAULT"));
    }

    public boolean isGroupedLayout() {
        return "1".equals(config.get("DETAILS_NEW_CONSECT_LAYOUT"));
    }

    public boolean isOfflineTrainInfo() {
        return "1".equals(config.get("OFFLINE_TRAININFO"));
    }

    /**
     * Search on trip: the TALNOLOR server takes the SOT parameter.
     */
    public boolean isSotEnabled() {
        return config.containsKey("URL_TALNOLOR_KEY_SOT");
    }

    /**
     * DETAILS_MODE: 0 shows a section's departure and arrival in one row, other values in rows
     * of their own. Absent means 0.
     */
    public int getDetailMode() {
        final String mode = (String) config.get("DETAILS_MODE");
        // A non-numeric DETAILS_MODE throws NumberFormatException.
        return mode == null ? 0 : Integer.parseInt(mode);
    }

    public boolean showsStopovers() {
        return "1".equals(config.get("DETAILS_SHOW_STOPOVERS"));
    }
}
