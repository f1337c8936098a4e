/*
 * Runs InFlight's GPS logger, time log and debug screens against the simulator, and drives a
 * FlightStateTracker directly. The logger test toggles logging from the screen's menu and waits
 * for points. It saves the log through the save dialog and compares the file byte for byte with
 * the GPSLOG record store, then deletes the log. The time log test waits until the simulator is
 * flying. The tracker test publishes points at fixed speeds and checks the sequence of states that
 * the smoothed speed gives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The GPS logger (key 3), the flight time log (key 4) and the GPS debug screen (key 5). */
public class LoggerScreensTest {
	private static DashboardCanvas canvas;

	@BeforeClass
	public static void startInFlight() {
		canvas = (DashboardCanvas) Phone.start("org.calrovio.aero.InFlight");
	}

	@Test
	public void loggingGrowsTheLogWhichIsSavedToAFileAndDeleted() throws Exception {
		Phone.keys('3');
		GpsLoggerScreen screen = Phone.field(canvas, "currentScreen");
		DataLogger logger = Phone.field(screen, "logger");
		// -6 opens the logger's menuList, choosing Logging toggles the paused state, and the
		// second -6 closes the menu again.
		Phone.keys(-6);
		Phone.choose(Phone.field(screen, "menuList"), "Logging");
		assertTrue(!logger.isPaused());
		Phone.keys(-6);
		Phone.waitFor("three points", () -> logger.getRecordCount() >= 3);
		assertEquals(28, logger.getStoreStatistics()[4]);
		assertTrue(Phone.paint(screen) > 0);
		Phone.keys(-6);
		Phone.choose(Phone.field(screen, "menuList"), "Logging");
		Phone.keys(-6);
		int points = logger.getRecordCount();
		// Index 0 of the store statistics is the record count.
		assertEquals(points, logger.getStoreStatistics()[0]);

		File dir = Charts.root("logs");
		Phone.keys(-6);
		Phone.choose(Phone.field(screen, "menuList"), "Save to File");
		Phone.browse(Phone.field(screen, "saveDialog"), "c", "logs", "Store Here");
		// The save runs behind a progress bar, whose text is polled until the upload succeeds.
		Phone.waitFor("Upload OK", () -> "Upload OK".equals(Phone.progress(canvas)));
		String[] saved = dir.list();
		assertEquals(1, saved.length);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The name is GPSLOG followed by today's date, an underscore, and ending in .log.
		assertTrue(saved[0], saved[0].startsWith("GPSLOG" + today + "_") && saved[0].endsWith(".log"));

		// version, user, password, count, then each record: time, latitude, longitude, altitude
		RecordStore store = RecordStore.openRecordStore("GPSLOG", false);
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, saved[0])))) {
			assertEquals(1, in.readInt());
			assertEquals("demo", in.readUTF());
			assertEquals("demo", in.readUTF());
			assertEquals(points, in.readInt());
			// Records are read by ids 1 to points, in the same order as the file.
			for (int id = 1; id <= points; id++) {
				DataInputStream record = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(id)));
				long time = in.readLong();
				assertEquals(record.readLong(), time);
				// Logged times fall on whole seconds.
				assertEquals(0, time % 1000);
				double latitude = in.readDouble();
				assertEquals(record.readDouble(), latitude, 0);
				// The latitude is near 47, while the longitude is exactly 8.5 and the altitude
				// exactly 200, as the simulator gives them.
				assertEquals(47.0, latitude, 0.05);
				assertEquals(8.5, in.readDouble(), 1e-9);
				assertEquals(200f, in.readFloat(), 0f);
			}
			// Nothing may follow the last record.
			assertEquals(-1, in.read());
		}
		store.closeRecordStore();
		Phone.waitFor("the bar to close", () -> Phone.progress(canvas) == null);

		Phone.keys(-6);
		Phone.choose(Phone.field(screen, "menuList"), "Delete Log");
		Phone.waitFor("an empty log", () -> logger.getRecordCount() == 0);
		assertEquals(0, logger.getStoreStatistics()[0]);
	}

	@Test
	public void theTimeLogFollowsTheSimulatorIntoTheAirAndDebugShowsTheSource() {
		Phone.keys('4');
		TimeLogScreen log = Phone.field(canvas, "currentScreen");
		Phone.waitFor("Flying", () -> {
			Phone.paint(log);
			// Each menu label ends in a state name, and the first one is the application start
			// entry.
			return Phone.labels(Phone.field(log, "menu")).stream().anyMatch(l -> l.endsWith(" Flying"));
		});
		List<String> entries = Phone.labels(Phone.field(log, "menu"));
		assertTrue(entries.get(0), entries.get(0).endsWith(" Application-Start"));

		Phone.keys('5');
		DebugScreen debug = Phone.field(canvas, "currentScreen");
		assertEquals("dummy", Phone.field(debug, "source"));
		assertTrue(Phone.paint(debug) > 0);
		// The debug screen shows the same statistics as the MARKDATA store.
		assertTrue(Arrays.equals(LayerStore.getStoreStats("MARKDATA"), (int[]) Phone.field(debug, "markData")));
	}

	@Test
	public void flightStatesFollowTheSmoothedSpeed() {
		// The tracker runs on its own thread, reads points from this standalone reader and appends
		// state entries to log.
		GpsReader reader = new GpsReader("test", new Object());
		Vector<String> log = new Vector<String>();
		FlightStateTracker tracker = new FlightStateTracker(reader, log);
		Thread thread = new Thread(tracker);
		thread.start();
		// The reader gets a fix before any points are published.
		reader.update(new GpsFix());
		double smoothed = 0;
		int[][] phases = { { 0, 1 }, { 20, 2 }, { 80, 5 }, { 200, 5 }, { 40, 6 }, { 5, 2 }, { 0, 1 } };
		List<String> states = new java.util.ArrayList<String>();
		for (int[] phase : phases) {
			for (int i = 0; i < 25; i++) {
				ScreenPoint p = new ScreenPoint();
				p.speed = phase[0];
				// Smoothing keeps 0.2 of the new speed and 0.8 of the old, so a first point of 20
				// from 0 gives 4. After 25 points, since 0.8^25 is about 0.004, the smoothed value
				// is within half a percent of the gap from the phase speed.
				smoothed = p.speed * 0.2 + smoothed * 0.8;
				double expected = smoothed;
				// Publishing only while the tracker is sleeping, and then waiting until
				// smoothedSpeed matches, makes it take each point exactly once and in order.
				Phone.waitFor("the tracker waiting", () -> thread.getState() == Thread.State.TIMED_WAITING);
				reader.publish(p);
				Phone.waitFor("the speed taken", () -> (double) Phone.field(tracker, "smoothedSpeed") == expected);
			}
			// The state is sampled once per phase, and equal neighbouring states are merged.
			String name = tracker.getStateName();
			if (states.isEmpty() || !states.get(states.size() - 1).equals(name)) {
				states.add(name);
			}
		}
		// The phases at 80 and 200 both read Flying, and the two zero phases read Standing.
		assertEquals(Arrays.asList("Standing", "Taxi", "Flying", "Landing", "Taxi", "Standing"), states);
		// The tracker writes its log on its own thread, so the last entry is waited for.
		Phone.waitFor("the last entry", () -> log.lastElement().endsWith(" Standing"));
		// TakeOff falls between phases, so it appears only in the tracker's log.
		assertTrue(log.toString(), log.toString().contains("TakeOff"));
	}
}
