package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talnolor.framework.DateTimeField;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.LocationField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request that the journey form (ConnectionRequestScreen.createRequest) builds from what the
 * user entered: start, destination, vias, date/time and departure/arrival.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestFormTest {
	private TalnolorApp app;
	private ConnectionRequestScreen form;

	@Before
	public void openForm() throws Exception {
		// the start thread empties every store on a new data version: let it finish first
		app = StartApp.launch();
		// A new form on the launched app, separate from the app's current page.
		form = new ConnectionRequestScreen(app);
	}

	/**
	 * Returns the nth row (counting from 0) with the given style; fails the test when there are
	 * fewer.
	 */
	private JourneyStop row(String style, int nth) {
		for (int i = 0; i < form.getItemCount(); i++)
			if (style.equals(form.getItem(i).getStyle()) && nth-- == 0)
				return form.getItem(i);
		throw new AssertionError("no row " + style);
	}

	@Test
	public void requestTakesTheFormsValues() {
		Location known = new Location("Brunnweiler");
		// Params as a location search returns them; once remembered, the typed "Brunnweiler" is
		// taken with these.
		known.setRequestParams("A=1@O=Brunnweiler@L=9100009@");
		LocationResolver.rememberLocation(app, known);
		((LocationField) row("TA_DEP", 0)).setDisplayText("Orsund Hafn");
		((LocationField) row("TA_ARR", 0)).setDisplayText("Brunnweiler");
		((LocationField) row("TA_VIA", 1)).setDisplayText("Kallmark");
		((DateTimeField) row("TA_DATE_TIME", 0)).onTimeSelected(TimeOfDay.of(StartApp.today(), 1745), false);

		// Via row 1 is the second via field; the first is left empty.
		SearchRequest sr = form.createRequest();
		// a typed name not known yet is searched for (selected), a known one is taken as stored
		assertEquals("Orsund Hafn", sr.getStart().getName());
		assertTrue(sr.getStart().isSelected());
		assertEquals("A=1@O=Brunnweiler@L=9100009@", sr.getDestination().getRequestParams());
		assertFalse(sr.getDestination().isSelected());
		// the second via field alone fills the first via
		assertEquals("Kallmark", sr.getVia(0).getName());
		assertNull(sr.getVia(1));
		// 1745 on today's date; the request must carry the same value.
		assertEquals(TimeOfDay.of(StartApp.today(), 1745).getValue(), sr.getTime().getValue());
		assertFalse(sr.isDeparture());
	}

	/** The current position's text asks for a GPS location (type 98) in place of a station. */
	@Test
	public void currentPositionText() {
		((LocationField) row("TA_DEP", 0)).setDisplayText(de.talnolor.framework.MessageStrings.get("LOC_CURRENT"));
		((LocationField) row("TA_ARR", 0)).setDisplayText("Kallmark");
		SearchRequest sr = form.createRequest();
		assertEquals(98, sr.getStart().getLocType());
		assertEquals("Kallmark", sr.getDestination().getName());
	}
}
