/*
 * Journey filter mode; BIT is its only constant.
 */
package de.talnolor.hci.model;

public enum HCIJourneyFilterMode {
	BIT;
}
