/*
 * Collects the stopover table of one journey section from parsed server response tags and writes
 * it into the owning request's connection. onStart prepares fresh stop and coordinate lists.
 * onResponse turns each St tag into a JourneyStop plus an x/y pair and records other tags on the
 * owner. onFinish drops an empty result, and commit then copies stops, coordinates and the origin
 * and destination positions into the connection. The stop and coordinate vectors stay
 * index-aligned, and times are normalised against the first time seen so a table can cross
 * midnight.
 */
package de.talnolor.main;

import de.talnolor.framework.JourneyStop;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class StopoverCollector implements NetworkCallback {
    
    final StopoverRequest owner;

    /**
     * JourneyStop entries in server order; null before onStart and after a response without stops,
     * which makes commit fail.
     */
    private Vector stops;

    /**
     * One int[2] of x and y per stop, or null where the stop had no usable coordinates, so index i
     * here matches index i in stops.
     */
    private Vector coordinates;

    /**
     * Origin position as stops.size() right after the matching stop was added, i.e. its zero-based
     * index plus one; -1 until found.
     */
    private int currentIndex;

    /**
     * Set to stops.size() minus two when the arrival station is reached after the origin; -1 until
     * then.
     */
    private int changeIndex;

    /**
     * Read from the Journey tag and passed to every stop built after it.
     */
    private boolean approxDelay;

    /**
     * First HHMM value parsed by this collector; later smaller times are shifted by 2400. Only the
     * constructor resets it.
     */
    private int baseTime;

    StopoverCollector(StopoverRequest owner) {
        this.owner = owner;
        stops = null;
        coordinates = null;
        currentIndex = -1;
        changeIndex = -1;
        approxDelay = false;
        baseTime = -1;
    }

    @Override
    public void onStart() {
        // Each response starts with fresh lists; the owner's cancellation flag is cleared here and
        // set again by any cancelled stop.
        stops = new Vector();
        coordinates = new Vector();
        currentIndex = -1;
        changeIndex = -1;
        owner.cancelled = false;
        approxDelay = false;
    }

    @Override
    public boolean onResponse(String tag, Hashtable parameters, boolean multiResponse, String lang) {
	
        // Only St tags create stops; Attribute, Journey, SDay and Err tags update the owner's
        // journey or request, and other tags are ignored.
        if (tag.equals("St")) {
            parseStop(parameters);

        } else if (tag.equals("Attribute")) {

            try {
                // Attributes are stored only on Departure journeys, and errors while storing them
                // are swallowed.
                if (owner.journey instanceof Departure) {
                    ((Departure) owner.journey).addAttribute((String) parameters.get("code"), (String) parameters.get("text"));
                }
            } catch (Exception e) {
            }

        } else if (tag.equals("Journey")) {

            // Only the exact string 1 enables approximate delays; a missing attribute disables
            // them.
            approxDelay = "1".equals(parameters.get("approxDelay"));

        } else if (tag.equals("SDay")) {

            try {
                // A SDay tag without text sets the service days to an empty string.
                String day = parameters.containsKey("text") ? (String) parameters.get("text") : "";
                owner.journey.setServiceDays(owner.index, day);
            } catch (Exception e1) {
            }

        } else if (tag.equals("Err")) {
            // The code is kept on the owner so executeRequest can check it after parsing; every
            // parameter value is also printed to standard output.
            owner.errorCode = (String) parameters.get("code");

            Enumeration errors = parameters.elements();
            while (errors.hasMoreElements()) {
                System.out.println((String) errors.nextElement());
            }
        }

        return false;
    }

    @Override
    public void onFinish() {
        // An empty stop list becomes null so that commit reports failure and clears the journey
        // details instead of storing an empty table.
        if (stops.size() == 0) {
            stops = null;
            coordinates = null;
        }
    }

    /**
     * Builds one stop from an St tag. Absent attributes default to empty strings, and an evaId
     * that is not a number drops the whole stop before anything is added to either list.
     */
    private void parseStop(Hashtable parameters) {
        String name = "";
        String arrTime = "";
        String arrDelay = "";
        String depDelay = "";
        String platform = "";
        String newpl = "";
        int evaId = 0;
        String attributes;
        String depTime;

        // Stationsdaten speichern
        if (parameters.get("evaId") != null) {
            try {
                evaId = Integer.parseInt((String) parameters.get("evaId"));
            } catch (Exception e) {
                return;
            }
        }

        if (parameters.get("name") != null) {
            name = (String) parameters.get("name");
        }

        if (parameters.get("arrTime") != null) {
            arrTime = (String) parameters.get("arrTime");
        }

        // The adelay key wins over arrDelay when both are present; ddelay wins over depDelay in
        // the same way below.
        if (parameters.get("adelay") != null) {
            arrDelay = (String) parameters.get("adelay");
        } else if (parameters.get("arrDelay") != null) {
            arrDelay = (String) parameters.get("arrDelay");
        }

        depTime = ((parameters.get("depTime") != null) ? (String) parameters.get("depTime") : "");

        if (parameters.get("ddelay") != null) {
            depDelay = (String) parameters.get("ddelay");
        } else if (parameters.get("depDelay") != null) {
            depDelay = (String) parameters.get("depDelay");
        }

        if (parameters.get("platform") != null) {
            platform = ((String) parameters.get("platform")).trim();
        }

        if (parameters.get("newpl") != null) {
            newpl = (String) parameters.get("newpl");
        }

        // realinfo and info are joined with a space, so the text starts with a space when only
        // info is present.
        attributes = ((parameters.get("realinfo") != null) ? (String) parameters.get("realinfo")
                : "");
        if (parameters.get("info") != null) {
            attributes += " " + (String) parameters.get("info");
        }

        // A delay value of cancel on either side marks the whole request as cancelled.
        if (arrDelay != null && arrDelay.equals("cancel")) {
            owner.cancelled = true;
        }

        if (depDelay != null && depDelay.equals("cancel")) {
            owner.cancelled = true;
        }

        // The section's departure and arrival station ids go to the stop factory and are also used
        // below to find the origin and destination.
        int startId = owner.journey.getDepartureId(owner.index);
        int endId = owner.journey.getArrivalId(owner.index);

        JourneyStop entry = TrainDetailBuilder.createJourneyItem(owner.context, evaId, name,
                parseTime(arrTime), parseTime(depTime), arrDelay, depDelay, platform, newpl,
                attributes, startId, endId, owner.journey, owner.index, isTodayOnly(), approxDelay);
        stops.addElement(entry);

        // Integer.parseInt throws NumberFormatException for a missing or non-numeric x or y, so
        // such a stop still gets an entry, a null coordinate, which keeps both lists aligned.
        int[] coordinate = new int[2];
        try {
            coordinate[0] = Integer.parseInt((String) parameters.get("x"));
            coordinate[1] = Integer.parseInt((String) parameters.get("y"));
        } catch (NumberFormatException e) {
            coordinate = null;
        }
        coordinates.addElement(coordinate);

        // Ist der Anfang erreicht? Wenn ja, currentIndex setzen
        if (startId == evaId && parseTime(depTime) == owner.journey.getDepartureTime(owner.index)) {
            // The origin is the stop whose id and normalised departure time both match the
            // section; e.g. if it is the third stop added, currentIndex becomes 3.
            currentIndex = stops.size();
        }

        // After the origin, an arrival-station match sets changeIndex; e.g. at the seventh stop it
        // becomes 5. Once it holds a non-negative value, the growing list keeps it below
        // stops.size() - 1, so later matches are skipped.
        if (endId == evaId && currentIndex != -1 && (changeIndex > stops.size() - 1 || changeIndex == -1)) {
            changeIndex = stops.size() - 2;
        }
    }

    /**
     * True when the search mode is 2 and the query carries no time.
     */
    private boolean isTodayOnly() {
        return (owner.queryContext.getMode() == 2 && owner.queryContext
                .getTime() == null);
    }

    /**
     * Turns H:MM or HH:MM into HHMM, e.g. 07:05 gives 705; with baseTime 2350, 00:15 gives 2415.
     * Input without a colon, such as an empty string, gives -1, and non-numeric parts throw
     * NumberFormatException.
     */
    private int parseTime(String time) {
        // times earlier than the first parsed time belong to the next day
        int result = -1;
        if (time.indexOf(':') != -1) {

            int nTmpH = Integer.parseInt(time.substring(0, time.indexOf(':')));

            int nTmpM = Integer.parseInt(time.substring(time.indexOf(':') + 1, time.length()));

            int nCur = nTmpH * 100 + nTmpM;

            if (baseTime == -1) {
                baseTime = nCur;
            }
            
            result = (baseTime > nCur ? nCur + 2400 : nCur);
        }
        
        return result;
    }

    /**
     * Call after parsing. Returns false and clears the journey details when no stops were
     * collected; otherwise stores stops, coordinates and both positions for the owner's section
     * index.
     */
    public boolean commit() {
        boolean success = true;
        if (stops == null) {
            success = false;
            owner.journey.clearJourneyDetails();
        } else {
            owner.journey.setStops(stops, coordinates, owner.index);
            owner.journey.setOriginIndex(currentIndex, owner.index);
            owner.journey.setDestinationIndex(changeIndex, owner.index);
        }
        return success;
    }
}
