/*
 * Core error codes; OK stands for no error.
 */
package de.talnolor.hci.model;

public enum HCICoreError {
	OK, AUTH, ERROR, MEMORY, NULLPTR, PARSE, VERSION, WRITE;
}
