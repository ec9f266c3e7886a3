/*
 * Receives a network request's start, its finish, and its response with headers, cache flag and
 * status.
 */
package de.talnolor.main;

import java.util.Hashtable;

public interface NetworkCallback {
    public boolean onResponse(String response, Hashtable header, boolean fromCache, String statusMessage);

    public void onStart();

    public void onFinish();
}
