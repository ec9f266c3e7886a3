package de.talnolor.main;

public class Capabilities {
}
