/*
 * Journey filter type; PROD is its only constant.
 */
package de.talnolor.hci.model;

public enum HCIJourneyFilterType {
	PROD;
}
