package de.talnolor.main;

public class BoardFormat {
}
