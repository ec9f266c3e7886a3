package de.talnolor.framework;

import de.talnolor.main.Connection;

/**
 * A connection whose sections carry their stop details, so stop rows are built from the connection.
 */
public interface DetailedConnection extends Connection {
}
