package de.talnolor.main;

public class LocationHistory {
}
