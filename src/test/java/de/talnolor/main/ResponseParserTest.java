package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

public class ResponseParserTest {

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The location search answer: one location per line with params, type, coordinates and distance; duplicates dropped on request. */
	@Test
	public void parseReadsLocationLines() {
		ResponseParser p = new ResponseParser(null);
		// Line ends may be CRLF or LF. The second line has no distance field, the third repeats
		// the first name with other params, and the empty last line adds nothing.
		byte[] answer = utf8("1|M\u00fcnster Hbf|A=1@O=M\u00fcnster Hbf@L=8000263@|7635000|51956000|120\r\n"
				+ "2|Am Markt 3|A=2@O=Am Markt 3@|7600000|51900000\n1|M\u00fcnster Hbf|A=1@L=1@|0|0\n\n");
		Vector<Location> all = p.parse(answer, true);
		assertEquals(3, all.size());
		// With false, duplicate names are dropped (3 to 2); the first occurrence stays, with id
		// 8000263.
		Vector<Location> v = p.parse(answer, false);
		assertEquals(2, v.size());
		assertNull(p.getError());
		Location hbf = v.elementAt(0);
		assertEquals("M\u00fcnster Hbf", hbf.getName());
		assertEquals(8000263, hbf.parseId());
		assertEquals(1, hbf.getLocType());
		assertEquals(51956000, hbf.getCoordY());
		// The sixth field (120), the distance, is read as getType.
		assertEquals(120, hbf.getType());
		assertEquals(2, v.elementAt(1).getLocType());
	}

	/** An ERROR line names the message key the search reports (SearchException); the query carries name and type. */
	@Test
	public void errorLineAndQuery() {
		ResponseParser p = new ResponseParser(null);
		assertEquals(0, p.parse(utf8("ERROR|LOC_ERR_NOTFOUND\n"), false).size());
		assertEquals("LOC_ERR_NOTFOUND", p.getError());
		Location l = new Location("Am Markt");
		l.setLocType(2);
		// The name is URL-encoded with a space as %20, not "+".
		assertEquals("S=Am%20Markt&T=2", p.buildQuery(null, l));
	}
}
