/*
 * Builds the ordered MapItem points that the map draws as one route layer. They come either from a
 * JSON route response or from a Connection, covering one section or, with index -1, every section.
 * The section-based constructor first fetches missing stop lists into the connection when train
 * details are available. It then collects a start part, each section's stops and arrival, and an
 * optional trailing leg into a Vector, and copies that Vector into the items array. Equality and
 * hashing rest on the connection reference, the section index and the realtime flag.
 */
package de.talnolor.android.livemap;

import de.talnolor.android.tim.R;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.RequestContext;
import de.talnolor.main.BoardFormat;
import de.talnolor.main.Connection;
import de.talnolor.main.ConnectionList;
import de.talnolor.main.DepartureExtra;
import de.talnolor.main.JourneyExtra;
import de.talnolor.main.Location;
import de.talnolor.main.TimeOfDay;
import de.talnolor.main.TrainDetailBuilder;
import de.talnolor.main.TrainInfoPage;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RouteData implements MapLayer {
	/**
	 * Points in drawing order; stays null if the JSON value is neither an object nor an array.
	 */
	private MapItem[] items;
	// item index at which each section starts
	private int stopIndexes[];
	/**
	 * These three fields alone decide equals and hashCode; JSON-built routes leave them at null, 0
	 * and false.
	 */
	private Connection connection;
	private int connectionIndex;
	private boolean realtime;
	
	/**
	 * Accepts either an object whose "stops" array holds {x, y} objects or a bare array of [x, y]
	 * pairs, giving every point the live-map route colour. Missing keys raise JSONException to the
	 * caller.
	 */
	public RouteData(JSONTokener inputTokener, TalnolorContext context) throws JSONException {
		items = null;
		stopIndexes = null;
		
		Object value = inputTokener.nextValue();
		
		if(value instanceof JSONObject) {
			JSONObject input = (JSONObject) value;
			JSONArray stops = input.getJSONArray("stops");
			int size = stops.length();
			items = new MapItem[size];
			
			for(int i=0; i<size; i++) {
				JSONObject stopObj = stops.getJSONObject(i);
				int x = stopObj.getInt("x");
				int y = stopObj.getInt("y");
				// MapItem takes y before x, so {"x":5,"y":7} becomes MapItem(7, 5, ...), matching
				// coords[1], coords[0] elsewhere.
				items[i] = new MapItem(y, x, 0, null, null);
				items[i].color = context.getTalnolorApp().getResources().getColor(R.color.haf_livemaproute);
			}
		} else if(value instanceof JSONArray) {
			JSONArray stops = (JSONArray) value;
			int size = stops.length();
			items = new MapItem[size];
			
			for(int i=0; i<size; i++) {
				JSONArray stopArray = stops.getJSONArray(i);
				int x = stopArray.getInt(0);
				int y = stopArray.getInt(1);
				items[i] = new MapItem(y, x, 0, null, null);
				items[i].color = context.getTalnolorApp().getResources().getColor(R.color.haf_livemaproute);
			}
		}
	}
	
	
	/**
	 * Sets only the identity fields; the public constructors fill items and stopIndexes.
	 */
	RouteData(Connection conn, int index, boolean realtime) {
		connection = conn;
		this.connectionIndex = index;
		this.realtime = realtime;
	}
	
	/**
	 * index -1 builds every section, any other value builds only that section. includePartialSteps
	 * also becomes the realtime flag used by equals.
	 */
	public RouteData(ConnectionList connections, Connection connection, RequestContext reqc, int index, boolean includePartialSteps, boolean preferClient, TalnolorContext context, TalnolorFragment activity, MapScreen map) {
		this(connection, index, includePartialSteps);
		
		boolean hasTrainDetails = context.getMainContext().hasTrainDetails();
		
		// Sections of type 2 without stop coordinates get their stop list fetched through
		// TrainInfoPage with errors suppressed, and the list is written back into the connection
		// before any point is built.
		if(hasTrainDetails) {
			int iStart = 0;
			int iEnd = connection.getSectionCount();
			if(index != -1) {
				iStart = index;
				iEnd = index + 1;
			}
			
			for(int i=iStart; i<iEnd; i++) {
				if(connection.getSectionType(i) == 2) {
					if(connection.getStopCoordinates(i) == null) {
						TrainInfoPage tip = new TrainInfoPage(context, connection, connections, null);
						tip.setSuppressErrors(true);
						connection.setStopList(tip.fetchStops(activity, reqc, i, includePartialSteps), i);
					}
				}
			}
		}
		
		// These two locations serve only to pick icons through getLocationIcon.
		Location startLoc = new Location();
		startLoc.setLocType(2);
		
		Location endLoc = new Location();
		endLoc.setLocType(1);
		
		int sections = connection.getSectionCount();
		stopIndexes = new int[index == -1 ? sections : 1];
		
		// A leading type-1 section is drawn by the start-leg block and a trailing one by the
		// end-leg block, so the loop skips them. Example: 4 sections of types 1,2,2,1 with index
		// -1 give first=1 and last=2.
		int first = 1, last = sections - 1;
		if((index == 0 || index == -1) && connection.getSectionType(0) != 1) {
			first = 0;
		}
		
		if((index == -1 || index == sections - 1) && connection.getSectionType(sections - 1) == 1 && sections > 1) {
			last = sections - 2;
		}
		
		MapItem curItem = null;
		Vector<MapItem> itemCollector = new Vector<MapItem>();
		
		// Start leg: with no route points it is a straight pair from departure to arrival of
		// section 0, otherwise its segment points are used. Every point gets kind 1, the section's
		// type.
		if(first == 1 && (index == 0 || index == -1)) {
			int subCount = connection.getRoutePointCount(0);
			
			if(subCount == 0) {
				int[] coords = connection.getDepartureCoordinates(0);
				curItem = new MapItem(coords[1], coords[0], 2, null, "");
				itemCollector.add(curItem);
				curItem.kind = 1;
				
				coords = connection.getArrivalCoordinates(0);
				curItem = new MapItem(coords[1], coords[0], 1, null, "");
				itemCollector.add(curItem);
				curItem.kind = 1;
			}
			
			for(int l=0; l<subCount; l++) {
				int[] coords = connection.getSegmentCoord(0, l);
				curItem = new MapItem(coords[1], coords[0], 2, null, "");
				itemCollector.add(curItem);
				curItem.kind = 1;
			}
			
			// Only the leg's ends are labelled: the first point gets the start icon, name and
			// colour, and the last gets the end icon and arrival name.
			curItem = itemCollector.get(0);
			curItem.image = BoardFormat.getLocationIcon(context, startLoc).getBitmap();
			curItem.name = connection.getDepartureName(0);
			curItem.color = BoardFormat.getRouteColor(context, connection, 0);
			
			curItem = itemCollector.get(itemCollector.size() - 1);
			curItem.image = BoardFormat.getLocationIcon(context, endLoc).getBitmap();
			curItem.name = connection.getArrivalName(0);
		} else {
			int[] coords;
			String label = "";
			
			if(!includePartialSteps) {
				coords = connection.getDepartureCoordinates(0);
				label = connection.getDepartureName(0);
			}else {
				Vector<int[]> stopCoords = connection.getStopCoordinates(index);
				
				if(stopCoords.get(0) != null) {
					coords = stopCoords.get(0);
				} else {
					coords = connection.getDepartureCoordinates(index);
				}
				
				try {
					Vector<JourneyStop> stops = connection.getStops(index);
					Vector<?> stopInfo = (Vector<?>) stops.elementAt(0).getValue();
					label = (String) stopInfo.elementAt(0);
				}catch(Exception e) {
					label = "";
				}
			}
			
			curItem = new MapItem(coords[1], coords[0], 1, null, label);
			itemCollector.add(curItem);
			curItem.time = connection.getStartState(0);
			curItem.order = 0;
			curItem.delay = connection.getStartDelay(0);
			curItem.kind = connection.getSectionType(0);
			
			curItem.color = BoardFormat.getRouteColor(context, connection, 0);
			curItem.image = BoardFormat.getLocationIcon(context, endLoc).getBitmap();
		}
		
		// With a single index, every other section is skipped.
		for(int l2 = first; l2 <= last; l2++) {
			if(l2 != index && index != -1) continue;
			
			// A section starts at the last point already collected, so consecutive sections share
			// that point; with 5 collected points the entry is 4.
			stopIndexes[index == -1 ? l2 : 0] = itemCollector.size() - 1;
			Vector<?> stops;
			Vector<?> sectionInfos;
			int iStart, iEnd;
			
			// Stored stop coordinates and infos are used for partial steps, unexpanded connections
			// and JourneyExtra. Otherwise the section's route points are collected with journey
			// items from TrainDetailBuilder.
			if(includePartialSteps || !connection.isExpanded() || connection instanceof JourneyExtra) {
				stops = connection.getStopCoordinates(l2);
				sectionInfos = connection.getStops(l2);
				if(includePartialSteps && sectionInfos != null) {
					iStart = 1;
					iEnd = sectionInfos.size();
				} else {
					iStart = connection.getFirstStopIndex(l2);
					iEnd = connection.getLastStopIndex(l2) + 1;
				}
			} else {
				Vector<int[]> coords = new Vector<int[]>();
				
				for(int j=0; j<connection.getRoutePointCount(l2); j++) {
					// With realtime filtering on, a route point is kept only if findIndex finds it
					// under either final flag.
					if((!context.getMainContext().isRealtimeFiltered() || connection.findIndex(l2, j, false, false) != -1 || connection.findIndex(l2, j, false, true) != -1)) {
						coords.addElement(connection.getSegmentCoord(l2, j));
					}
				}
				
				sectionInfos = TrainDetailBuilder.createJourneyItems(context, connection, l2);
				iStart = 0;
				stops = coords;
				iEnd = sectionInfos.size();
			}
			
			Vector<?> stopsInfo;
			
			// Here the infos are copied and those without a time at element 2 are dropped, while
			// the coordinates stay whole; idx below keeps the two lists in step.
			if(hasTrainDetails && connection.getStopCoordinates(l2) != null && connection.getSectionType(l2) != 1){
				Vector<Object> stopsInfoCollector = new Vector<Object>(sectionInfos.size());
				
				for(Object stopObject : sectionInfos) {
					stopsInfoCollector.add(stopObject);
				}
				
				stops = connection.getStopCoordinates(l2);
				Iterator<Object> sIt = stopsInfoCollector.iterator();
				
				// drop stops without a time
				while(sIt.hasNext()) {
					JourneyStop js = (JourneyStop) sIt.next();
					@SuppressWarnings("unchecked")
					Vector<Object> info = (Vector<Object>) js.getValue();

					if(((TimeOfDay) info.elementAt(2)) == null){
						sIt.remove();
					}
				}
				
				stopsInfo = stopsInfoCollector;
				
				// Without partial steps the range omits the first and last stop indexes, whose
				// points come from the start part and from the arrival step.
				iStart = includePartialSteps ? 1 : connection.getFirstStopIndex(l2) + 1;
				iEnd = includePartialSteps ? stops.size() : connection.getLastStopIndex(l2);
			} else {
				stopsInfo = sectionInfos;
			}
			
			JourneyStop stopinfo;
			int[] coords;
			int sectionType = connection.getSectionType(l2);
			
			// Each non-null coordinate becomes a named point; info elements 0, 8, 4 and 7 give
			// name, time, order and delay.
			if(!hasTrainDetails || connection.getStopCoordinates(l2) == null || connection.getSectionType(l2) == 1) {
				for(; stops != null && iStart < iEnd; iStart++) {
					coords = (int[]) stops.get(iStart);
					
					if(coords == null){
						continue;
					}
					
					stopinfo = (JourneyStop) stopsInfo.get(iStart);
					
					curItem = new MapItem(coords[1], coords[0], 1, null, (String) ((Vector<?>)stopinfo.getValue()).elementAt(0));
					itemCollector.add(curItem);
					curItem.time = (Integer) ((Vector<?>) stopinfo.getValue()).elementAt(8);
					curItem.order = (Integer) ((Vector<?>) stopinfo.getValue()).elementAt(4);
					curItem.delay = (Integer) ((Vector<?>) stopinfo.getValue()).elementAt(7);
					curItem.kind = sectionType;
					
					// The section colour goes on the point before each new one.
					itemCollector.get(itemCollector.size() - 2).color = BoardFormat.getRouteColor(context, connection, l2);
				}
			} else {
				// idx walks the filtered infos; key is the collector size right after the last
				// named point, and its colour is set on the point at key - 1.
				int idx = includePartialSteps ? 1 : (!(connection instanceof DepartureExtra) && !(connection instanceof JourneyExtra)) ? connection.getFirstStopIndex(l2) : 0;
				int key = itemCollector.size();
				
				for(; stops != null && iStart < iEnd; iStart++) {
					coords = (int[]) stops.get(iStart);
					if(coords == null){
						continue;
					}
					
					curItem = new MapItem(coords[1], coords[0], 1, null, "");
					itemCollector.add(curItem);
					
					// A point takes the next info only when it is flagged as a stop by a third
					// coordinate of 1, or is the range's last point. Example: [x, y, 1] is named
					// and advances idx; [x, y] mid-range stays an unnamed shape point.
					if((stopsInfo.size() > idx) && (((coords.length > 2) && (coords[2] == 1)) || iStart == iEnd - 1 )) {
						stopinfo = (JourneyStop) stopsInfo.get(idx);
						
						curItem.name = (String) ((Vector<?>) stopinfo.getValue()).elementAt(0);
						curItem.time = (Integer) ((Vector<?>) stopinfo.getValue()).elementAt(8);
						curItem.order = (Integer) ((Vector<?>) stopinfo.getValue()).elementAt(4);
						curItem.delay = (Integer) ((Vector<?>) stopinfo.getValue()).elementAt(7);
						curItem.kind = sectionType;
						
						itemCollector.get(key - 1).color = BoardFormat.getRouteColor(context, connection, l2);
						key = itemCollector.size();
						
						idx++;
					}
				}
				
				// Colours the point before the run of points that follows the last named one.
				itemCollector.get(key - 1).color = BoardFormat.getRouteColor(context, connection, l2);
			}
			
			coords = connection.getArrivalCoordinates(l2);
			
			// The arrival point is added when partial steps are off and coordinates exist, or when
			// the stop coordinates are missing or end in null; its order is the section index.
			if((!includePartialSteps && coords != null) || stops == null || stops.get(stops.size() -1) == null) {
				curItem = new MapItem(coords[1], coords[0], 1, null, connection.getArrivalName(l2));
				itemCollector.add(curItem);
				curItem.time = connection.getEndState(l2);
				curItem.order = l2;
				curItem.delay = connection.getEndDelay(l2);
				curItem.kind = sectionType;
				
				itemCollector.get(itemCollector.size() - 2).color = BoardFormat.getRouteColor(context, connection, l2);
			}
			
			// The section's last point gets the end icon.
			curItem.image = BoardFormat.getLocationIcon(context, endLoc).getBitmap();
		}
		
		// End leg for a trailing type-1 section; its stopIndexes entry is the last collected
		// point, shared with the previous section.
		if(last == sections - 2 && (index == -1 || index == sections - 1)) {
			stopIndexes[index == -1 ? sections - 1 : 0] = itemCollector.size() - 1;
			int key = itemCollector.size();
			
			int subCount = connection.getRoutePointCount(sections - 1);
			
			if(subCount == 0) {
				int[] coords = connection.getArrivalCoordinates(sections - 1);
				curItem = new MapItem(coords[1], coords[0], 1, null, connection.getArrivalName(sections - 1));
				itemCollector.add(curItem);
				curItem.kind = 1;
			}
			
			// Starts at 1 because point 0 coincides with the previous section's end; with no route
			// points only the arrival is added.
			for(int m=1; m<subCount; m++) {
				int[] coords = connection.getSegmentCoord(sections - 1, m);
				curItem = new MapItem(coords[1], coords[0], 2, null, "");
				itemCollector.add(curItem);
				curItem.kind = 1;
			}
			
			itemCollector.get(key - 1).color = BoardFormat.getRouteColor(context, connection, sections - 1);
			// The final point gets the start icon and the last section's arrival name.
			curItem.image = BoardFormat.getLocationIcon(context, startLoc).getBitmap();
			curItem.name = connection.getArrivalName(sections - 1);
		}
		
		items = new MapItem[itemCollector.size()];
		itemCollector.copyInto(items);
	}
	
	/**
	 * Builds a single section from its route points, with the realtime flag false. Ends whose
	 * state is non-zero get type 1 and the toLoc icon; otherwise they get type 2 and the fromLoc
	 * icon.
	 */
	public RouteData(ConnectionList connections, Connection connection, int index, TalnolorContext context, MapScreen screen) {
		this(connection, index, false);
		
		Location fromLoc = new Location();
		fromLoc.setLocType(2);
		Location toLoc = new Location();
		toLoc.setLocType(1);
		 
		
		int subCount = connection.getRoutePointCount(index);
		int startState = connection.getStartState(index);
		int endState = connection.getEndState(index);
		
		if(subCount == 0) {
			items = new MapItem[2];
			int[] coords = connection.getDepartureCoordinates(index);
			
			// Example: subCount 3, startState 0, endState 5 gives types 2, 2, 1.
			int kind = (startState != 0) ? 1 : 2;
			items[0] = new MapItem(coords[1], coords[0], kind, null, "");
			items[0].kind = 1;
			
			coords = connection.getArrivalCoordinates(index);
			kind = (endState != 0) ? 1 : 2;
			items[1] = new MapItem(coords[1], coords[0], kind, null, "");
			items[1].kind = 1;
		} else {
			items = new MapItem[subCount];
			
			for(int i=0; i< subCount; i++) {
				int[] coords = connection.getSegmentCoord(index, i);
				int type = ((endState != 0) && i == subCount - 1) || ((startState != 0) && i == 0) ? 1 : 2;
				items[i] = new MapItem(coords[1], coords[0], type, null, "");
				items[i].kind = 1;
			}
		}
		
		items[0].name = connection.getDepartureName(index);
		items[items.length - 1].name = connection.getArrivalName(index);
		items[0].color = BoardFormat.getRouteColor(context, connection, index);
		
		connection.prepareSection(index);
		stopIndexes = new int[1];
		
		items[0].time = startState;
		items[0].image = (startState != 0) ? BoardFormat.getLocationIcon(context, toLoc).getBitmap() : BoardFormat.getLocationIcon(context, fromLoc).getBitmap();
		
		items[items.length - 1].time = endState;
		items[items.length - 1].image = (endState != 0) ? BoardFormat.getLocationIcon(context, toLoc).getBitmap() : BoardFormat.getLocationIcon(context, fromLoc).getBitmap(); 
	}
	
	/**
	 * Returns the internal array itself, not a copy.
	 */
	public MapItem[] getItems() {
		return items;
	}
	
	/**
	 * Compares the connection by reference, so equal-looking sections of two Connection objects
	 * differ, and so do the same section with different realtime flags.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof RouteData) {
			RouteData data = (RouteData) o;
			return connection == data.connection && connectionIndex == data.connectionIndex && realtime == data.realtime;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// The index is weighted 1 when realtime and 2 otherwise; e.g. index 3 without realtime
		// adds 6 to the connection's hash.
		return connection.hashCode() + (realtime ? 1 : 2) * connectionIndex;
	}
}
