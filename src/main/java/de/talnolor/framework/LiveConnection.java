package de.talnolor.framework;

import de.talnolor.main.Connection;

/**
 * A board entry of an offline board that came with live data, so its train details can be loaded.
 */
public interface LiveConnection extends Connection {
}
