package de.talnolor.main;

public class ByteReader {
}
