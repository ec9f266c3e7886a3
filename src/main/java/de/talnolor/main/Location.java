/*
 * Holds one place used in searches: its name, an optional display name, a request parameter
 * string, a type, coordinates and assorted flags. Equality and hashing use only the name, so
 * locations that differ in every other field still match in collections. serialize and parse turn
 * the request parameters, location type, coordinates, display name and priority into a
 * '§'-separated string and back; parse takes the name as a separate argument.
 */
package de.talnolor.main;

import de.talnolor.framework.MessageStrings;

import java.util.Vector;

public class Location {
    private String name = null;
    private String displayName = null;
    private String lookupId = null;
    private String extId = null;
    private int type;
    private boolean favourite = false;
    private String requestParams = null;
    private int locType = 0;
    private boolean selected = false;
    private int coordX = 0, coordY = 0;
    private int priority = 0;
    private Vector references = new Vector();
    public final static String LOC_TYPES[] = { "LOC_ALLTYPE", "LOC_STATION",
            "LOC_ADDRESS", "LOC_POI" };
    private String track = null;
    /**
     * Both stay -1 until setTrack supplies a range.
     */
    private int trackStart = -1, trackEnd = -1;
    private int flags;
    private boolean planned;
    private String extraData;
    private Object[][] tableData;
    private boolean hidden = false;
    private int version = 1;
    private int walkTime;
    private int offset;

    public Location() {
    }

    public Location(String name) {
        this.name = name;
    }

    /**
     * Example: ("Park", 10, 20) gives the params A=16@O=Park@X=10@Y=20; locType stays 0.
     */
    public Location(String name, int x, int y) {
        requestParams = "A=16@O=" + name + "@X=" + x + "@Y=" + y;
        this.name = name;
        coordX = x;
        coordY = y;
    }

    /**
     * The type argument is encoded as L=, which parseId reads back. Example: ("Hbf", 42, 1, 2)
     * gives A=1@O=Hbf@L=42@X=1@Y=2.
     */
    public Location(String name, int type, int x, int y) {
        requestParams = "A=1@O=" + name + "@L=" + type + "@X=" + x + "@Y=" + y;
        this.name = name;
        coordX = x;
        coordY = y;
        locType = 1; // station
    }

    public Location(String name, String params) {
        this.name = name;
        requestParams = params;
    }

    public String getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(String params) {
        requestParams = params;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null or empty name counts as empty; the other fields are ignored.
     */
    public boolean isEmpty() {
        return name == null || name.length() == 0;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getDisplayName() {
        return (displayName == null ? name : displayName);
    }

    // Return the type from this location
    public int getLocType() {
        return locType;
    }

    // Define the type of this location
    public void setLocType(int t) {
        locType = t;
        // Types 98 and 97 overwrite the name with a localized label, so a custom name must be set
        // after this call.
        if (98 == t) // current position
            name = MessageStrings.get("LOC_CURRENT");
        if (97 == t) // current trip
            name = MessageStrings.get("CURRENT_TRIP");
    }

    // test if this location is selected
    public boolean isSelected() {
        return selected;
    }

    public void setLookupId(String id) {
        lookupId = id;
    }

    public String getLookupId() {
        return lookupId;
    }

    public void setType(int t) {
        type = t;
    }

    public int getType() {
        return type;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getExtId() {
        return extId;
    }

    // Set the selection status for this location
    public void setSelected(boolean v) {
        selected = v;
    }

    public void setHidden(boolean h) {
        hidden = h;
    }

    public boolean equals(Object obj) {
        // Only the names are compared; two null names are equal.
        if (obj instanceof Location) {
            return getName() != null ? getName().equals(((Location) obj).getName())
                    : ((Location) obj).getName() == null;
        }
        return false;
    }

    public int hashCode() {
        return (getName() != null ? getName().hashCode() : 0);
    }

    public String toString() {
        return name;
    }

    public int getCoordX() {
        return coordX;
    }

    public void setCoordX(int coordX) {
        this.coordX = coordX;
    }

    public int getCoordY() {
        return coordY;
    }

    public void setCoordY(int coordY) {
        this.coordY = coordY;
    }

    public String serialize() {
        // Writes six parts in a fixed order. Missing request params become the text "null", which
        // parse maps back to null. The display name falls back to the name.
        char divChar = '\u00A7';
        String[] serialParts = new String[6];
        serialParts[0] = (getRequestParams() != null ? getRequestParams() : "null");
        serialParts[1] = getLocType() + "";
        serialParts[2] = getCoordX() + "";
        serialParts[3] = getCoordY() + "";
        serialParts[4] = getDisplayName();
        serialParts[5] = getPriority() + "";
        return BoardFormat.join(serialParts, Character.valueOf(divChar).toString());
    }

    public static Location parse(String name, String serialstring) {
        char divChar = '\u00A7';
        // Returns null for a null input. The second part must exist and be numeric or parsing
        // throws. Coordinates need at least four parts, the display name five and the priority
        // six. A location type of 97 or 98 replaces the passed name.
        Location serialLoc = null;
        if (serialstring != null) {
            // The separator is '§', as serialize joins the parts.
            String[] serialParts = BoardFormat.split(serialstring, Character.valueOf(divChar).toString());
            if (serialParts.length > 0) {
                serialLoc = new Location(name);

                if (serialParts[0] != null
                        && !serialParts[0].equals("null")) {
                    serialLoc.setRequestParams(serialParts[0]);
                }
                serialLoc.setLocType(Integer.parseInt(serialParts[1]));
                if (serialParts.length > 3) {
                    serialLoc.setCoordX(Integer.parseInt(serialParts[2]));
                    serialLoc.setCoordY(Integer.parseInt(serialParts[3]));
                }
                // An empty display name is skipped, so getDisplayName falls back to the name.
                if (serialParts.length > 4 && serialParts[4] != null && serialParts[4].length() != 0) {
                    serialLoc.setDisplayName(serialParts[4]);
                }
                if (serialParts.length > 5) {
                    serialLoc.setPriority(Integer.parseInt(serialParts[5]));
                }
            }
        }
        return serialLoc;
    }

    public Vector getReferences() {
        return references;
    }

    public void setPriority(int p) {
        priority = p;
    }

    public int getPriority() {
        return priority;
    }

    public void setFavourite(boolean isFav) {
        favourite = isFav;
    }

    public boolean isFavourite() {
        return favourite;
    }

    // In case this location represents a station or stop, return the numeric Talnolor Id.
    public int parseId() {
        // First tries the whole params string as a number, then the digits after the first "L=".
        // Example: "A=1@O=X@L=42@X=1" gives 42. No params, no "L=", or no digits after it leave 0.
        int result = 0;
        if (requestParams != null)
            try {
                result = Integer.parseInt(requestParams);              
            } catch (NumberFormatException e) {
                try {
                    // If request parameters include "L=...", we can get the ID from here:
                    String s = requestParams.substring(requestParams.indexOf("L="));
                    int i = 2;
                    while (i < s.length() && Character.isDigit(s.charAt(i)))
                        i++;
                    result = Integer.parseInt(s.substring(2, i));
                } catch (Exception e2) {
                    // ignore
                }
            }
        return result;
    }

    /**
     * Marks the location as taken from the offline timetable plan.
     */
    public void setPlanned(boolean planned) {
        this.planned = planned;
    }

    public void setFlags(int i) {
        flags = i;
    }

    public int getFlags() {
        return flags;
    }

    public void setTrack(String track, int trackStart, int trackEnd) {
        this.track = track;
        this.trackStart = trackStart;
        this.trackEnd = trackEnd;
    }

    public String getTrack() {
        return track;
    }

    public int getTrackEnd() {
        return trackEnd;
    }

    public int getTrackStart() {
        return trackStart;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setTableData(Object [][] tableData) {
        this.tableData = tableData;
    }

    public Object[][] getTableData() {
        return this.tableData;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setWalkTime(int minutes) {
        walkTime = minutes;
    }

    // Offset of a booking location within its section.
    public int getOffset() {
        return offset;
    }
}
