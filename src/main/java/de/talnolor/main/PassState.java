/*
 * Where a stop lies against the current time; UNKNOWN means no usable time.
 */
package de.talnolor.main;

public enum PassState {
	UNKNOWN,
	PASSED,
	PASSING,
	NOT_YET_PASSED
}
