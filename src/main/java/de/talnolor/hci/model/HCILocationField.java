/*
 * Location field enum; S is its only constant.
 */
package de.talnolor.hci.model;

public enum HCILocationField {
	S;
}
