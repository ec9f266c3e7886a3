package de.talnolor.main;

public class BoardLoader {
}
