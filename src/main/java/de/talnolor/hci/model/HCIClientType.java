/*
 * Client type enum; AND is its only constant.
 */
package de.talnolor.hci.model;

public enum HCIClientType {
	AND;
}
