package de.talnolor.hci.model;

/**
 * H<number>: a server error number (HCIResult reads the number from the name).
 */
public enum HCIServiceError {
	/**
	 * Gson matches the server's err text against these constant names, so a rename changes which
	 * answers are recognised. An unknown text is read as null.
	 */
	OK, ARRIVAL, CONTEXT, DATE_TIME, DEPARTURE, FAIL, LOCATION, METHOD, NETWORK, NULLPTR, P_BITFIELD, PROBLEMS, TARIFF, UNDEF, PARAMETER, MEMORY, H890, H895, H9380;
}
