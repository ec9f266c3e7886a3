package de.talnolor.main;

public class MatchParser {
}
