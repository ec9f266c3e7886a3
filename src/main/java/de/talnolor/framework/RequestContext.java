package de.talnolor.framework;

public class RequestContext {
}
