package de.talnolor.android;

public class ResponseDecoder {
}
