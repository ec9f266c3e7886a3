/*
 * Parses hand-written HCI JSON answers without any network, using a TestContext that the @Before
 * method creates anew for each test. The first test feeds a LOC_MATCH answer through parseResult
 * and parseLocations and checks how its one location maps onto Location; the second feeds a
 * TRIP_SEARCH answer with a failed service and checks the error numbers and the parsed trip
 * fields.
 */
package de.talnolor.hci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;
import de.talnolor.hci.model.HCICoreError;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceResult_LocMatch;
import de.talnolor.hci.model.HCIServiceResult_TripSearch;
import de.talnolor.main.Location;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HciBaseClientTest {

	private TalnolorContext ctx;

	@Before
	public void setUp() {
		ctx = new TestContext();
	}

	@Test
	public void parseResultPicksResultClassByMethod() {
		// The answer's ver is the HCI_VERSION read from the shipped config; the location carries
		// type "S", state "M", pCls 2 and coordinates as integers.
		String answer = "{\"ver\":\"" + ctx.getMainContext().getValue("HCI_VERSION") + "\",\"id\":\"S1\",\"err\":\"OK\","
				+ "\"svcResL\":[{\"meth\":\"LOC_MATCH\",\"err\":\"OK\",\"res\":{\"match\":{\"locL\":["
				+ "{\"lid\":\"A=1@O=Foo@L=8000001@\",\"type\":\"S\",\"name\":\"Foo\",\"extId\":\"8000001\","
				+ "\"crd\":{\"x\":13400000,\"y\":52500000},\"state\":\"M\",\"dist\":120,\"pCls\":2}]}}}]}";
		HciLocationRequest client = new HciLocationRequest(ctx);
		HCIResult res = client.parseResult(answer.getBytes(StandardCharsets.UTF_8));
		assertEquals(HCICoreError.OK, res.getErr());
		// A top-level err of OK together with an OK service gives the direct request code 30.
		assertEquals(30, res.getDirectRequestErrorCode());
		assertTrue(res.getSvcResL().get(0).getRes() instanceof HCIServiceResult_LocMatch);

		Vector<Location> locs = client.parseLocations(answer.getBytes(StandardCharsets.UTF_8), false);
		assertEquals(1, locs.size());
		Location loc = locs.get(0);
		assertEquals("Foo", loc.getName());
		// Type "S" becomes location type 1, and state "M" becomes a selected location.
		assertEquals(1, loc.getLocType());
		assertEquals(13400000, loc.getCoordX());
		assertEquals(52500000, loc.getCoordY());
		assertEquals("A=1@O=Foo@L=8000001@", loc.getRequestParams());
		assertTrue(loc.isSelected());
		assertEquals(2, loc.getPriority());
	}

	@Test
	public void serviceErrorNumberAndTripSearch() {
		// This answer has no ver or id; only the service's err of "H890" marks a failure.
		String answer = "{\"err\":\"OK\",\"svcResL\":[{\"meth\":\"TRIP_SEARCH\",\"err\":\"H890\",\"res\":"
				+ "{\"outConL\":[{\"date\":\"20240506\",\"secL\":[{\"type\":\"WALK\",\"gis\":{\"ctx\":\"G1\"}}]}],"
				+ "\"outCtxScrF\":\"F1\",\"outCtxScrB\":\"B1\"}}]}";
		HCIResult res = new TripSearchRequestBuilder(ctx).parseResult(answer.getBytes(StandardCharsets.UTF_8));
		// A failed service gives code 101, and the digits of "H890" give the error number 890.
		assertEquals(101, res.getDirectRequestErrorCode());
		assertEquals(890, res.getDirectRequestTalnolorError());
		HCIServiceResult_TripSearch trip = (HCIServiceResult_TripSearch) res.getSvcResL().get(0).getRes();
		assertEquals("F1", trip.getOutCtxScrF());
		// The date string "20240506" comes back as the integer 20240506.
		assertEquals(20240506, trip.getOutConL().get(0).getDate());
		assertEquals("G1", trip.getOutConL().get(0).getSecL().get(0).getGis().getCtx());
	}
}
