package de.talnolor.main;

/**
 * The connections of one answer (online result, stored result or offline channel data).
 */
public interface ConnectionResult {
	/**
	 * idx counts from 0 up to getConnectionCount() - 1.
	 */
	Connection getConnection(int idx);

	int getConnectionCount();

	TimeOfDay getFirstTime();

	TimeOfDay getLastTime();

	SearchRequest getSearchRequest();

	TimeOfDay getRequestTime();

	void setTime(TimeOfDay time);

	boolean hasTime(TimeOfDay time);

	DirectRequestResult getResult();
}
