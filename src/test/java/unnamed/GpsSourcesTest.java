/*
 * Runs InFlight against several GPS sources. MethodSorters.NAME_ASCENDING runs a_ to e_ in that
 * order, because the tests share state: c_ uses the Feed that b_ leaves behind. The class setup
 * writes an NMEA track and a location replay file. It then starts a second JVM running
 * standin.GpsReceiver on the emulated Bluetooth stack, with its RMI registry on a free port, and
 * points this JVM's bluecove properties at that registry before starting the MIDlet. The tests
 * pick sources through GPS-Setup, send NMEA over a loopback socket, switch to the replayed
 * location API, and check field parsing, derived courses and reconnection on standalone readers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GpsReceiver;

/** InFlight's GPS sources: a Bluetooth receiver found by GPS-Setup, NMEA over a socket, the location API. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsSourcesTest {
	private static Process bluetoothReceiver;
	private static DashboardCanvas canvas;
	private static GpsReader model;
	private static Feed feed;

	/** A receiver on loopback that the test feeds sentence by sentence. */
	static final class Feed {
		final ServerSocket server;
		Socket client;

		Feed() throws IOException {
			server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			server.setSoTimeout(30000);
		}

		String url() {
			return "socket://127.0.0.1:" + server.getLocalPort();
		}

		/**
		 * Each sentence ends in CR LF as ASCII, and the flush lets the reader see them at once.
		 * Setting client back to null makes the next send accept a new connection.
		 */
		void send(String... sentences) throws IOException {
			if (client == null) {
				client = server.accept();
			}
			OutputStream out = client.getOutputStream();
			for (String sentence : sentences) {
				out.write((sentence + "\r\n").getBytes("US-ASCII"));
			}
			out.flush();
		}
	}

	/**
	 * Returns the jar or class folder a class was loaded from, which is used to build the
	 * receiver's classpath.
	 */
	private static String jarOf(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@BeforeClass
	public static void startReceiverAndInFlight() throws Exception {
		File dir = Charts.root("gps");
		// The track decodes to 47.45 N from 4727.000 and 8.55 E from 00833.000. It also gives
		// 10:15, 9 satellites, 500 m, and from VTG 350 degrees true at 95 knots.
		File nmea = Charts.write(dir, "track.nmea", ("$GPGGA,101500,4727.000,N,00833.000,E,1,09,0.8,500.0,M,,M,,*00\n"
				+ "$GPVTG,350.0,T,348.0,M,095.0,N,175.9,K*00\n").getBytes("US-ASCII"));
		// The replay line gives latitude 45.75, longitude 6.5, altitude 1000, a speed of 51.44 and
		// a course of 270.
		Charts.write(dir, "track.loc", "45.75 6.5 1000 51.44 270\n".getBytes("US-ASCII"));
		System.setProperty("location.replay", new File(dir, "track.loc").getPath());

		int port;
		// Binding and closing a socket yields a free port for the receiver's RMI registry.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String cp = jarOf(GpsReceiver.class) + File.pathSeparator + jarOf(javax.bluetooth.UUID.class)
				+ File.pathSeparator + jarOf(Class.forName("com.intel.bluetooth.emu.EmuServer"));
		bluetoothReceiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistry=true", "-Dbluecove.emu.rmiRegistryPort=" + port,
				"standin.GpsReceiver", nmea.getPath(), "--bluetooth").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(bluetoothReceiver.getInputStream()));
		for (String line; !(line = out.readLine()).contains("serial port");) {
			System.out.println("receiver: " + line);
		}
		// These properties are set only after the receiver reports its serial port, so the
		// MIDlet's Bluetooth calls reach the registry the receiver uses.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
		System.setProperty("bluecove.emu.rmiRegistryPort", Integer.toString(port));

		canvas = (DashboardCanvas) Phone.start("org.calrovio.aero.InFlight");
		model = Phone.field(canvas, "model");
	}

	@AfterClass
	public static void stopReceiver() {
		bluetoothReceiver.destroy();
	}

	private static BluetoothSetupScreen gpsSetup() {
		Phone.keys(-7);
		Phone.choose(Phone.field(canvas, "menu"), "GPS-Setup");
		BluetoothSetupScreen setup = Phone.field(canvas, "currentScreen");
		// The screen's first paint makes the menu, fills in the fixed entries, hands the menu its
		// keys and only then starts the scan, which sets the status.
		Phone.waitFor("the device list", () -> !"xxx".equals(Phone.field(setup, "statusText")));
		return setup;
	}

	/**
	 * The fix must be within 0.001 degrees of the expected latitude, so a fix still left over from
	 * the previous source does not count.
	 */
	private static void waitForFix(String what, double latitude) {
		Phone.waitFor(what, () -> model.getPosition() != null && Math.abs(model.getPosition().latitude - latitude) < 0.001);
	}

	@Test
	public void a_gpsSetupFindsTheReceiverAndReadsIt() {
		BluetoothSetupScreen setup = gpsSetup();
		assertEquals("Scanning...", Phone.field(setup, "statusText"));
		Phone.waitFor("Scan Complete", () -> "Scan Complete".equals(Phone.field(setup, "statusText")));
		MenuScreen devices = Phone.field(setup, "deviceMenu");
		List<String> labels = Phone.labels(devices);
		// Seven entries are shown, with Cancel first. The receiver is found by its item's data
		// being a RemoteDevice, not by its label.
		assertEquals(labels.toString(), 7, labels.size());
		assertEquals("Cancel", labels.get(0));
		Object receiver = null;
		for (Object item : (Vector<?>) Phone.field(devices, "items")) {
			if (((MenuItem) item).data instanceof RemoteDevice) {
				receiver = item;
			}
		}
		assertNotNull(receiver);
		Phone.choose(devices, receiver);
		Phone.waitFor("the default screen", () -> Phone.field(canvas, "currentScreen") instanceof MapScreen);
		String url = new AppConfig().getGpsSource();
		assertTrue(url, url.startsWith("btspp://"));

		waitForFix("the receiver's fix", 47.45);
		GpsFix fix = model.getPosition();
		assertEquals(10, fix.hours);
		assertEquals(15, fix.minutes);
		assertEquals(8.55, fix.longitude, 1e-6);
		assertEquals(9, fix.satellites);
		assertEquals(500f, fix.altitude, 0f);
		// The VTG sentence follows the GGA one, so speed and course are polled separately.
		Phone.waitFor("its speed", () -> model.getLast() != null && model.getLast().speed == 95f);
		assertEquals(350f, model.getLast().course, 0f);
		Phone.keys('5');
		assertTrue(Phone.paint((Screen) Phone.field(canvas, "currentScreen")) > 0);

		// Cancel keeps the source; Simulator switches back.
		Phone.choose(Phone.field(gpsSetup(), "deviceMenu"), "Cancel");
		assertEquals(url, new AppConfig().getGpsSource());
		Phone.choose(Phone.field(gpsSetup(), "deviceMenu"), "Simulator");
		assertEquals("dummy", new AppConfig().getGpsSource());
		// The simulator's fixes have altitude 200, which marks the switch back.
		Phone.waitFor("the simulator", () -> model.getPosition().altitude == 200f);
	}

	@Test
	public void b_nmeaOverASocketAndTheFlightStates() throws Exception {
		feed = new Feed();
		// The socket URL is saved to the config and also handed to the running reader.
		AppConfig.getInstance().setGpsSource(feed.url());
		AppConfig.getInstance().saveConfig();
		model.setUrl(feed.url());
		// Speed in knots and the second it lasts to, for each phase, as VTG sends them.
		int[][] phases = { { 0, 12 }, { 20, 40 }, { 130, 80 }, { 45, 120 }, { 0, 160 } };
		TimeLogScreen timeLog = Phone.field(canvas, "timeLogScreen");
		int second = 0;
		for (int[] phase : phases) {
			for (; second < phase[1]; second++) {
				// The GGA time uses second % 60, so it wraps at each minute.
				feed.send(String.format("$GPGGA,1100%02d,4630.000,N,00715.000,E,1,05,1.2,600.0,M,,M,,*00", second % 60),
						String.format("$GPVTG,090.0,T,,M,%03d.0,N,,K*00", phase[0]));
				Thread.sleep(25);
			}
		}
		waitForFix("the socket's fix", 46.5);
		assertEquals(7.25, model.getPosition().longitude, 1e-9);
		assertEquals(5, model.getPosition().satellites);
		Phone.keys('4');
		// The labels are read after a paint on each round until Landing appears.
		Phone.waitFor("the states", () -> {
			Phone.paint(timeLog);
			return Phone.labels(Phone.field(timeLog, "menu")).toString().contains("Landing");
		});
		String states = Phone.labels(Phone.field(timeLog, "menu")).toString();
		for (String state : new String[] { "Standing", "Taxi", "TakeOff", "Flying", "Landing" }) {
			// Each label ends in a state name after a space, so " " + state matches whole names.
			assertTrue(states, states.contains(" " + state));
		}
		// The socket's states come last; the simulator's before them may jump to Flying when its minute wraps.
		assertTrue(states, states.lastIndexOf(" TakeOff") < states.lastIndexOf(" Flying"));
	}

	@Test
	public void c_theInbuiltGpsReplaysItsPositions() throws Exception {
		Phone.choose(Phone.field(gpsSetup(), "deviceMenu"), "Inbuilt-GPS");
		assertEquals("JSR179", new AppConfig().getGpsSource());
		// The reader leaves the socket after the sentence it is on.
		feed.send("$GPRMC,");
		waitForFix("the location API's fix", 45.75);
		assertEquals(6.5, model.getPosition().longitude, 1e-9);
		assertEquals(1000f, model.getPosition().altitude, 0f);
		Phone.waitFor("its speed in knots", () -> model.getLast() != null && !model.getLast().derived);
		// The location API gives 51.44 m/s, and 51.44 × 3600 / 1852 is about 99.99 knots.
		assertEquals(51.44f * 3600 / 1852, model.getLast().speed, 0.01f);
		assertEquals(270f, model.getLast().course, 0f);
		// The reader's device reports its status text for index 0.
		assertEquals("Available", model.getDevice().getStatusText(0));
		Phone.keys('5');
		DebugScreen debug = Phone.field(canvas, "currentScreen");
		assertTrue(Phone.paint(debug) > 0);
		assertEquals("JSR179", Phone.field(debug, "source"));

		// Switched away at run time, screen 5 follows, also as built at a start on Inbuilt-GPS.
		DebugScreen builtOnJsr179 = new DebugScreen(model, "JSR179");
		Phone.choose(Phone.field(gpsSetup(), "deviceMenu"), "Simulator");
		Phone.waitFor("the simulator", () -> model.getPosition().altitude == 200f);
		assertTrue(Phone.paint(builtOnJsr179) > 0);
		assertEquals("dummy", Phone.field(builtOnJsr179, "source"));
	}

	@Test
	public void d_sentenceFieldsHemispheresAndDerivedCourses() throws Exception {
		Feed feed = new Feed();
		// This reader runs on its own, outside the MIDlet.
		GpsReader reader = new GpsReader(feed.url(), new Object());
		reader.start();
		// 4807.038 S becomes -(48 + 7.038 / 60), about -48.1173, and 01131.000 W becomes about
		// -11.5167. The time 123519 gives 12:35:19, and the sentence also gives quality 2, 7
		// satellites, 1.5 accuracy and 545.4 m.
		feed.send("$GPGGA,123519,4807.038,S,01131.000,W,2,07,1.5,545.4,M,46.9,M,,*47");
		Phone.waitFor("a fix", () -> reader.getPosition() != null);
		GpsFix fix = reader.getPosition();
		assertEquals(12, fix.hours);
		assertEquals(35, fix.minutes);
		assertEquals(19, fix.seconds);
		assertEquals(-(48 + 7.038 / 60), fix.latitude, 1e-5);
		assertEquals(-(11 + 31.0 / 60), fix.longitude, 1e-5);
		assertEquals(2, fix.fixQuality);
		assertEquals(7, fix.satellites);
		assertEquals(1.5f, fix.horizontalAccuracy, 0f);
		assertEquals(545.4f, fix.altitude, 0f);

		// Two seconds later, 0.03' east: the course and speed come from the fixes.
		feed.send("$GPGGA,123521,4807.038,S,01130.970,W,1,07,1.5,545.4,M,46.9,M,,*47");
		Phone.waitFor("a derived course", () -> reader.getLast() != null && reader.getLast().derived);
		assertEquals(90f, reader.getLast().course, 0f);
		// One minute of latitude is one nautical mile, so 0.03' of longitude at 48.12 degrees S is
		// 0.03 × cos(48.12°), about 0.020 nm. Over 2 s that gives about 36 knots, and moving due
		// east gives course 90.
		double nm = 0.03 * Math.cos(Math.toRadians(48 + 7.038 / 60));
		assertEquals(nm * 3600 / 2, reader.getLast().speed, 0.05);

		// VTG wins for the next two fixes; the third derives again.
		feed.send("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48");
		Phone.waitFor("the VTG", () -> !reader.getLast().derived);
		assertEquals(54.7f, reader.getLast().course, 1e-4f);
		assertEquals(5.5f, reader.getLast().speed, 1e-4f);
		// Latitude shrinks toward the equator in the south, so these fixes move north. The third
		// fix, derived again, therefore heads 0 degrees.
		feed.send("$GPGGA,123522,4807.000,S,01130.970,W,1,07,1.5,545.4,M,46.9,M,,*47",
				"$GPGGA,123523,4806.000,S,01130.970,W,1,07,1.5,545.4,M,46.9,M,,*47");
		Phone.waitFor("two fixes", () -> reader.getPosition().seconds == 23);
		assertFalse(reader.getLast().derived);
		feed.send("$GPGGA,123524,4805.000,S,01130.970,W,1,07,1.5,545.4,M,46.9,M,,*47");
		Phone.waitFor("the derived course again", () -> reader.getLast().derived);
		assertEquals(0f, reader.getLast().course, 0f);

		// Empty fields leave their defaults.
		feed.send("$GPGGA,,,,,,0,,,,M,,M,,*66");
		// The empty sentence carries 0 satellites, which is how the wait tells it apart from the
		// earlier fixes.
		Phone.waitFor("an empty fix", () -> reader.getPosition().satellites == 0);
		fix = reader.getPosition();
		assertEquals(0, fix.hours);
		assertEquals(0.0, fix.latitude, 0);
		assertEquals(0.0, fix.longitude, 0);
		assertEquals(0f, fix.altitude, 0f);

		// A new URL: the reader leaves after the sentence it is on and reads the new source.
		Feed next = new Feed();
		feed.send("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48");
		reader.setUrl(next.url());
		feed.send("$GPRMC,");
		next.send("$GPGGA,000001,1000.000,N,02000.000,E,1,04,1.0,10.0,M,,M,,*00",
				"$GPGGA,000002,1000.000,N,02000.010,E,1,04,1.0,10.0,M,,M,,*00");
		// The two fixes 0.01' apart due east at 10 degrees N give a derived course of 90.
		Phone.waitFor("the new source", () -> reader.getPosition().latitude > 9 && reader.getLast().derived);
		assertEquals(90f, reader.getLast().course, 0f);

		// The receiver hangs up mid-sentence: the reader connects again and reads on.
		next.send("$GPGGA,000003,10");
		// Nulling client makes the Feed accept the reader's new connection on the next send.
		next.client.close();
		next.client = null;
		next.send("$GPGGA,000004,1100.000,N,02000.000,E,1,04,1.0,10.0,M,,M,,*00");
		Phone.waitFor("the source again", () -> reader.getPosition().latitude > 10.5);
	}

	@Test
	public void e_anInvalidLocationBeforeTheFirstFix() throws Exception {
		// The replay starts with a "-" line, followed by a valid location at 46.25, 7.75 and 900.
		File replay = Charts.write(Charts.root("nofix"), "nofix.loc", "-\n46.25 7.75 900 0 0\n".getBytes("US-ASCII"));
		System.setProperty("location.replay", replay.getPath());
		GpsReader reader = new GpsReader("JSR179", new Object());
		// GpsReader2 reads the location replay on behalf of the JSR179 reader.
		GpsReader2 device = new GpsReader2(reader);
		// The "-" line yields a position with 0 satellites before the first valid fix arrives.
		Phone.waitFor("an invalid location", () -> reader.getPosition() != null && reader.getPosition().satellites == 0);
		Phone.waitFor("the next fix", () -> reader.getPosition().satellites == -100);
		assertEquals(46.25, reader.getPosition().latitude, 1e-9);
		// Stopping the device ends the reading started for this test.
		device.stop();
	}
}
