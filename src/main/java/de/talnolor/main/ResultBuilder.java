package de.talnolor.main;

public class ResultBuilder {
}
