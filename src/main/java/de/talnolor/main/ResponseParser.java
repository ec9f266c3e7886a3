package de.talnolor.main;

public class ResponseParser {
}
