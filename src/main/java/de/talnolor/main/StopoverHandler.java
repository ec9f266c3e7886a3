/*
 * Extracts a journey handle of train number, cycle and puic code from a server response into a
 * StopoverInfo for the owning request, and records any Err code on the owner. onStart creates the
 * result, onResponse fills it from the JHandle tag, and onFinish discards it unless all three
 * numbers were set.
 */
package de.talnolor.main;

import java.util.Enumeration;
import java.util.Hashtable;

class StopoverHandler implements NetworkCallback {
    
    final StopoverRequest owner;

    private StopoverInfo result;

    StopoverHandler(StopoverRequest owner) {
        this.owner = owner;
        result = null;
    }

    @Override
    public void onStart() {
        result = new StopoverInfo(owner);
    }

    @Override
    public boolean onResponse(String tag, Hashtable parameters, boolean multiResponse, String lang) {

        if (tag.equals("JHandle")) {

            // A JHandle missing any of the three attributes is ignored; a parse failure keeps
            // whichever fields were parsed before it.
            if (parameters.get("cycle") == null || parameters.get("puic") == null || parameters.get("tNr") == null) {
                return false;
            }

            try {

                result.trainNumber = Integer.parseInt((String) parameters.get("tNr"));
                result.cycle = Integer.parseInt((String) parameters.get("cycle"));
                result.puicCode = Integer.parseInt((String) parameters.get("puic"));

            } catch (Exception e) {
            }

        } else if (tag.equals("Err")) {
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
        if (result == null || result.trainNumber < 0 || result.cycle < 0 || result.puicCode < 0) {
            result = null;
        }
    }

    /**
     * Null when no complete handle arrived.
     */
    public StopoverInfo getResult() {
        return result;
    }
}
