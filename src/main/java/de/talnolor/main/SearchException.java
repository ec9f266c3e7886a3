package de.talnolor.main;

public class SearchException extends Exception {
}
