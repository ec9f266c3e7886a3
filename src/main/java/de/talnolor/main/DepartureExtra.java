package de.talnolor.main;

public class DepartureExtra implements Connection {
}
