package de.talnolor.main;

public class ConnectionList {
}
