/*
 * Operations an HCI service frame can name; each has its own request and result class.
 */
package de.talnolor.hci.model;

public enum HCIServiceMethod {
	LOC_MATCH, LOC_GEO_POS, TRIP_SEARCH, GIS_ROUTE, JOURNEY_DETAILS, STATION_BOARD;
}
