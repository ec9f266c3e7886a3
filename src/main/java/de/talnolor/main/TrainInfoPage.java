/*
 * Shows the details of one section of a train's journey as an item list and handles the actions on
 * it. rebuildView turns the shared state (trainSource, stopIndex, lineMode, stopoverMode,
 * showDetails) into items through TrainDetailBuilder, and onCommand dispatches menu entries and
 * item keys. Actions that need data set mode and show a question dialog, which is kept as
 * currentRequest. run branches on mode, either to open a connection request or to load stops and
 * then expand the list or open the map. Stops, train id parts and route points come through
 * StopoverRequest and TrainInfoCallback, and a timer aligned to the minute keeps rebuilding the
 * view.
 */
package de.talnolor.main;

import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.DialogPage;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.LoadableConnection;
import de.talnolor.android.livemap.MapScreen;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.QuestionDialog;
import de.talnolor.framework.RequestContext;
import de.talnolor.framework.StartScreen;

import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainInfoPage extends StartScreen implements MenuHandler, BoardListener, ActionListener, BoardActions, Runnable {
   /**
    * Cached result of makeTrainId. It stays null until all three id parts are known and the id is
    * first asked for.
    */
   String requestId;
   private BaseListener currentRequest;
   /**
    * Set by onCommand or onResumeContent. run reads it to choose between showConnection and
    * dispatchStopover, and UNDEF makes run do nothing.
    */
   private TrainInfoMode mode;
   /**
    * Section of trainSource shown. It is passed to every trainSource accessor and is overwritten
    * by prepareStops and by both route point loaders.
    */
   private int stopIndex;
   private Connection trainSource;
   private ConnectionList journey;
   /**
    * Set by prepareStops and shown again by onAction case 2.
    */
   private TalnolorFragment pendingCallback;
   public final MenuEntry expandCommand;
   private final MenuEntry collapseCommand;
   private final MenuEntry refreshCommand;
   /**
    * Replaced by both trigger and onResumeContent, and cancelled by onPauseContent.
    */
   private Timer refreshTimer;
   /**
    * True while the stop list is expanded. rebuildView then adds stop details and may offer
    * collapse instead of expand.
    */
   private boolean lineMode;
   /**
    * Set through setStopoverMode. It blocks local expansion in onCommand, swaps the train name for
    * the line name in showConnection, and is passed to every StopoverRequest.
    */
   private boolean stopoverMode;
   private final int indexStart;
   private final int indexEnd;
   private MenuEntry runsCommand;
   private String stopName;
   private JourneyStop[] items;
   /**
    * Package visible so TrainInfoCallback can read it. When true, request messages, exceptions and
    * some stopover error dialogs stay silent.
    */
   boolean suppressErrors;
   /**
    * Only the constructor sets it, and it gates the map button in rebuildView.
    */
   private boolean showMap;
   /**
    * idPartA, idPartB and idPartC hold the train number, cycle and code from the last
    * loadStopDetails. The value -1 marks a part as unknown, and makeTrainId needs all three.
    */
   private int idPartA;
   private int idPartB;
   private int idPartC;
   /**
    * Copied from the last StopoverRequest in prepareStops. When true, rebuildView adds the
    * cancelled-stop item.
    */
   private boolean showDetails;
   private TimeOfDay departure;
   private TimeOfDay arrival;
   private String title;
   private String subtitle;
   private boolean firstLoad;
   /**
    * Screen that opened this page. Back, the fallback select branch and onAction cases 1 and 2
    * lead to it.
    */
   private TalnolorFragment parentCallback;

   public TrainInfoPage(TalnolorContext context, Connection connection, ConnectionList connectionList, TalnolorFragment parent) {
      super(context);
      this.mode = TrainInfoMode.UNDEF;
      this.stopIndex = 0;
      this.trainSource = null;
      this.journey = null;
      this.pendingCallback = null;
      this.stopoverMode = false;
      this.refreshTimer = null;
      this.lineMode = false;
      this.indexStart = 0;
      this.indexEnd = 1;
      this.expandCommand = new MenuEntry(MessageStrings.get("TRAIN_EIN"), MenuEntry.TYPE_SCREEN, 5);
      this.collapseCommand = new MenuEntry(MessageStrings.get("TRAIN_AUS"), MenuEntry.TYPE_SCREEN, 5);
      this.refreshCommand = new MenuEntry(MessageStrings.get("CMD_ECHTINF"), MenuEntry.ITEM, 4);
      this.runsCommand = new MenuEntry(MessageStrings.get("CMD_RUNS"), MenuEntry.TYPE_SCREEN, 9);
      this.stopName = null;
      this.items = null;
      this.suppressErrors = false;
      this.showMap = true;
      this.idPartA = -1;
      this.idPartB = -1;
      this.idPartC = -1;
      this.requestId = null;
      this.showDetails = false;
      this.departure = null;
      this.arrival = null;
      this.title = null;
      this.subtitle = null;
      this.firstLoad = false;
      this.setTitle(MessageStrings.get("TRAIN_INFO"));
      // Only the first onResumeContent after construction sees firstLoad set, and on tablets that makes the
      // live map use MAPFORCE instead of MAP.
      this.firstLoad = true;
      AppConfig.setIcon(this.expandCommand, new ImageButtonDef(this.talnolorContext, "haf_options", "EXPAND"));
      AppConfig.setIcon(this.collapseCommand, new ImageButtonDef(this.talnolorContext, "haf_options", "COLLAPSE"));
      AppConfig.setIcon(this.refreshCommand, new ImageButtonDef(this.talnolorContext, "haf_action_refresh"));
      AppConfig.setIcon(this.runsCommand, new ImageButtonDef(this.talnolorContext, "haf_options", "SERVICE"));
      this.trainSource = connection;
      this.journey = connectionList;
      this.parentCallback = parent;
      this.addMenuItem(this.selectCommand);
      this.addMenuItem(this.backCommand);
      // The realtime refresh entry is left out in offline mode. Expand and collapse are not added
      // here but by rebuildView.
      if(!Capabilities.isOfflineMode(this.talnolorContext)) {
         this.addMenuItem(this.refreshCommand);
      }

      this.addMenuItem(this.runsCommand);
      this.setMenuHandler(this);
      this.refreshNeeded = false;
      this.editable = false;
   }

   /**
    * Recreates the whole item list from the current state and passes the previous selection index
    * back to setItems.
    */
   private synchronized void rebuildView() {
      boolean myTrainActive = true;
      // Expand and collapse entries are touched only for an online list with a non-loadable source
      // in full mode with online enabled. Otherwise the menu keeps whatever it had.
      if(!this.talnolorContext.getMainContext().isSimpleMode() && this.journey != null && this.journey.isOnline() && !(this.trainSource instanceof LoadableConnection) && this.talnolorContext.getMainContext().isOnlineEnabled()) {
         // Collapse replaces expand only while the list is expanded, the section has stops and
         // stopover mode is off.
         if(this.lineMode && this.trainSource.hasStops(this.stopIndex) && !this.stopoverMode) {
            this.removeMenuItem(this.expandCommand);
            this.addMenuItem(this.collapseCommand);
         } else {
            this.removeMenuItem(this.collapseCommand);
            this.addMenuItem(this.expandCommand);
         }
      }

      int selection = this.getSelectedIndex();
      // When a MyTrainScreen is active, the take-as-my-train button moves below the stop details.
      // Otherwise it sits above the stop buttons.
      if(MyTrainScreen.getCurrent() == null || !MyTrainScreen.getCurrent().isActive()) {
         myTrainActive = false;
      }

      // The order of the builder calls is the order of items on screen. The keys given here (info,
      // aus, ein, mytrain, showmap, sot) are what onCommand matches on.
      TrainDetailBuilder builder = new TrainDetailBuilder(this.talnolorContext, this.journey, this.trainSource, this.stopIndex);
      builder.addInfoBox("info", this.stopoverMode, this.stopName);
      builder.addSeparator();
      builder.addOfflineNotice();
      builder.addFavoriteEntries();
      if(this.isTakeAsMyTrainVisible() && !myTrainActive) {
         builder.addTakeAsMyTrainButton("mytrain", true);
      }

      builder.addStopButtons("aus", "ein", this.lineMode);
      if(this.lineMode) {
         builder.addStopDetails("1".equals(this.talnolorContext.getMainContext().getProperty("TRAININFO_STOPS_NOT_CLICKABLE")));
      }

      if(this.showDetails) {
         builder.addCancelledStop();
      }

      if(this.isTakeAsMyTrainVisible() && myTrainActive) {
         builder.addTakeAsMyTrainButton("mytrain", false);
      }

      if(this.showMap) {
         builder.addMapButton("showmap");
      }

      builder.addLastTrainButton("sot");
      builder.addRunsSeparator();
      builder.addHint();
      builder.addNoRealtimeHint();
      builder.addNoGuaranteeHint();
      this.setItems(builder.getItems(), selection);
   }

   /**
    * Hidden on a MyTrainScreen itself and for offline lists. It is also hidden unless the property
    * TRAININFO_SHOW_TAKE_AS_MY_TRAIN is exactly "1".
    */
   private boolean isTakeAsMyTrainVisible() {
      return !(this instanceof MyTrainScreen) && !this.isOffline() && "1".equals(this.talnolorContext.getMainContext().getProperty("TRAININFO_SHOW_TAKE_AS_MY_TRAIN"));
   }

   /**
    * Back, or select on the info item, leaves to the parent screen. Select on another item first
    * offers it to ConnectionTask.handleItem, and only if that declines does it dispatch on the
    * item key.
    */
   @Override
   public void onCommand(MenuEntry command, TalnolorFragment fragment) {
      JourneyStop item = this.getSelectedItem();
      if(command != this.backCommand && (command != this.selectCommand || item.getKey() == null || !item.getKey().equals("info"))) {
         if(command == this.selectCommand) {
            if(!ConnectionTask.handleItem(item)) {
               // The ein and aus items reuse the expand and collapse commands through a recursive
               // onCommand call.
               if(item.getKey() != null && item.getKey().equals("ein")) {
                  this.onCommand(this.expandCommand, fragment);
               } else if(item.getKey() != null && item.getKey().equals("aus")) {
                  this.onCommand(this.collapseCommand, fragment);
               } else if(item.getKey() != null && item.getKey().startsWith("him")) {
                  this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_INFO"), item.getText(), this, 0));
               } else if(TrainDetailBuilder.isTrackStop(item)) {
                  // The stop item data is a Vector whose slots are 0 name, 1 station id, 4 section
                  // index and 5 planned arrival time, as laid out by TrainDetailBuilder; they go to
                  // the index and flag of openJourneyLocation.
                  String name = (String)((Vector)item.getData()).elementAt(0);
                  int stationId = ((Integer)((Vector)item.getData()).elementAt(1)).intValue();
                  int plannedTime = ((Integer)((Vector)item.getData()).elementAt(4)).intValue();
                  int arrivalTime = ((Integer)((Vector)item.getData()).elementAt(5)).intValue();
                  // A name the resolver cannot match becomes a plain Location of type 1.
                  Location location = LocationResolver.resolve(this.talnolorContext, name);
                  if(location == null) {
                     location = new Location(name);
                     location.setLocType(1);
                  }

                  Vector stops = this.trainSource.getStops(this.stopIndex);
                  Vector stopCoordinates = this.trainSource.getStopCoordinates(this.stopIndex);
                  // On tablets the coordinates are taken from the same position in the coordinates
                  // vector as the item has in the stops vector, but only when that position exists
                  // there.
                  if(de.talnolor.framework.Screen.tablet && stops != null && stops.indexOf(item) >= 0 && stopCoordinates != null && stopCoordinates.size() > stops.indexOf(item)) {
                     int[] coordinates = (int[])stopCoordinates.get(stops.indexOf(item));
                     location.setCoordX(coordinates[0]);
                     location.setCoordY(coordinates[1]);
                  }

                  LocationInfoPage.openJourneyLocation(this.talnolorContext, location, item.getText(), stationId, this, this.trainSource, plannedTime, arrivalTime);
               } else if(item.getKey() != null && item.getKey().equals("showmap")) {
                  // Map and last-train items only set the mode and show a question dialog. run
                  // reads that mode to decide what follows.
                  this.mode = TrainInfoMode.MAP;
                  this.startRequest("FOOTP_LOAD");
               } else if(item.getKey() != null && item.getKey().equals("sot")) {
                  this.mode = TrainInfoMode.SOT;
                  this.startRequest("SOT_LOAD");
               } else if(item.getKey() != null && item.getKey().equals("mytrain")) {
                  this.talnolorContext.getTalnolorApp().showScreen(new MyTrainScreen(this.talnolorContext, this.journey, this.trainSource, this.stopIndex, null), null, "my_train", 12);
               } else {
                  // Any other key, including null, returns to the parent screen.
                  this.talnolorContext.getTalnolorApp().showScreen(this.parentCallback, this, 9);
               }
            }
         } else if(command == this.refreshCommand && this.trainSource != null) {
            this.startRequest("CMD_ECHTINF");
         } else if(command == this.expandCommand && this.trainSource != null) {
            this.mode = TrainInfoMode.LINE;
            // A loadable source whose section has no stops yet is loaded first. It then counts as
            // expandable whatever the load yields.
            boolean loadable = this.trainSource instanceof LoadableConnection;
            if(loadable && !this.trainSource.hasStops(this.stopIndex)) {
               ((LoadableConnection)this.trainSource).load(this.talnolorContext);
            }

            if(loadable || this.trainSource.hasStops(this.stopIndex) && !this.stopoverMode) {
               this.lineMode = true;
               // A page that is not visible is brought forward. If the livemap stack's top page is
               // a train info page it gets no back target, otherwise the parent is passed with
               // code 7.
               if(this.talnolorContext.getTalnolorApp().getVisiblePage(false) != this) {
                  if(this.talnolorContext.getTalnolorApp().getTopPageOf("livemap") instanceof TrainInfoPage) {
                     this.talnolorContext.getTalnolorApp().showScreen(this, null, 9);
                  } else {
                     this.talnolorContext.getTalnolorApp().showScreen(this, this.parentCallback, 7);
                  }
               } else {
                  this.rebuildView();
               }
            } else {
               // Without local stops, or in stopover mode, the stops must be requested. Mode LINE
               // makes run finish the expansion through dispatchStopover.
               this.startRequest("CMD_STOPOVER_EIN");
            }
         } else if(command == this.collapseCommand) {
            this.lineMode = false;
            this.rebuildView();
         } else if(command == this.runsCommand) {
            // The runs text comes from trainSource for the current section.
            this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_RUNS"), this.trainSource.getRunsText(this.stopIndex), this, 0));
         }
      } else {
         // On tablets the map fragment is reset before leaving.
         if(de.talnolor.framework.Screen.tablet) {
            this.talnolorContext.getTalnolorApp().getMapFragment().reset();
         }

         this.talnolorContext.getTalnolorApp().showScreen(this.parentCallback, this, 9);
      }

   }

   /**
    * Kept as currentRequest because showConnection, dispatchStopover and showStopoverDetails take
    * their request context from it, and fetchStopsFromServer checks whether it was cancelled.
    */
   private void startRequest(String messageKey) {
      this.currentRequest = new QuestionDialog(this.talnolorContext, MessageStrings.get(messageKey), this, this, 0);
      this.talnolorContext.getTalnolorApp().showDialog((DialogPage)this.currentRequest);
   }

   /**
    * SOT opens a connection request for this train. LINE, MAP and MAPFORCE go through
    * dispatchStopover, and UNDEF does nothing.
    */
   @Override
   public void run() {
      if(this.mode == TrainInfoMode.SOT) {
         this.showConnection();
      } else if(this.mode == TrainInfoMode.LINE || this.mode == TrainInfoMode.MAP || this.mode == TrainInfoMode.MAPFORCE) {
         this.dispatchStopover();
      }

   }

   /**
    * Needs the train id parts from loadStopDetails, and shows nothing when that load fails. For
    * DepartureExtra sources, start and times come from the section's departure data. Otherwise
    * they come from the first and last entries of the stop list.
    */
   private void showConnection() {
      if(this.loadStopDetails(this, this.currentRequest.getRequestContext(), this.stopIndex)) {
         Location start;
         TimeOfDay departureTime;
         TimeOfDay arrivalTime;
         if(this.trainSource instanceof DepartureExtra) {
            int[] coordinates = this.trainSource.getDepartureCoordinates(this.stopIndex);
            start = new Location(this.trainSource.getDepartureName(this.stopIndex), this.trainSource.getDepartureId(this.stopIndex), coordinates[0], coordinates[1]);
            departureTime = TimeOfDay.create(this.trainSource.getDate(), this.trainSource.getDepartureTime(this.stopIndex));
            arrivalTime = TimeOfDay.create(this.trainSource.getDate(), this.trainSource.getArrivalTime(this.stopIndex));
         } else {
            // Missing stops that cannot be prepared end the method without a dialog of its own.
            if(this.trainSource.getStops(this.stopIndex) == null && !this.prepareStops(this, this.currentRequest.getRequestContext(), this.stopIndex)) {
               return;
            }

            // Only the first stop's coordinates are checked. A null entry there shows the stopover
            // error.
            int[] coordinates = (int[])this.trainSource.getStopCoordinates(this.stopIndex).firstElement();
            if(coordinates == null) {
               this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_ERROR"), MessageStrings.get("STOPOVER_ERR"), this, 0));
               return;
            }

            Vector stops = this.trainSource.getStops(this.stopIndex);
            Vector firstStop = (Vector)((JourneyStop)stops.firstElement()).getData();
            String name = (String)firstStop.elementAt(0);
            Integer stationId = (Integer)firstStop.elementAt(1);
            start = new Location(name, stationId.intValue(), coordinates[0], coordinates[1]);
            // Here slot 2 of a stop's data is read as the departure TimeOfDay, and slot 6 of the
            // last stop's data as the arrival TimeOfDay.
            departureTime = (TimeOfDay)firstStop.elementAt(2);
            arrivalTime = (TimeOfDay)((Vector)((JourneyStop)stops.lastElement()).getData()).elementAt(6);
         }

         String trainName = this.trainSource.getTrainName(this.stopIndex);
         if(this.stopoverMode) {
            trainName = this.trainSource.getLineName(this.stopIndex);
         }

         ConnectionRequestScreen requestScreen = new ConnectionRequestScreen(this.talnolorContext);
         // The id parts passed on are the ones loadStopDetails set just above.
         requestScreen.setTrain(this.idPartA, this.idPartB, this.idPartC, trainName, start, departureTime, arrivalTime);
         this.talnolorContext.getTalnolorApp().showScreen(requestScreen, null, "connection", 12);
      }

   }

   /**
    * Makes sure the section has stops. LINE then expands and shows this page, while MAP and
    * MAPFORCE open the map through showStopoverDetails. A failed prepare shows the stopover error
    * whatever suppressErrors says.
    */
   private void dispatchStopover() {
      if(this.trainSource.getStops(this.stopIndex) == null && !this.prepareStops(this, this.currentRequest.getRequestContext(), this.stopIndex)) {
         this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_ERROR"), MessageStrings.get("STOPOVER_ERR"), this, 0));
      } else {
         if(this.mode == TrainInfoMode.LINE) {
            this.lineMode = true;
         }

         if(this.mode == TrainInfoMode.LINE) {
            this.rebuildView();
            if(this.talnolorContext.getTalnolorApp().getTopPageOf("livemap") instanceof TrainInfoPage) {
               this.talnolorContext.getTalnolorApp().showScreen(this, null, 9);
            } else {
               this.talnolorContext.getTalnolorApp().showScreen(this, this.parentCallback, 7);
            }
         } else {
            this.showStopoverDetails();
         }
      }

   }

   private void showStopoverDetails() {
      TrainInfoPage back = this;
      Vector coordinates = this.trainSource.getStopCoordinates(this.stopIndex);
      if(coordinates != null) {
         this.trainSource.getDepartureName(this.stopIndex);
         // A null first coordinate counts as no position and shows the stopover error.
         if(coordinates.elementAt(0) == null) {
            this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_ERROR"), MessageStrings.get("STOPOVER_ERR"), this, 0));
         } else {
            MapScreen map = MapScreen.create(this.talnolorContext, this);
            // The final flag is true only for MAPFORCE, which onResumeContent sets on the first tablet
            // display.
            map.showJourney(this.journey, this.trainSource, this.currentRequest.getRequestContext(), this.stopIndex, true, false, this.mode == TrainInfoMode.MAPFORCE);
            // On tablets the map gets no back target. Elsewhere this page is its back target.
            if(de.talnolor.framework.Screen.tablet) {
               back = null;
            }

            this.talnolorContext.getTalnolorApp().showScreen(map, back, 7);
         }
      } else {
         System.out.println("Talnolor Log No data known");
         // Missing coordinates respect suppressErrors here, unlike the null-first-coordinate case
         // above.
         if(!this.suppressErrors) {
            this.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(this.talnolorContext, MessageStrings.get("CAP_ERROR"), MessageStrings.get("STOPOVER_ERR"), this, 0));
         }
      }

   }

   /**
    * Returns false when online access is off, the request cannot be built or the context is
    * cancelled. Otherwise it rebuilds the view and reports whether the context is still
    * uncancelled.
    */
   public boolean prepareStops(TalnolorFragment callback, RequestContext context, int index) {
      if(!this.talnolorContext.getMainContext().isOnlineEnabled()) {
         return false;
      } else {
         // stopIndex and pendingCallback are overwritten before the request. onAction case
         // 2 later returns to that callback.
         this.stopIndex = index;
         this.pendingCallback = callback;
         StopoverRequest request = new StopoverRequest(this.talnolorContext, this.journey.getRequest(), this.trainSource, this.stopIndex, this.stopoverMode);
         if(request.buildRequest(new TrainInfoCallback(this, context)) == null) {
            return false;
         } else if(context.isCancelled()) {
            return false;
         } else {
            // The request's cancelled flag decides whether rebuildView adds the cancelled-stop
            // item.
            this.showDetails = request.isCancelled();
            this.rebuildView();
            // A cancel that arrives during the rebuild still makes the result false.
            return !context.isCancelled();
         }
      }
   }

   private boolean isOffline() {
      // An offline list hides the "take as my train" button.
      return this.journey != null && this.journey.isOffline();
   }

   /**
    * Rebuilds the view, then schedules the next refresh for the next full minute. The previous
    * timer is cancelled first, so trigger leaves only its own timer pending.
    */
   @Override
   public void trigger(int value) {
      this.rebuildView();
      if(this.refreshTimer != null) {
         this.refreshTimer.cancel();
      }

      DelayedTask task = new DelayedTask(this.talnolorContext, this);
      this.refreshTimer = new Timer();
      // The delay is whatever remains of the current minute. When getTime() % 60000 is 45300, the
      // task fires after 14700 ms.
      this.refreshTimer.schedule(task, 60000L - (new Date()).getTime() % 60000L);
   }

   @Override
   public void onResumeContent() {
      super.onResumeContent();
      this.rebuildView();
      // On tablets an expanded list also asks the map fragment for an update. The returned request
      // becomes currentRequest, so run and the loaders use its request context.
      if(de.talnolor.framework.Screen.tablet && this.lineMode) {
         this.mode = this.firstLoad?TrainInfoMode.MAPFORCE:TrainInfoMode.MAP;
         this.currentRequest = this.talnolorContext.getTalnolorApp().getMapFragment().startUpdate(MessageStrings.get("CMD_STOPOVER_UPD"), this);
      }

      this.firstLoad = false;
      // onPauseContent cancels this timer. A second onResumeContent without an onPauseContent in between replaces the
      // reference, and the earlier timer is no longer cancelled.
      DelayedTask task = new DelayedTask(this.talnolorContext, this);
      this.refreshTimer = new Timer();
      this.refreshTimer.schedule(task, 60000L - (new Date()).getTime() % 60000L);
   }

   @Override
   public void onPauseContent() {
      super.onPauseContent();
      if(this.refreshTimer != null) {
         this.refreshTimer.cancel();
      }

   }

   public void setStopIndex(int index) {
      this.stopIndex = index;
   }

   public void setStopName(String name) {
      this.stopName = name;
   }

   public void setStopoverMode(boolean enabled) {
      this.stopoverMode = enabled;
   }

   @Override
   public void onLocationResult(Location location, int action) {
      // Only action 1 is handled. It opens a map that shows the location, with this page as the
      // back target.
      if(action == 1) {
         MapScreen map = MapScreen.create(this.talnolorContext, this);
         map.showLocation(location);
         this.talnolorContext.getTalnolorApp().showScreen(map, this, 7);
      }

   }

   public void setSuppressErrors(boolean suppress) {
      this.suppressErrors = suppress;
   }

   /**
    * Case 0 shows this page again, case 1 returns to the parent, and case 2 shows the fragment
    * stored by prepareStops. Any other code is ignored.
    */
   @Override
   public void onAction(int action) {
      switch(action) {
      case 0:
         this.talnolorContext.getTalnolorApp().showScreen(this, this.parentCallback, 7);
         return;
      case 1:
         this.talnolorContext.getTalnolorApp().showScreen(this.parentCallback, this.parentCallback, 9);
         return;
      case 2:
         this.talnolorContext.getTalnolorApp().showScreen(this.pendingCallback, this.parentCallback, 7);
         return;
      default:
      }
   }

   /**
    * The id parts are reset to -1 before the request, so after a failed load makeTrainId returns
    * null. On success they take the stopover's train number, cycle and code.
    */
   public boolean loadStopDetails(TalnolorFragment callback, RequestContext context, int index) {
      this.idPartC = -1;
      this.idPartB = -1;
      this.idPartA = -1;
      StopoverRequest request = new StopoverRequest(this.talnolorContext, this.journey.getRequest(), this.trainSource, index, this.stopoverMode);
      TrainInfoCallback resultListener = new TrainInfoCallback(this, context);
      StopoverInfo info = request.loadStopover(resultListener);
      if(info == null) {
         return false;
      } else {
         this.idPartA = info.trainNumber;
         this.idPartB = info.cycle;
         this.idPartC = info.puicCode;
         return true;
      }
   }

   // Builds the masked train id from the stopover parts; created once and then reused
   public String makeTrainId() {
      // For example, with offsetA 10, offsetB 4, idPartA 100, idPartB 5 and idPartC 7 the id is
      // "30/110/8/11/7". The offsets are below 333333 and 499999, so the first and third fields
      // stay under 1000000.
      if(this.idPartA != -1 && this.idPartC != -1 && this.idPartB != -1) {
         if(this.requestId == null) {
            int offsetA = (int)(Math.random() * 333333.0D);
            int offsetB = (int)(Math.random() * 499999.0D);
            this.requestId = offsetA * 3 + "/" + (this.idPartA + offsetA) + "/" + offsetB * 2 + "/" + (Math.abs(offsetA - offsetB) + this.idPartB) + "/" + this.idPartC;
         }

         return this.requestId;
      } else {
         return null;
      }
   }

   /**
    * Returns route points followed by a final {from, to} point range. useLocalRoutes chooses
    * between the train's own data and the route server.
    */
   public Vector<int[]> fetchStops(TalnolorFragment callback, RequestContext context, int index, boolean flag) {
      return this.talnolorContext.getMainContext().useLocalRoutes()?this.fetchStopsFromTrain(callback, context, index, flag):this.fetchStopsFromServer(callback, context, index);
   }

   /**
    * Returns null when route geometry is off. The flag is passed straight to getRoutePoints.
    */
   private Vector<int[]> fetchStopsFromTrain(TalnolorFragment callback, RequestContext context, int index, boolean flag) {
      if(!this.talnolorContext.getMainContext().isRouteGeometryEnabled()) {
         return null;
      } else {
         this.setStopIndex(index);
         Vector points = this.trainSource.getRoutePoints(index, flag);
         if(points == null) {
            points = new Vector();
         }

         // With no route points the route falls back to departure and arrival coordinates, with
         // range {0, 1}. Otherwise the range spans all points, so 5 points get {0, 4}.
         if(points.size() == 0) {
            points.clear();
            points.add(this.trainSource.getDepartureCoordinates(index));
            points.add(this.trainSource.getArrivalCoordinates(index));
            points.add(new int[]{0, 1});
         } else {
            points.addElement(new int[]{0, points.size() - 1});
         }

         return points;
      }
   }

   /**
    * Returns null when geometry is off, the train id parts cannot be loaded, the JSON cannot be
    * parsed or a TalnolorError is caught.
    */
   private Vector<int[]> fetchStopsFromServer(TalnolorFragment callback, RequestContext context, int index) {
      Vector points = null;
      if(this.talnolorContext.getMainContext().isRouteGeometryEnabled() && this.loadStopDetails(callback, context, index)) {
         UrlBuilder url = this.buildRequest(callback, index);

         try {
            byte[] data = context.fetch(UrlBuilder.localizeUrl(this.talnolorContext, url.buildUrl()));
            this.setStopIndex(index);
            // Stops are prepared if missing, because the stop count and the departure and arrival
            // positions decide which route points get stop flags and which range is returned.
            if(this.trainSource.getStops(index) == null) {
               this.prepareStops(callback, context, index);
            }

            // With no stops, stopCount is 0 and findStopIndexes gives {-1, -1}. No point is then
            // flagged, and the range covers every point.
            int stopCount = this.trainSource.getStops(index) != null?this.trainSource.getStops(index).size():0;
            int[] stopRange = this.findStopIndexes(this.trainSource.getStops(index), index);
            // The result is null when the JSON cannot be parsed. A TalnolorError raises a dialog
            // unless the request was cancelled or errors are suppressed.
            points = this.parseStops(BoardFormat.decode(data), stopRange, stopCount);
         } catch (TalnolorError error) {
            if((this.currentRequest == null || !this.currentRequest.isCancelled()) && !this.suppressErrors) {
               this.talnolorContext.getTalnolorApp().showDialog(error.createErrorDialog(this.talnolorContext, this, 2));
            }
         }
      }

      return points;
   }

   /**
    * All parameter keys and values come from configuration properties.
    */
   private UrlBuilder buildRequest(TalnolorFragment callback, int index) {
      UrlBuilder url = new UrlBuilder(this.talnolorContext.getMainContext().getProperty("URL_RG_SERVER"), this.talnolorContext.getMainContext().getProperty("URL_RG_DOCUMENT"));
      url.addParam(this.talnolorContext.getMainContext().getProperty("URL_RG_LOC_KEY"), this.talnolorContext.getMainContext().getProperty("URL_RG_LOC_VAL"));
      url.addParam(this.talnolorContext.getMainContext().getProperty("URL_RG_TPL_KEY"), this.talnolorContext.getMainContext().getProperty("URL_RG_TPL_VAL"));
      // The BAIMSERV pair is added only when the journey request's mode is not 2 and the key is
      // configured.
      if(this.journey.getRequest().getMode() != 2) {
         if(this.talnolorContext.getMainContext().hasProperty("URL_KEY_BAIMSERV")) {
            url.addParam(this.talnolorContext.getMainContext().getProperty("URL_KEY_BAIMSERV"), this.talnolorContext.getMainContext().getProperty("URL_VAL_BAIMSERV"));
         }
      }

      String routeValue = this.talnolorContext.getMainContext().getProperty("URL_RG_NV_RG");
      url.addParam(this.talnolorContext.getMainContext().getProperty("URL_RG_NV"), "" + routeValue);
      // This is the id cached by makeTrainId, built from the parts that loadStopDetails set.
      String trainId = this.makeTrainId();
      url.addParam(this.talnolorContext.getMainContext().getProperty("URL_RG_TID"), trainId);
      return url;
   }

   // Returns the route points as {x, y, isStop}, followed by the point range between the journey's stops
   private Vector<int[]> parseStops(String json, int[] stopRange, int stopCount) {
      Vector points = new Vector();
      int[] range = new int[2];

      try {
         JSONObject root = new JSONObject(json);
         JSONArray stops = root.getJSONArray("stops");
         JSONArray routePoints = root.getJSONArray("rgpoints");
         stops.length();
         // Each entry of stops carries the route point index (pathIdx) where that stop lies. The
         // loop walks the points and moves on to the next stop each time it reaches that index.
         int pathIndex = stops.getJSONObject(0).getInt("pathIdx");
         int pointCount = routePoints.length();
         // By default the range covers every point, and it stays that way for any end whose stop
         // position is not matched.
         range[0] = 0;
         range[1] = pointCount - 1;
         int stopNumber = 1;
         int pointIndex = 0;

         while(pointIndex < pointCount) {
            int[] point = new int[3];
            JSONObject pointObject = routePoints.getJSONObject(pointIndex);
            point[0] = pointObject.getInt("x");
            point[1] = pointObject.getInt("y");
            // At most stopCount - 1 points are flagged, since stopNumber starts at 1. For example,
            // with pathIdx values 0, 4 and 9, ten points, stopCount 3 and stopRange {0, 1}, points
            // 0 and 4 are flagged, the range becomes {0, 4}, and point 9 is not flagged.
            if(pathIndex == pointIndex && stopNumber < stopCount) {
               point[2] = 1;
               if(stopNumber - 1 == stopRange[0]) {
                  range[0] = pointIndex;
               }

               if(stopNumber - 1 == stopRange[1]) {
                  range[1] = pointIndex;
               }

               try {
                  pathIndex = stops.getJSONObject(stopNumber).getInt("pathIdx");
               } catch (JSONException e) {
                  // When the next stop entry is missing or lacks pathIdx, the last route point is
                  // used.
                  pathIndex = pointCount - 1;
               }

               ++stopNumber;
            }

            points.add(point);
            ++pointIndex;
         }

         points.add(range);
      } catch (JSONException e) {
         // Any JSON error, including missing stops or rgpoints arrays or an empty stops array,
         // makes the whole result null.
         points = null;
      }

      return points;
   }

   /**
    * Finds the positions of the section's departure and arrival stops in the stop list by station
    * id and time. Times are compared modulo 2400, so 2515 and 115 match. A -1 stays wherever
    * nothing matches.
    */
   private int[] findStopIndexes(Vector stops, int index) {
      int[] result = new int[]{-1, -1};
      if(stops != null) {
         int departureId = this.trainSource.getDepartureId(index);
         int departureTime = this.trainSource.getDepartureTime(index) % 2400;
         int arrivalId = this.trainSource.getArrivalId(index);
         int arrivalTime = this.trainSource.getArrivalTime(index) % 2400;

         for(int position = 0; position < stops.size(); ++position) {
            Vector stopData = (Vector)((JourneyStop)stops.get(position)).getData();
            // Slot 8 is read as the stop's departure time, slot 5 as its arrival time and slot 1
            // as its station id.
            int stopDeparture = ((Integer)stopData.elementAt(8)).intValue() % 2400;
            int stopArrival = ((Integer)stopData.elementAt(5)).intValue() % 2400;
            int stationId = ((Integer)stopData.elementAt(1)).intValue();
            if(stationId == departureId && departureTime == stopDeparture) {
               result[0] = position;
            }

            // The arrival can match only once a departure has matched. A later match overwrites an
            // earlier one for both ends.
            if(stationId == arrivalId && result[0] != -1 && stopArrival == arrivalTime) {
               result[1] = position;
            }
         }
      }

      return result;
   }

}
