package de.talnolor.main;

public class TimeOfDay {
}
