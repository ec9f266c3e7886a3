package de.talnolor.framework;

/**
 * Marks a screen whose location search runs on the local data only; its result lists offer to
 * search again online.
 */
public interface LocalSearchScreen {
}
