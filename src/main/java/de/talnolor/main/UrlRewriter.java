package de.talnolor.main;

public class UrlRewriter {
}
