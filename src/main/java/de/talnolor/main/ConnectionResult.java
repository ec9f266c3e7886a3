package de.talnolor.main;

public interface ConnectionResult {
}
