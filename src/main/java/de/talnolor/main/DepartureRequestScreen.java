package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.android.tim.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Command;
import de.talnolor.framework.DateTimeField;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.FormScreen;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.Localization;
import de.talnolor.framework.LocationField;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.PrefStore;
import de.talnolor.framework.RequestCheck;
import de.talnolor.framework.RequestState;
import de.talnolor.framework.Screen;
import de.talnolor.framework.Section;
import de.talnolor.framework.TabPage;
import de.talnolor.framework.TextStyle;

import java.util.Vector;

/**
 * Form screen for a departure/arrival board request: one station field, a date/time field with
 * departure/arrival toggle, optional product options and a search button whose look and commands
 * depend on searchState.
 */
public final class DepartureRequestScreen extends FormScreen implements BoardActions,
    MenuHandler {

  private Command updateCommand = new Command(Localization.get("CMD_CR_UPDATE"), Command.DEFAULT_TYPE, 5);
  private Command homeCommand = new Command(Localization.get("REQ_HOME"), Command.DEFAULT_TYPE, 3);
  /**
   * Style triples applied to departureArrivalButton; the third entry is dimmed when departure is
   * selected, the first when arrival is.
   */
  private int[] dateSetStates = { TextStyle.NORMAL, TextStyle.NORMAL, TextStyle.DIMMED };
  private int[] dateUnsetStates = { TextStyle.DIMMED, TextStyle.NORMAL, TextStyle.NORMAL };
  private Command toggleCommand = new Command(Localization.get("CMD_START_STATIONS"), Command.DEFAULT_TYPE,
      40);
  private Command optionCommand = new Command(Localization.get("CMD_START_STATIONS"), Command.DEFAULT_TYPE,
      40);
  private Command nowCommand = new Command(Localization.get("CMD_START_STATIONS"), Command.DEFAULT_TYPE, 40);
  private Command resetProductsCommand = new Command(Localization.get("AN_AB_RESET_PRODUCTS"),
      Command.DEFAULT_TYPE, 9);
  private AnabOptionsScreen optionsSection;
  private Section headerSection;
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
   * Values for searchState, which updateState recomputes each time; onCommand reads it to decide
   * whether a search may start.
   */
  private static int STATE_SEARCHABLE = 1;
  private static int STATE_OFFLINE = 2;
  private static int STATE_EMPTY = 3;
  private int searchState;
  private TalnolorFragment parentScreen;
  private final int initialMode = 0;
  private Command offlineSearchCommand;

  public DepartureRequestScreen(AppContext context, TalnolorFragment backScreen) {
    super(context);
    offlineSearchCommand = new Command(Localization.get("CR_SEARCH_OFFLINE"), Command.DEFAULT_TYPE, 3);
    Screen.setCommandIcon(updateCommand, new ImageButtonDef(talnolorContext, "haf_options", "REFRESH"));
    Screen.setCommandIcon(offlineSearchCommand, new ImageButtonDef(talnolorContext, "haf_options", "OFFLINE"));
    searchButton = new JourneyStop(talnolorContext, Localization.get("CR_SEARCH"));
    nowButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "JETZT"), Localization.get("TIM_NOW"));
    othersButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_buttons", "OTHERS"), Localization.get("REQ_TITLE"));
    favoritesButton = new JourneyStop(talnolorContext, new ImageButtonDef(talnolorContext, "haf_menu", "FAV"), Localization.get("FAVORITEN"));
    departureArrivalButton = new JourneyStop(talnolorContext, new ImageButtonDef[]{new ImageButtonDef(talnolorContext,
      "haf_buttons",
      "UNKNOWN")},
        new String[]{Localization.get("DEPARTURE"),
      " | ",
      Localization.get("ARRIVAL")},
        new String[]{"BR",
      "  ",
      "BL"});
    this.dateTime = new TimeOfDay();
    parentScreen = backScreen;

    addCommand(selectCommand);
    addCommand(backCommand);
    setCommandListener((MenuHandler) this);

    // With REQUEST_WITH_FAVORITES set to "1", a tab page with station and connection favourites is
    // attached and a tab layout replaces the default one.
    if ("1".equals(talnolorContext.getConfig().getValue("REQUEST_WITH_FAVORITES"))) {
      FavoritesListScreen stationsScreen = new FavoritesListScreen(talnolorContext,
          3,
          0,
          this);
      stationsScreen.setMenuItems(new int[]{1});
      FavoritesListScreen connectionsScreen = new FavoritesListScreen(talnolorContext,
          2,
          0,
          this);

      TalnolorFragment[] screens = { stationsScreen, connectionsScreen };
      String[] screenTitles = { Localization.get("LOC_TITLE"), Localization.get("ANAB_TITLE") };

      TabPage tabpage = new TabPage(talnolorContext, screens, screenTitles);
      setTabPage(tabpage);
      setLayout(R.layout.haf_mainview_scrollview_content_tab_content);
    }

    setHeader(new JourneyStop(talnolorContext, TalnolorApp.titleIcon, Localization.get("ANAB_TITLE")));
    Vector items = new Vector();

    // Tablet mode gives the station field 3 lines instead of 6.
    int fieldLines = 6;
    if (Screen.tabletMode) {
      fieldLines = 3;
    }
    stationField = new LocationField(talnolorContext,
        null,
        "locItem",
        "",
        fieldLines,
        0,
        this);
    stationField.setLabel(Localization.get("LOC_STATION"));
    stationField.setKey("1");
    stationField.setAppearance("TA_ANAB_DEP");
    stationField.setLocationTypes(new int[]{1});
    stationField.setInputMode(1);
    stationField.setLeftIcon(new ImageButtonDef(talnolorContext, "haf_halt"));
    stationField.setRightIcon(new ImageButtonDef(talnolorContext, "haf_currpos"));
    stationField.setCommand(homeCommand);

    // The last resolvable station is restored from the "AbfahrtRequest" store, which updateState
    // writes; an entry that no longer resolves is ignored.
    PrefStore cookie = PrefStore.open(talnolorContext, "AbfahrtRequest");
    String savedStation = cookie.get("station");
    if (savedStation != null) {
      if (LocationResolver.resolve(talnolorContext, savedStation) != null) {
        stationField.setLocation(LocationResolver.resolve(talnolorContext, savedStation));
      }
    }

    // The label column is sized to the wider of the station and direction labels so both rows line
    // up.
    stationField.setAlignments(new String[]{"BL"
                                    + BoardFormat.columnWidth(new String[]{ Localization.get("LOC_STATION"),
      Localization.get("AN_AB_DIRECTION") })
                                    + "  ",
      "  " });
    items.addElement(stationField);

    dateTimeField = new DateTimeField(talnolorContext,
        Localization.get("CAL_TIMEDATE") + "   ",
        "inputDate",
        "",
        true,
        "",
        "",
        this);
    // Must follow creation of dateTimeField, since clearDateTime writes into it.
    clearDateTime();
    dateTimeField.setAlignments(new String[]{"BL",
      "  " });
    dateTimeField.setAppearance("TA_DATE_TIME");
    JourneyStop seperator = new JourneyStop(talnolorContext, Localization.get("TIM_NOW"));
    seperator.setAppearance("TA_NOW");

    if (talnolorContext.getConfig().isOptionsEnabled()) {
      JourneyStop options = new JourneyStop(talnolorContext, Localization.get("CMD_OPTION"));
      options.setAppearance("TA_OPTION");
      dateTimeField.setButtons(new JourneyStop[]{ seperator, options }, new Command[]{ nowCommand, optionCommand }, false,
          this);
    } else {
      dateTimeField.setButtons(new JourneyStop[]{ seperator }, new Command[]{ nowCommand }, false, this);
    }
    items.addElement(dateTimeField);

    // productsButton exists only when options are enabled; updateState checks the same flag before
    // touching it.
    if (talnolorContext.getConfig().isOptionsEnabled()) {
      productsButton = new JourneyStop(talnolorContext, "");
      productsButton.setAppearance("TA_OPTION");
      productsButton.setAlignments(new String[]{"  " });
      productsButton.setLayoutFlags(7);
      productsButton.setEnabled(false);
      productsButton.setCommand(resetProductsCommand);

      items.addElement(productsButton);
    }

    departureArrivalButton.setAppearance("TA_DATE_TIME_ANAB");
    optionsSection = new AnabOptionsScreen(talnolorContext, this);

    // AnabOptionsScreen appends its own items here, so they sit between the date/time field and
    // the search separators.
    if (talnolorContext.getConfig().isOptionsEnabled()) {
      optionsSection.addItems(items, (TalnolorFragment) this);
    } else {
      optionsSection.addItems(items, this);
    }

    JourneyStop startSeparatorItem = new JourneyStop(talnolorContext, "");
    startSeparatorItem.setMode("no select");
    startSeparatorItem.setAppearance("TA_SEPARATOR");
    items.addElement(startSeparatorItem);

    searchButton.setAppearance("TA_SHOW");
    searchButton.setLayoutFlags(15);
    items.addElement(searchButton);

    JourneyStop endSeparatorItem = new JourneyStop(talnolorContext, "");
    endSeparatorItem.setMode("no select");
    endSeparatorItem.setAppearance("TA_SEPARATOR");
    items.addElement(endSeparatorItem);

    // The item order in the vector is the display order of the form.
    JourneyStop[] params = new JourneyStop[items.size()];
    items.copyInto(params);
    setItems(params);

    setFocusedItem(stationField);
  }

  /**
   * Resets the field to a freshly created TimeOfDay rather than keeping a user-picked time.
   */
  private void clearDateTime() {
    TimeOfDay time = new TimeOfDay();
    dateTimeField.setTime(time);
  }

  /**
   * Recomputes searchState, the search button's extra offline button, the update/offline commands,
   * the departure/arrival styles and the product text, then redraws.
   */
  public void updateState() {
    searchButton.setButtons(null, null, false, this);

    SearchRequest request = buildRequest();

    // Only a station that resolves to a known location is persisted, so free text typed into the
    // field is never stored.
    PrefStore cookie = PrefStore.open(talnolorContext, "AbfahrtRequest");

    if (LocationResolver.resolve(talnolorContext, (String) stationField.getValue()) != null) {
      cookie.put("station", (String) stationField.getValue());
    }

    // An empty or null station means STATE_EMPTY; selecting search then shows an incomplete-input
    // dialog instead of searching.
    if (stationField.getValue() == null || ((String) stationField.getValue()).length() == 0) {
      searchState = STATE_EMPTY;
      removeCommand(updateCommand);
      removeCommand(offlineSearchCommand);
    } else if (!"1".equals(talnolorContext.getConfig().getValue("OFFLINE_ONLY"))
        && ((LocationResolver.resolve(talnolorContext, (String) stationField.getValue()) != null && (LocationResolver.resolve(talnolorContext,
                (String) stationField.getValue()) == null || DataLoader.hasData(talnolorContext, request, null)))
        || RequestCheck.accepts(talnolorContext, request))) {
      searchState = STATE_SEARCHABLE;

      JourneyStop ladenButton = new JourneyStop(talnolorContext, "");
      ladenButton.setRightIcon(new ImageButtonDef(talnolorContext, "haf_buttons", "CARD"));
      ladenButton.setAppearance("TA_SHOW_RIGHT");

      searchButton.setButtons(new JourneyStop[]{ ladenButton }, new Command[]{ offlineSearchCommand },
          false,
          this);
      searchButton.setAppearance("TA_SHOW_LEFT");

      addCommand(updateCommand);

      // The offline command is added only when the platform supports offline search, although the
      // search button always gets the offline shortcut in this state.
      if (Capabilities.supportsOffline(talnolorContext)) {
        addCommand(offlineSearchCommand);
      }
    } else {
      searchState = STATE_OFFLINE;

      searchButton.setAppearance("TA_SHOW");

      removeCommand(offlineSearchCommand);
      removeCommand(updateCommand);
    }

    if (dateTimeField.isDeparture()) {
      departureArrivalButton.setStyles(dateSetStates);
      departureArrivalButton.setFocusedStyles(dateSetStates);
    } else {
      departureArrivalButton.setStyles(dateUnsetStates);
      departureArrivalButton.setFocusedStyles(dateUnsetStates);
    }

    optionsSection.refresh();

    // A non-empty option text means products are restricted; only then is the reset (delete)
    // action offered.
    if (talnolorContext.getConfig().isOptionsEnabled()) {
      String productsText = request.getOptionText(talnolorContext, true);
      boolean productsSet = productsText.length() > 0;
      productsButton.setText(productsText);
      productsButton.setEnabled(productsSet);
      productsButton.setRightIcon(productsSet ? new ImageButtonDef(talnolorContext, "haf_buttons", "DELETE") : null);
      productsButton.setCommand(productsSet ? resetProductsCommand : null);
    }
    invalidate();
  }

  /**
   * Builds the request twice: the first pass lets the options fill a request so its option string
   * can be read, and the second request is created with that string and filled again.
   */
  public SearchRequest buildRequest() {
    Location start = LocationResolver.resolve(talnolorContext, (String) stationField.getValue());
    // Free text becomes a user-input location of type 1 so that a search can still run without a
    // resolved station.
    if (start == null) { // no known station, build the location from the typed text
      start = new Location((String) stationField.getValue());
      start.setUserInput(true);
      start.setType(1);
    }

    SearchRequest request = new SearchRequest(start, "", (TimeOfDay) dateTimeField.getValue());
    request.setDeparture(dateTimeField.isDeparture());
    optionsSection.fillRequest(request);

    request = new SearchRequest(start,
        request.getOptionString(talnolorContext),
        (TimeOfDay) dateTimeField.getValue());
    request.setDeparture(dateTimeField.isDeparture());
    optionsSection.fillRequest(request);

    return request;
  }

  @Override
  public void handleMenuItem(MenuEntry command, TalnolorFragment source) {
    JourneyStop source_stop = getFocusedItem();

    if (command.equals(backCommand)) {
      talnolorContext.getTalnolorApp().showPage(parentScreen, this, 9);
    } else if (command == valueChangedCommand || (command == selectCommand && source_stop == headerSection)) {
      // Any change in a field other than the date/time field resets the time to a new TimeOfDay.
      if (command == valueChangedCommand && source_stop != dateTimeField) {
        clearDateTime();
      }
      updateState();
    } else if (command == resetProductsCommand) {
      SearchRequest request = new SearchRequest(new Location(), new Location(), new TimeOfDay());
      optionsSection.loadRequest(request);
      updateState();
    } else if (command == toggleCommand) {
      // The header is always closed here, so the icon below always shows EXPAND.
      headerSection.setOpen(false);

      dateTimeField.setRightIcon(new ImageButtonDef(talnolorContext,
          "haf_buttons",
          (headerSection.isOpen()) ? "COLLAPSE" : "EXPAND"));
      updateState();
    } else if (command == this.homeCommand) {
      Location home = new Location();
      home.setType(98);
      // Continues through onLocationResult with typeID 0 only when a home location is returned at
      // once.
      home = Screen.getHomeLocation(talnolorContext, home, this, this, 0);
      if (home != null) {
        onLocationResult(home, 0);
      }
    } else if (command == refreshCommand) {
      updateState();
    } else if ((command == selectCommand && source_stop == productsButton) || command == optionCommand) {
      if (!Screen.tabletMode) {
        talnolorContext.getTalnolorApp().showPage(optionsSection, this, 7);
      } else {
        optionsSection.setTitleText(Localization.get("CMD_OPTION"));
        talnolorContext.getTalnolorApp().postAction(optionsSection);
      }
    } else if (command.equals(selectCommand) && source_stop == searchButton) {
      // STATE_OFFLINE still starts a search; only an empty station is blocked.
      if (searchState == STATE_EMPTY) {
        MessageDialog dlg = new MessageDialog(talnolorContext, Localization.get("CR_TITEL"), Localization.get("CR_UNVOLLST"), new NavigateAction(talnolorContext,
            this,
            null,
            7),
            0);
        talnolorContext.getTalnolorApp().postAction(dlg);
      } else {
        RequestState.setActivity(talnolorContext, 2);
        ConnectionRequest.showConnection(talnolorContext, buildRequest(), this);
      }
    } else if (command.equals(selectCommand) && source_stop == nowButton) {
      setDateTime(new TimeOfDay());
    } else if (command.equals(selectCommand) && source_stop == othersButton) {
      talnolorContext.getTalnolorApp().navigateTo(talnolorContext.getTalnolorApp().getMainMenu());
    } else if (command.equals(selectCommand) && source_stop == favoritesButton) {
      talnolorContext.getTalnolorApp().showPage(new FavoritesListScreen(talnolorContext,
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
      SearchRequest request = buildRequest();
      request.setOffline(true);
      talnolorContext.getTalnolorApp().showPage(this, null, null, 12);
      ConnectionRequest.showConnection(talnolorContext, request, this);
    } else if (command.equals(updateCommand)) {
      SearchRequest request = buildRequest();
      // Start and destination data are refreshed before the online search is shown.
      DataLoader.update(talnolorContext, request.getStart(), request.getDestination(), (TimeOfDay) null);
      RequestState.setActivity(talnolorContext, 2);

      talnolorContext.getTalnolorApp().showPage(this, null, null, 12);

      ConnectionRequest.showConnection(talnolorContext, buildRequest(), this);
    } else {
      optionsSection.onAction(command, source);
    }
  }

  @Override
  public void onShow() {
    super.onShow();
    updateMapStart(false);
    updateState();
  }

  @Override
  public void onLocationResult(Location source, int typeID) {
    // typeID 0 opens the location input screen, which reports back with typeID 2; typeID 1 also
    // shows this screen again under the name "departure"; any other id belongs to the options
    // section.
    if (typeID == 0) {
      talnolorContext.getTalnolorApp().showPage(new LocationInputScreen(talnolorContext,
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
      if (Screen.tabletMode) {
        setFocusedItem(dateTimeField);
      } else {
        setFocusedItem(searchButton);
      }
      updateMapStart(true);
      talnolorContext.getTalnolorApp().showPage(this, null, "departure", 12);
    } else if (typeID == 2) {
      stationField.setLocation(source);
      updateMapStart(true);
    } else {
      optionsSection.onLocationResult(source, typeID);
    }
  }

  public void setDateTime(TimeOfDay time) {
    dateTime = time;
    dateTimeField.setTime(dateTime);
    setFocusedItem(searchButton);
  }

  public void applyRequest(SearchRequest request) {
    stationField.setLocation(request.getStart());
    optionsSection.loadRequest(request);
    dateTimeField.setDeparture(request.isDeparture());
    if (request.getTime() != null) {
      dateTimeField.setTime(request.getTime());
    }
    setFocusedItem(searchButton);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The station field is relaid out only on a first configuration or when orientation or hard
    // keyboard visibility changes.
    if (configuration == null || configuration.orientation != newConfig.orientation
        || configuration.hardKeyboardHidden != newConfig.hardKeyboardHidden) {
      stationField.updateLayout(newConfig.orientation, newConfig.hardKeyboardHidden);
    }
    optionsSection.onConfigurationChanged(newConfig);
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Only tablet mode shows a map. The start marker is drawn when the location has a non-zero
   * coordinate, and zooming happens only when start is true.
   */
  private void updateMapStart(boolean start) {
    if (Screen.tabletMode) {
      SearchRequest request = buildRequest();

      talnolorContext.getTalnolorApp().getMap().clearLocations();

      // A location at x=0 and y=0 is treated as having no coordinates, so no marker is drawn.
      if (request.getStart() != null && (request.getStart().getX() != 0 || request.getStart().getY() != 0)) {
        talnolorContext.getTalnolorApp().getMap().addLocation(request.getStart(),
            new ImageButtonDef(talnolorContext, "haf_location_start"),
            true);
        if (start) {
          talnolorContext.getTalnolorApp().getMap().zoomTo(new Location[]{ request.getStart() });
        }
      }
    }
  }
}
