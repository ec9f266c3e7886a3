/*
 * Builds a sorted list of HciConnection objects from an HCI trip search result. The constructor
 * collects every TripSearch service result, wraps each outbound connection by index, and sorts
 * them all by departure or arrival according to the search request. The first and last collected
 * searches supply the backward and forward scroll contexts. getFirstTime, getLastTime and hasTime
 * give null or false.
 */
package de.talnolor.main;

import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_TripSearch;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class TripResultList implements ConnectionResult {

    private List<Connection> connections;
    private TimeOfDay origin;
    private HCIResult result;
    private List<HCIServiceResult_TripSearch> tripSearches;
    private SearchRequest searchConfig;
    private Comparator<Connection> departureComparator = new DepartureTimeComparator(this);
    private Comparator<Connection> arrivalComparator = new ArrivalTimeComparator(this);

    public TripResultList(SearchRequest origConfig, DirectRequestResult result, TimeOfDay origin) {
        // Only HCIResult input is accepted. Anything else throws IllegalArgumentException.
        if (!(result instanceof HCIResult)) {
            throw new IllegalArgumentException("no hci data format");
        }
        // The list keeps its own SearchRequest, built from the same context with the original's
        // options set on it.
        this.searchConfig = new SearchRequest(origConfig.getContext());
        this.searchConfig.setOptions(origConfig.getOptions());
        this.result = (HCIResult) result;
        this.origin = origin;

        this.tripSearches = new LinkedList<HCIServiceResult_TripSearch>();
        this.connections = new LinkedList<Connection>();

        if (this.result.getSvcResL().size() > 0) {
            // search the TripSearch Service result
            for (HCIServiceResultFrame frame : this.result.getSvcResL()) {
                // Frames holding other service results are skipped.
                if (frame.getRes() instanceof HCIServiceResult_TripSearch) {
                    tripSearches.add((HCIServiceResult_TripSearch) frame.getRes());

                    // build the connections list
                    for (int i = 0; i < ((HCIServiceResult_TripSearch) frame.getRes()).getOutConL().size(); i++) {
                        // One HciConnection per index of outConL. Connections from several
                        // searches are merged into one list before the sort.
                        connections.add(new HciConnection((HCIServiceResult_TripSearch) frame.getRes(), i));
                    }
                }
            }
        }

        // Sorts by first-section time when the request is for departure, otherwise by last-section
        // arrival. Both comparators are field initializers, so they exist before this line runs.
        Collections.sort(connections, searchConfig.isDeparture() ? departureComparator
                : arrivalComparator);
    }

    public String getScrollContext(boolean forwardFlag) {
        // Forward paging uses the last search's forward context, and backward paging uses the
        // first search's backward context. With no trip search at all, get throws
        // IndexOutOfBoundsException.
        return forwardFlag ? tripSearches.get(tripSearches.size() - 1)
                .getOutCtxScrF() : tripSearches.get(0).getOutCtxScrB();
    }

    @Override
    public Connection getConnection(int idx) {
        return connections.get(idx);
    }

    @Override
    public TimeOfDay getFirstTime() {
        return null;
    }

    @Override
    public int getConnectionCount() {
        return connections.size();
    }

    @Override
    public TimeOfDay getLastTime() {
        return null;
    }

    @Override
    public SearchRequest getSearchRequest() {
        return searchConfig;
    }

    @Override
    public TimeOfDay getRequestTime() {
        return origin;
    }

    @Override
    public void setTime(TimeOfDay time) {
        this.origin = time;
    }

    @Override
    public boolean hasTime(TimeOfDay time) {
        return false;
    }

    @Override
    public DirectRequestResult getResult() {
        return result;
    }
}
