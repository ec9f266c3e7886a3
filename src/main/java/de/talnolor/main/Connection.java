package de.talnolor.main;

public interface Connection {
}
