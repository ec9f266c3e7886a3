package de.talnolor.main;

/**
 * Receives the result of a calendar export: 0 failed, 1 done, 2 done but start and end lie in
 * different time zone offsets.
 */
public interface CalendarExportListener {
	public void onCalendarResult(int result);
}
