/*
 * Lets a search form reset itself or take over a request.
 */
package de.talnolor.main;

public interface SearchCallback {
    public void reset();

    public void applyRequest(SearchRequest query);
}
