/*
 * Tests for offline timetable data and remembered locations, each against a fresh TestContext.
 * channelData writes bytes in the order ByteReader reads them. DataLoader saves and loads that
 * data per start/destination pair. ChannelData and ConnectionList page through it, and BoardLoader
 * turns the same bytes into a departure board with messages. The last test remembers a station
 * through LocationResolver and resolves a bare name from it.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineDataTest {

	private final TalnolorContext ctx = new TestContext();

	private final Location from = new Location("Nord", "100");
	private final Location to = new Location("Sued", "200");

	/** ByteReader data (see its layout) with one named value and one-section connections at the given times. */
	static byte[] channelData(int date, int... times) throws IOException {
		// Each write must match the order ByteReader reads; a field added or dropped here shifts
		// every field after it.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(0);
		out.writeInt(0);
		out.writeUTF("s1");
		out.writeInt(1);
		out.writeUTF("lb");
		// One named value: key MSG_1 and its text, which boardFromAnswerData reads back through
		// getMessages.
		out.writeInt(1);
		out.writeUTF("MSG_1");
		out.writeUTF("Works at the line");
		out.writeBoolean(false);
		for (String s : new String[] { "Nord", "---", "---" })
			out.writeUTF(s);
		out.writeBoolean(false);
		for (String s : new String[] { "---", "---", "Offline timetable" })
			out.writeUTF(s);
		// This date is what getCreationDate returns, which lets channelDataStoredPerPair tell the
		// two saves apart.
		out.writeInt(date);
		out.writeInt(times.length);
		// Each connection is written as train "RE t", leaving Nord at t on track "1" and reaching
		// Sued at t + 30 on track "2", e.g. 800 arrives at 830.
		for (int t : times) {
			out.writeInt(date);
			out.writeInt(1);
			out.writeInt(2);
			out.writeUTF("RE " + t);
			out.writeUTF("Nord");
			out.writeInt(t);
			out.writeUTF("1");
			out.writeUTF("Sued");
			out.writeInt(t + 30);
			out.writeUTF("2");
		}
		out.close();
		return b.toByteArray();
	}

	/** Earlier/later on offline channel data: earlier shows the connection before the first, later past the end finds none. */
	@Test
	public void offlinePagingMovesThroughChannelData() throws Throwable {
		DataLoader.save(ctx, from, to, channelData(20260615, 800, 900, 1000));
		SearchRequest sr = new SearchRequest(from, to, TimeOfDay.of(20260615, 900));
		ChannelData cd = new ChannelData(ctx, sr);
		ConnectionList list = new ConnectionList(sr, null, cd, null);
		// With times 800, 900 and 1000 and an entry time of 845, the list starts at 900 and holds
		// 900 and 1000; 800 stays out until loadEarlier.
		assertTrue(cd.handleEntry(TimeOfDay.of(20260615, 845)));
		assertEquals(2, list.size());
		assertEquals(900, list.get(0).getDepartureTime(0));
		assertEquals("Offline timetable", list.getOfflineData().getMessage());

		// The first call adds 800 in front. A second call finds nothing earlier, and loadLater
		// finds nothing after 1000.
		assertTrue(list.loadEarlier());
		assertEquals(3, list.size());
		assertEquals(800, list.get(0).getDepartureTime(0));
		assertFalse(list.loadEarlier());
		assertFalse(list.loadLater());
		// With 800 now at index 0, the first connection after 8:01 is 900, at index 1.
		assertEquals(1, list.indexOf(TimeOfDay.of(20260615, 801)));
	}

	/** Saved data is found by its start/destination pair, beside saved trips, replaced in place, and gone after removal. */
	@Test
	public void channelDataStoredPerPair() throws Exception {
		SearchRequest sr = new SearchRequest(from, to, null);
		DataLoader.save(ctx, from, to, channelData(20260615, 800));
		// A second save for the same pair replaces the first, so the stored creation date is
		// 20260616.
		DataLoader.save(ctx, from, to, channelData(20260616, 900));
		OfflineTripsPage.saveTrip(ctx, new SearchRequest(from, to, TimeOfDay.of(20260616, 900)), new byte[1]); // not a pair
		assertTrue(DataLoader.hasChannelData(ctx, sr, null));
		// Matches by location name: "Sued" is the destination of the stored pair, and "West"
		// appears in no entry.
		assertTrue(DataLoader.isReferenced(ctx, new Location("Sued")));
		assertFalse(DataLoader.isReferenced(ctx, new Location("West")));
		assertEquals(20260616, new ByteReader(DataLoader.load(ctx, from, to, null)).getCreationDate());
		// The pair is directional, so the reversed request finds no data.
		assertFalse(DataLoader.hasChannelData(ctx, new SearchRequest(to, from, null), null));
		DataLoader.removeEntries(ctx, from, to, null);
		assertFalse(DataLoader.hasChannelData(ctx, sr, null));
		try {
			DataLoader.load(ctx, from, to, null);
			// Reached only if load returned after removal, which fails the test.
			assertTrue(false);
		} catch (IOException e) {
			// none stored
		}
	}

	/** A board answer in ByteReader form: its connections become the board, its named values the messages. */
	@Test
	public void boardFromAnswerData() throws Exception {
		SearchRequest sr = new SearchRequest(from, (Location) null, TimeOfDay.of(20260615, 2330));
		BoardLoader loader = new BoardLoader(ctx, sr);
		ConnectionList board = loader.fromData(sr, channelData(20260615, 2345, 2410));
		assertEquals(2, board.size());
		assertEquals("RE 2410", board.get(1).getTrainName(0));
		// A departure of 2410 written under 20260615 becomes 00:10 on 20260616, so that is the
		// board's last time.
		assertEquals(TimeOfDay.of(20260616, 10), board.getSource().getLastTime());
		assertTrue(board.getSource().hasTime(TimeOfDay.of(20260616, 5)));
		assertEquals("Works at the line", loader.getMessages().get("MSG_1"));
		// A builder with no connections has no first time and gives null.
		assertNull(new ResultBuilder(sr, new java.util.Vector()).getFirstTime());
	}

	/** A chosen location is kept by name and read back with its id, type and coordinates; uses are counted. */
	@Test
	public void rememberedLocationResolvesByName() {
		new LocationResolver(ctx);
		Location station = new Location("Hauptbahnhof", 8000105, 13369000, 52525000);
		LocationResolver.rememberLocation(ctx, station);
		// Remembered twice, so the usage rank asserted below is 2.
		LocationResolver.rememberLocation(ctx, station);
		Location typed = new Location("Hauptbahnhof");
		// Fills the bare location in place from the stored entry with the same name.
		LocationResolver.resolve(ctx, typed);
		assertEquals(8000105, typed.parseId());
		assertEquals(1, typed.getLocType());
		assertEquals(52525000, typed.getCoordY());
		assertEquals(2, LocationResolver.getUsageRank(ctx, "Hauptbahnhof"));
		// Filtered by location type: the station has type 1, and nothing stored has type 2.
		assertEquals(1, LocationResolver.getLocations(ctx, new int[] { 1 }).size());
		assertEquals(0, LocationResolver.getLocations(ctx, new int[] { 2 }).size());
	}
}
