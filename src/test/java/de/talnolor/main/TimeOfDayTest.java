package de.talnolor.main;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class TimeOfDayTest {

	/** Times past 2400 lie on the following day; minute arithmetic rolls the date over. */
	@Test
	public void timesCrossMidnight() {
		// 2430 means 24:30 and is stored as 00:30 on the next day.
		TimeOfDay t = TimeOfDay.of(20260630, 2430);
		assertEquals(20260701, t.getDate());
		assertEquals(30, t.getTime());

		TimeOfDay late = TimeOfDay.of(20260630, 2350);
		late.add(Calendar.MINUTE, 20);
		assertEquals(20260701, late.getDate());
		assertEquals(10, late.getTime());
		assertEquals(20, late.getTotalMinutes() - TimeOfDay.of(20260630, 2350).getTotalMinutes());

		// The added amount reads as HHMM: 2505 is 25:05, so 01:05 on the next day, not 2505
		// minutes.
		TimeOfDay p = TimeOfDay.plusMinutes(TimeOfDay.of(20260630).getTotalMinutes(), 2505);
		assertEquals(20260701, p.getDate());
		assertEquals(105, p.getTime());
	}

	/** A stored time and the dd.MM.yyyy HH:mm form read back to the same point; the server date format. */
	@Test
	public void parseReadsStorageAndDisplayForms() {
		TimeOfDay t = TimeOfDay.of(20260615, 2359);
		assertEquals(t, TimeOfDay.parse(t.toStorageString()));
		assertEquals(t, TimeOfDay.parse("15.06.2026 23:59"));
		assertEquals("15.06.2026", t.format(null));
		// formatTime gives HHmmss, without separators.
		assertEquals("235900", t.formatTime());
	}

	/** A connection leaving before and arriving after midnight lasts the minutes between. */
	@Test
	public void durationAcrossMidnight() {
		// Arrival 2415 is 00:15 the next day, so 23:50 to 00:15 is 25 minutes.
		Connection c = new ByteReader.Entry(20260630, new int[][] { { 2, 2350, 2415 } },
				new String[][] { { "RE 1", "A", "1", "B", "2" } });
		assertEquals(25, c.getDuration());
		assertEquals(0, c.getDayOffset(0));
	}

	/** Delays (HHMM) of realtimes after midnight against times before it, and back. */
	@Test
	public void delayAcrossMidnight() {
		// 25:05 against 23:55 is 70 minutes, returned in HHMM form as 110. A realtime of -1 (none)
		// gives -1.
		assertEquals(110, BoardFormat.delayOf(2505, 2355));
		assertEquals(-10, BoardFormat.delayOf(2355, 2405));
		assertEquals(-1, BoardFormat.delayOf(-1, 2355));
		assertEquals(2405, BoardFormat.addDelay(2355, 10));
		assertEquals("00:05 +10", BoardFormat.formatDelayTime(2405, 10, false, false));
		// Here the delay is shown in minutes: +70.
		assertEquals("23:55 +70", BoardFormat.formatDelayedTime(2505, 2355));
	}
}
