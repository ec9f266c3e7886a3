package de.talnolor.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.Test;

public class BoardFormatTest {

	/** split keeps empty fields (stored keys and answer lines rely on the field positions); join undoes it. */
	@Test
	public void splitKeepsEmptyFieldsAndJoinUndoesIt() {
		String[] parts = BoardFormat.split("a||b|", "|");
		// The trailing empty field is kept too, so four fields come back, not three.
		assertArrayEquals(new String[] { "a", "", "b", "" }, parts);
		assertEquals("a||b|", BoardFormat.join(parts, "|"));
		// A key whose last part is empty must come back with that part.
		assertArrayEquals(new String[] { "Nord", "" }, BoardFormat.splitKey(BoardFormat.joinKey(new String[] { "Nord", "" })));
	}

	/** Key/value answers: CRLF lines, blanks trimmed, '=' in a value kept, lines without a key skipped. */
	@Test
	public void parseTableReadsKeyValueLines() {
		Hashtable<String, String> h = BoardFormat.parseTable(
				"a = 1\r\nurl=http://x/?p=q\r\n=orphan\r\nno separator\r\nname=M\u00fcnster\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("1", h.get("a"));
		assertEquals("http://x/?p=q", h.get("url"));
		assertEquals("M\u00fcnster", h.get("name"));
		// Only three entries: the '=orphan' line has an empty key and 'no separator' has no '=',
		// so both are dropped.
		assertEquals(3, h.size());
		assertFalse(h.containsKey(""));
	}

	/** Delay texts of the answers: "+5", "-2", none. */
	@Test
	public void parseTimeReadsDelayTexts() {
		assertEquals(5, BoardFormat.parseTime(" +5"));
		assertEquals(-2, BoardFormat.parseTime("-2"));
		assertEquals(Integer.MIN_VALUE, BoardFormat.parseTime("cancel"));
		// An empty delay text adds nothing, so 1010 stays 1010.
		assertEquals(1010, BoardFormat.addDelay(1010, BoardFormat.toDelay(BoardFormat.parseTime(""))));
	}
}
