package de.talnolor.main;

public class DataLoader {
}
