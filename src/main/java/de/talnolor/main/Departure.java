package de.talnolor.main;

public class Departure implements Connection {
}
