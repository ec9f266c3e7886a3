/*
 * Exposes the outcome of a direct request: two error codes, raw response bytes, general named
 * values, and the session identifier, sequence number and load-balance string.
 */
package de.talnolor.main;

import java.util.Hashtable;

public interface DirectRequestResult {
    public int getDirectRequestErrorCode();

    public int getDirectRequestTalnolorError();

    public byte[] getData();

    public Hashtable getGeneralNamedValues();

    public String getDirectRequestSessionIdent();

    public int getDirectRequestSessionSeqNr();

    public String getDirectRequestLoadBalance();
}
