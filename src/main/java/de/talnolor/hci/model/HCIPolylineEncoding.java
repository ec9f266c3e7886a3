package de.talnolor.hci.model;

/**
 * GPA: the encoded polyline algorithm, latitude first (see PolylineDecoder).
 */
public enum HCIPolylineEncoding {
	/**
	 * Gson writes the name, so renaming the constant changes the request.
	 */
	GPA;
}
