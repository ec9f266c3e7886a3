/*
 * Builds and drives a form for station board requests: a station field, a date/time field with Now
 * (and, in the separate-options layout, Options) buttons, an optional products row, the rows added
 * by AnabOptionsScreen, and a search button between two separators. The constructor lays out the
 * rows and restores the last station from the "AbfahrtRequest" preferences. updateState is the
 * central refresh: it saves the station, classifies the form into searchState, swaps menu items
 * and the search button's look, and updates the products row. onCommand routes menu and selection
 * events, using buildRequest to turn the current field values plus options into a SearchRequest.
 * onLocationResult receives chosen locations.
 */
package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.android.tim.R;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.DateTimeField;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.FormScreen;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.LocationField;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.ExpandableGroup;
import de.talnolor.framework.Setup;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.RequestCheck;
import de.talnolor.framework.RequestState;
import de.talnolor.framework.Screen;
import de.talnolor.framework.TabPage;
import de.talnolor.framework.TalnolorContext;

import java.util.Vector;

public final class DepartureRequestScreen extends FormScreen implements BoardActions,
    MenuHandler {

  private MenuEntry updateCommand = new MenuEntry(MessageStrings.get("CMD_CR_UPDATE"), MenuEntry.DEFAULT_TYPE, 5);
  private MenuEntry homeCommand = new MenuEntry(MessageStrings.get("REQ_HOME"), MenuEntry.DEFAULT_TYPE, 3);
  /**
   * Colour sets for the departure/arrival button, picked in updateState by
   * dateTimeField.isDeparture(); the two arrays differ only in which of the first and last entries
   * is the secondary colour.
   */
  private int[] dateSetStates = { Setup.COLOR_TEXT, Setup.COLOR_TEXT, Setup.COLOR_SECONDARY };
  private int[] dateUnsetStates = { Setup.COLOR_SECONDARY, Setup.COLOR_TEXT, Setup.COLOR_TEXT };
  /**
   * toggleCommand, optionCommand and nowCommand share the same label and number, so onCommand
   * tells them apart only by reference (==), not by content.
   */
  private MenuEntry toggleCommand = new MenuEntry(MessageStrings.get("CMD_START_STATIONS"), MenuEntry.DEFAULT_TYPE,
      40);
  private MenuEntry optionCommand = new MenuEntry(MessageStrings.get("CMD_START_STATIONS"), MenuEntry.DEFAULT_TYPE,
      40);
  private MenuEntry nowCommand = new MenuEntry(MessageStrings.get("CMD_START_STATIONS"), MenuEntry.DEFAULT_TYPE, 40);
  private MenuEntry resetProductsCommand = new MenuEntry(MessageStrings.get("AN_AB_RESET_PRODUCTS"),
      MenuEntry.DEFAULT_TYPE, 9);
  private AnabOptionsScreen optionsSection;
  private ExpandableGroup headerSection;
  private JourneyStop searchButton;
  private JourneyStop nowButton;
  private JourneyStop othersButton;
  private JourneyStop favoritesButton;
  private JourneyStop departureArrivalButton;
  private JourneyStop productsButton;
  private LocationField stationField;
  private TimeOfDay dateTime = null;
  private DateTimeField dateTimeField;
  /**
   * Values for searchState, which updateState assigns; onCommand compares it only against
   * STATE_EMPTY, so both other states let a search start.
   */
  private static int STATE_SEARCHABLE = 1;
  private static int STATE_OFFLINE = 2;
  private static int STATE_EMPTY = 3;
  private int searchState;
  private TalnolorFragment parentScreen;
  private final int initialMode = 0;
  private MenuEntry offlineSearchCommand;

  /**
   * Each row is appended to a Vector in display order and copied into an array for setItems at the
   * end, so the position of each addElement call fixes the row's place in the form.
   */
  public DepartureRequestScreen(TalnolorContext context, TalnolorFragment backScreen) {
    super(context);
    offlineSearchCommand = new MenuEntry(MessageStrings.get("CR_SEARCH_OFFLINE"), MenuEntry.DEFAULT_TYPE, 3);
    AppConfig.setIcon(updateCommand, new ImageButtonDef(talnolorContext, "haf_options", "REFRESH"));
    AppConfig.setIcon(offlineSearchCommand, new ImageButtonDef(talnolorContext, "haf_options", "OFFLINE"));
    searchButton = new JourneyStop(talnolorContext, MessageStrings.get("CR_SEARCH"));
    nowButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "JETZT"), MessageStrings.get("TIM_NOW"));
    othersButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "OTHERS"), MessageStrings.get("REQ_TITLE"));
    favoritesButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_menu", "FAV"), MessageStrings.get("FAVORITEN"));
    departureArrivalButton = new JourneyStop(talnolorContext, new ImageButtonDef[]{new ImageButtonDef(talnolorContext,
      "haf_buttons",
      "UNKNOWN")},
        new String[]{MessageStrings.get("DEPARTURE"),
      " | ",
      MessageStrings.get("ARRIVAL")},
        new String[]{"BR",
      "  ",
      "BL"});
    this.dateTime = new TimeOfDay();
    parentScreen = backScreen;

    addMenuItem(selectCommand);
    addMenuItem(backCommand);
    setMenuHandler((MenuHandler) this);

    // When the config key REQUEST_WITH_FAVORITES is exactly "1", a tab page with two favorites
    // lists (station and board favourites) is attached as a sub-fragment and a tabbed content
    // layout is used; any other value or a missing key skips this.
    if ("1".equals(talnolorContext.getConfig().get("REQUEST_WITH_FAVORITES"))) {
      FavoritesListScreen stationsScreen = new FavoritesListScreen(talnolorContext,
          3,
          0,
          this);
      stationsScreen.setTypeFilter(new int[]{1});
      FavoritesListScreen connectionsScreen = new FavoritesListScreen(talnolorContext,
          2,
          0,
          this);

      TalnolorFragment[] screens = { stationsScreen, connectionsScreen };
      String[] screenTitles = { MessageStrings.get("LOC_TITLE"), MessageStrings.get("ANAB_TITLE") };

      TabPage tabpage = new TabPage(talnolorContext, screens, screenTitles);
      setSubFragment(tabpage);
      setContentLayoutId(R.layout.haf_mainview_scrollview_content_tab_content);
    }

    setHeader(new JourneyStop(talnolorContext, TalnolorApp.currentInstance, MessageStrings.get("ANAB_TITLE")));
    Vector items = new Vector();

    // Number of lines given to the station field: 6 on phones, 3 on tablets.
    int fieldLines = 6;
    if (Screen.tablet) {
      fieldLines = 3;
    }
    stationField = new LocationField(talnolorContext,
        null,
        "locItem",
        "",
        fieldLines,
        0,
        this);
    stationField.setLabel(MessageStrings.get("LOC_STATION"));
    stationField.setKey("1");
    stationField.setAppearance("TA_ANAB_DEP");
    stationField.setLocationTypes(new int[]{1});
    stationField.setInputMode(1);
    stationField.setLeftIcon(new ImageButtonDef(talnolorContext, "haf_halt"));
    stationField.setRightIcon(new ImageButtonDef(talnolorContext, "haf_currpos"));
    stationField.setCommand(homeCommand);

    // Restores the station saved by updateState; a saved string is applied only if it still
    // resolves to a known location, otherwise the field stays empty.
    PrefStore cookie = PrefStore.open(talnolorContext, "AbfahrtRequest");
    String savedStation = cookie.get("station");
    if (savedStation != null) {
      if (LocationResolver.resolve(talnolorContext, savedStation) != null) {
        stationField.setLocation(LocationResolver.resolve(talnolorContext, savedStation));
      }
    }

    // The first alignment is "BL" followed by the longer of the station and direction labels plus
    // two spaces, so the station value lines up past the widest label.
    stationField.setAlignments(new String[]{"BL"
                                    + BoardFormat.longestText(new String[]{ MessageStrings.get("LOC_STATION"),
      MessageStrings.get("AN_AB_DIRECTION") })
                                    + "  ",
      "  " });
    items.addElement(stationField);

    dateTimeField = new DateTimeField(talnolorContext,
        MessageStrings.get("CAL_TIMEDATE") + "   ",
        "inputDate",
        "",
        true,
        "",
        "",
        this);
    // Starts the date/time field at a fresh TimeOfDay before its buttons are attached.
    clearDateTime();
    dateTimeField.setAlignments(new String[]{"BL",
      "  " });
    dateTimeField.setAppearance("TA_DATE_TIME");
    JourneyStop seperator = new JourneyStop(talnolorContext, MessageStrings.get("TIM_NOW"));
    seperator.setAppearance("TA_NOW");

    // The date field's buttons map by position to the commands: with a separate options view the
    // Now row fires nowCommand and the Options row fires optionCommand; otherwise only Now is
    // shown.
    if (talnolorContext.getConfig().separateOptionsView()) {
      JourneyStop options = new JourneyStop(talnolorContext, MessageStrings.get("CMD_OPTION"));
      options.setAppearance("TA_OPTION");
      dateTimeField.setButtons(new JourneyStop[]{ seperator, options }, new MenuEntry[]{ nowCommand, optionCommand }, false,
          this);
    } else {
      dateTimeField.setButtons(new JourneyStop[]{ seperator }, new MenuEntry[]{ nowCommand }, false, this);
    }
    items.addElement(dateTimeField);

    // The products row exists only in the separate-options layout; updateState checks the same
    // config flag before touching it.
    if (talnolorContext.getConfig().separateOptionsView()) {
      productsButton = new JourneyStop(talnolorContext, "");
      productsButton.setAppearance("TA_OPTION");
      productsButton.setAlignments(new String[]{"  " });
      productsButton.setFullWidth(true);
      productsButton.setEditable(false);
      productsButton.setCommand(resetProductsCommand);

      items.addElement(productsButton);
    }

    departureArrivalButton.setAppearance("TA_DATE_TIME_ANAB");
    optionsSection = new AnabOptionsScreen(talnolorContext, this);

    if (talnolorContext.getConfig().separateOptionsView()) {
      optionsSection.addOptions(items, this);
    } else {
      optionsSection.addOptions(items, this);
    }

    // Separators tagged "no select" frame the search button.
    JourneyStop startSeparatorItem = new JourneyStop(talnolorContext, "");
    startSeparatorItem.setTag("no select");
    startSeparatorItem.setAppearance("TA_SEPARATOR");
    items.addElement(startSeparatorItem);

    searchButton.setAppearance("TA_SHOW");
    searchButton.setFullWidth(true);
    items.addElement(searchButton);

    JourneyStop endSeparatorItem = new JourneyStop(talnolorContext, "");
    endSeparatorItem.setTag("no select");
    endSeparatorItem.setAppearance("TA_SEPARATOR");
    items.addElement(endSeparatorItem);

    JourneyStop[] params = new JourneyStop[items.size()];
    items.copyInto(params);
    setItems(params);

    // The form opens with the station field selected.
    setSelectedItem(stationField);
  }

  /**
   * Resets the date/time field to a new TimeOfDay; used when the station or another choice changes
   * so a stale time is not kept.
   */
  private void clearDateTime() {
    TimeOfDay time = new TimeOfDay();
    dateTimeField.setValue(time);
  }

  /**
   * Recomputes the form state from the current field values; called on resume and after most
   * commands so menu items, button look and saved station stay in step with the fields.
   */
  public void updateState() {
    // Clears any extra buttons on the search button first; only the searchable branch adds one
    // back.
    searchButton.setButtons(null, null, false, this);

    SearchRequest request = buildRequest();

    // The station text is persisted only when it resolves to a known location, so free text typed
    // into the field is never saved.
    PrefStore cookie = PrefStore.open(talnolorContext, "AbfahrtRequest");

    if (LocationResolver.resolve(talnolorContext, (String) stationField.getValue()) != null) {
      cookie.put("station", (String) stationField.getValue());
    }

    // Null or zero-length station text gives STATE_EMPTY and removes both the refresh and
    // offline-search menu items.
    if (stationField.getValue() == null || ((String) stationField.getValue()).length() == 0) {
      searchState = STATE_EMPTY;
      removeMenuItem(updateCommand);
      removeMenuItem(offlineSearchCommand);
    } else if (!"1".equals(talnolorContext.getConfig().get("OFFLINE_ONLY"))
        && ((LocationResolver.resolve(talnolorContext, (String) stationField.getValue()) != null && (LocationResolver.resolve(talnolorContext,
                (String) stationField.getValue()) == null || DataLoader.hasChannelData(talnolorContext, request, null)))
        || RequestCheck.accepts(talnolorContext, request))) {
      // Reached when the OFFLINE_ONLY config is not "1" and either the station resolves and
      // DataLoader has channel data for the request, or RequestCheck accepts the request.
      searchState = STATE_SEARCHABLE;

      // An extra card-icon button on the right of the search button fires offlineSearchCommand;
      // the search button switches to its left-hand look to make room.
      JourneyStop ladenButton = new JourneyStop(talnolorContext, "");
      ladenButton.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "CARD"));
      ladenButton.setAppearance("TA_SHOW_RIGHT");

      searchButton.setButtons(new JourneyStop[]{ ladenButton }, new MenuEntry[]{ offlineSearchCommand },
          false,
          this);
      searchButton.setAppearance("TA_SHOW_LEFT");

      addMenuItem(updateCommand);

      // The offline search menu item is added only where Capabilities reports offline support,
      // while the refresh item is always added in this state.
      if (Capabilities.supportsOffline(talnolorContext)) {
        addMenuItem(offlineSearchCommand);
      }
    } else {
      // Fallback state: plain search button and neither extra menu item; a search can still be
      // started since only STATE_EMPTY blocks it.
      searchState = STATE_OFFLINE;

      searchButton.setAppearance("TA_SHOW");

      removeMenuItem(offlineSearchCommand);
      removeMenuItem(updateCommand);
    }

    if (dateTimeField.isDeparture()) {
      departureArrivalButton.setColors(dateSetStates);
      departureArrivalButton.setColors(dateSetStates);
    } else {
      departureArrivalButton.setColors(dateUnsetStates);
      departureArrivalButton.setColors(dateUnsetStates);
    }

    // Lets the options section save its current choices on every refresh.
    optionsSection.saveState();

    // The products text comes from the request description; non-empty text makes the row editable
    // with a delete icon that fires resetProductsCommand, while empty text removes the icon and
    // command.
    if (talnolorContext.getConfig().separateOptionsView()) {
      String productsText = request.getDescription(talnolorContext);
      boolean productsSet = productsText.length() > 0;
      productsButton.setDisplayText(productsText);
      productsButton.setEditable(productsSet);
      productsButton.setRightIcon(productsSet ? new ImageButtonDef(talnolorContext, "haf_buttons", "DELETE") : null);
      productsButton.setCommand(productsSet ? resetProductsCommand : null);
    }
    // Forces the content view to redraw with the updated rows.
    invalidateContentView();
  }

  /**
   * Assembles a request from the station, the date/time field, the departure flag and the options
   * section.
   */
  public SearchRequest buildRequest() {
    Location start = LocationResolver.resolve(talnolorContext, (String) stationField.getValue());
    if (start == null) { // no known station, build the location from the typed text
      start = new Location((String) stationField.getValue());
      start.setSelected(true);
      start.setLocType(1);
    }

    // A first request is filled by the options section only to obtain its period; the request is
    // then rebuilt with that period and filled again, so the returned request carries the options'
    // period instead of the empty string.
    SearchRequest request = new SearchRequest(start, "", (TimeOfDay) dateTimeField.getValue());
    request.setDeparture(dateTimeField.isDeparture());
    optionsSection.fillRequest(request);

    request = new SearchRequest(start,
        request.getPeriod(),
        (TimeOfDay) dateTimeField.getValue());
    request.setDeparture(dateTimeField.isDeparture());
    optionsSection.fillRequest(request);

    return request;
  }

  /**
   * Commands are matched in order, and several selectCommand branches depend on which row is
   * currently selected; anything not matched is passed on to the options section.
   */
  @Override
  public void onCommand(MenuEntry command, TalnolorFragment source) {
    JourneyStop source_stop = getSelectedItem();

    // Back returns to the screen given to the constructor.
    if (command.equals(backCommand)) {
      talnolorContext.getTalnolorApp().showScreen(parentScreen, this, 9);
    } else if (command == CMD_CHOICE_CHANGED || (command == selectCommand && source_stop == headerSection)) {
      // A choice change in any row other than the date field resets the time to now; a change in
      // the date field itself keeps the user's entry.
      if (command == CMD_CHOICE_CHANGED && source_stop != dateTimeField) {
        clearDateTime();
      }
      updateState();
    } else if (command == resetProductsCommand) {
      // Resetting products applies an empty request to the options section, then refreshes so the
      // products row empties.
      SearchRequest request = new SearchRequest(new Location(), new Location(), new TimeOfDay());
      optionsSection.applyRequest(request);
      updateState();
    } else if (command == toggleCommand) {
      headerSection.setExpanded(false);

      dateTimeField.setRightIcon(new ImageButtonDef(talnolorContext,
          "haf_buttons",
          (headerSection.isExpanded()) ? "COLLAPSE" : "EXPAND"));
      updateState();
    } else if (command == this.homeCommand) {
      Location home = new Location();
      home.setLocType(98);
      home = HomeLocationManager.getHome(talnolorContext);
      if (home != null) {
        onLocationResult(home, 0);
      }
    } else if (command == refreshCommand) {
      updateState();
    } else if ((command == selectCommand && source_stop == productsButton) || command == optionCommand) {
      // Phones show the options as their own screen; tablets post them as a titled page.
      if (!Screen.tablet) {
        talnolorContext.getTalnolorApp().showScreen(optionsSection, this, 7);
      } else {
        optionsSection.setTitle(MessageStrings.get("CMD_OPTION"));
        talnolorContext.getTalnolorApp().postPage(optionsSection);
      }
    } else if (command.equals(selectCommand) && source_stop == searchButton) {
      // With an empty station a dialog explains the request is incomplete instead of starting a
      // search.
      if (searchState == STATE_EMPTY) {
        ConnectionTask dlg = new ConnectionTask(talnolorContext, MessageStrings.get("CR_TITEL"), MessageStrings.get("CR_UNVOLLST"), new NavigateAction(talnolorContext,
            this,
            null,
            7),
            0);
        talnolorContext.getTalnolorApp().showDialog(dlg);
      } else {
        // Request state 2 is reset before the board request is shown.
        RequestState.reset(talnolorContext, 2);
        ConnectionRequest.showConnection(talnolorContext, buildRequest(), this);
      }
    } else if (command.equals(selectCommand) && source_stop == nowButton) {
      setDateTime(new TimeOfDay());
    } else if (command.equals(selectCommand) && source_stop == othersButton) {
      talnolorContext.getTalnolorApp().openStack("main");
    } else if (command.equals(selectCommand) && source_stop == favoritesButton) {
      talnolorContext.getTalnolorApp().showScreen(new FavoritesListScreen(talnolorContext,
          2,
          2,
          null),
          null,
          "favorites",
          12);
    } else if (command.equals(selectCommand) && source_stop == departureArrivalButton) {
      dateTimeField.setDeparture(!dateTimeField.isDeparture());
      updateState();
    } else if (command == nowCommand) {
      setDateTime(new TimeOfDay());
    } else if (command == offlineSearchCommand) {
      // Offline search marks the request offline, brings this screen forward, then starts the
      // request.
      SearchRequest request = buildRequest();
      request.setOffline(true);
      talnolorContext.getTalnolorApp().showScreen(this, null, null, 12);
      ConnectionRequest.showConnection(talnolorContext, request, this);
    } else if (command.equals(updateCommand)) {
      // Refresh deletes DataLoader entries for the request's start and destination, resets request
      // state 2 and then starts a new request.
      SearchRequest request = buildRequest();
      DataLoader.removeEntries(talnolorContext, request.getStart(), request.getDestination(), (TimeOfDay) null);
      RequestState.reset(talnolorContext, 2);

      talnolorContext.getTalnolorApp().showScreen(this, null, null, 12);

      ConnectionRequest.showConnection(talnolorContext, buildRequest(), this);
    } else {
      optionsSection.onCommand(command, source);
    }
  }

  /**
   * On resume the map marker is redrawn without zooming, then the form state is recomputed.
   */
  @Override
  public void onResumeContent() {
    super.onResumeContent();
    updateMapStart(false);
    updateState();
  }

  /**
   * typeID 0 opens a result list with this screen as listener; 1 sets the chosen station, resets
   * the time, moves the selection (date field on tablets, search button on phones), zooms the map
   * and shows this screen; 2 only sets the station and zooms; other types go to the options
   * section.
   */
  @Override
  public void onLocationResult(Location source, int typeID) {
    if (typeID == 0) {
      talnolorContext.getTalnolorApp().showScreen(new SearchResultList(talnolorContext,
          source,
          this,
          1,
          this,
          2,
          ""),
          this,
          7);
    } else if (typeID == 1) {
      if (source != null) {
        clearDateTime();
        stationField.setLocation(source);
      }
      if (Screen.tablet) {
        setSelectedItem(dateTimeField);
      } else {
        setSelectedItem(searchButton);
      }
      updateMapStart(true);
      talnolorContext.getTalnolorApp().showScreen(this, null, "departure", 12);
    } else if (typeID == 2) {
      stationField.setLocation(source);
      updateMapStart(true);
    } else {
      optionsSection.onLocationResult(source, typeID);
    }
  }

  /**
   * Stores the time, shows it in the field and moves the selection to the search button.
   */
  public void setDateTime(TimeOfDay time) {
    dateTime = time;
    dateTimeField.setValue(dateTime);
    setSelectedItem(searchButton);
  }

  /**
   * Fills the form from an existing request; a request without a time leaves the current date/time
   * value unchanged.
   */
  public void applyRequest(SearchRequest request) {
    stationField.setLocation(request.getStart());
    optionsSection.applyRequest(request);
    dateTimeField.setDeparture(request.isDeparture());
    if (request.getTime() != null) {
      dateTimeField.setValue(request.getTime());
    }
    setSelectedItem(searchButton);
  }

  /**
   * The station field is re-laid out only when there is no stored configuration or the orientation
   * or hard-keyboard visibility changed; the options section is always notified.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    if (configuration == null || configuration.orientation != newConfig.orientation
        || configuration.hardKeyboardHidden != newConfig.hardKeyboardHidden) {
      stationField.updateLayout(newConfig.orientation, newConfig.hardKeyboardHidden);
    }
    optionsSection.onConfigurationChanged(newConfig);
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Tablet only: clears map markers and marks the station from the current request. Coordinates
   * (0, 0) count as no position, so an unresolved typed station gets no marker; with start true
   * the map also zooms to the marker.
   */
  private void updateMapStart(boolean start) {
    if (Screen.tablet) {
      SearchRequest request = buildRequest();

      talnolorContext.getTalnolorApp().getMapFragment().clearMarkers();

      if (request.getStart() != null && (request.getStart().getCoordX() != 0 || request.getStart().getCoordY() != 0)) {
        talnolorContext.getTalnolorApp().getMapFragment().addMarker(request.getStart(),
            new ImageButtonDef(talnolorContext, "haf_location_start"),
            true);
        if (start) {
          talnolorContext.getTalnolorApp().getMapFragment().zoomTo(new Location[]{ request.getStart() });
        }
      }
    }
  }
}
