package de.talnolor.framework;

import de.talnolor.main.Connection;

/**
 * A connection that already carries all its stops, so its train info offers no stop toggle.
 */
public interface SimpleConnection extends Connection {
}
