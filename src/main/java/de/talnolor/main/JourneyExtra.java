package de.talnolor.main;

public class JourneyExtra implements Connection {
}
