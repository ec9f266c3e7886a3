/*
 * Turns a JSON suggestion response into Departure entries. Everything before the first '{' is
 * dropped. A known error value either throws TooComplexException or yields an empty list. Each
 * remaining suggestion becomes a Departure, except those whose operator is not in the request's
 * admin filter.
 */
package de.talnolor.main;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import de.talnolor.framework.TalnolorContext;

public class SuggestionParser {

    public Vector<Connection> parseSuggestions(TalnolorContext ctx, String responseString, SearchRequest query) throws TooComplexException, JSONException {
        Vector<Connection> departures = new Vector<Connection>();

        // A response without '{' makes indexOf return -1, and substring then throws.
        String ansiString = responseString.substring(responseString.indexOf("{"));

        JSONObject mainObject = (JSONObject)new JSONTokener(ansiString).nextValue();
        // Error values other than these two fall through, and parsing continues with the
        // suggestions array.
        if (mainObject.has("error")) {
            String errorString = mainObject.getString("error");
            if ("ResultTooComplex".equals(errorString)) {
                throw new TooComplexException(this);
            } else if ("NoResultsFound".equals(errorString)) {
                return departures;
            }
        }
        
        JSONArray list = mainObject.getJSONArray("suggestions");

        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);

            String[] time = BoardFormat.split(entry.getString("depTime"), ":");

            // Example: a depTime of "08:15" becomes the number 815.
            int defTime = Integer.parseInt(time[0] + time[1]);
            String administration = entry.optString("administration");
            
            // Filtering: operator
            if (query.getAdminFilter() != null && query.getAdminFilter().length() > 0 && administration.length() > 0) {
                if (query.getAdminFilter().indexOf(administration) == -1) {
                    continue;
                }
            }

            Departure dep = new Departure(entry.getString("dep"), entry.getString("arr"), entry.getString("value"), "---", TimeOfDay.parse(entry
                    .getString("depDate")).getDate(), defTime, -1, "---", 0, "---", entry.getString("vt"), null, null, null, null, 0, 0, administration, null, null, false);
            dep.setJourneyId(entry.getString("trainLink"), 0);

            // The ids are optional: if id, cycle or pool is missing, none of them is set.
            try {
                dep.setIds(entry.getInt("id"), entry.getInt("cycle"), entry.getInt("pool"));
            } catch (JSONException e) {}
            departures.addElement(dep);
        }

        return departures;
    }
}
