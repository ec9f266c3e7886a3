package de.talnolor.main;

public class LocationResolver {
}
