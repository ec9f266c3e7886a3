package de.talnolor.main;

public class SearchRequest {
}
