/*
 * Holds the train number, cycle and puic code of one journey; -1 in any field marks a value not
 * yet received.
 */
package de.talnolor.main;

public class StopoverInfo {
    
    final StopoverRequest owner;
    
    public int trainNumber;
    
    public int cycle;
    
    public int puicCode;

    public StopoverInfo(StopoverRequest owner) {
        this.owner = owner;
        trainNumber = -1;
        cycle = -1;
        puicCode = -1;
    }
}
