package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.TrackingServer;

/** Downloads and uploads between InFlight and the tracking server's stand-in on loopback. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackingServerTest {
	/**
	 * These are set once before the tests and shared by them: files holds what the server sends,
	 * and uploads receives what it is sent.
	 */
	private static DashboardCanvas canvas;
	private static File uploads;
	private static File files;
	private static AppConfig config;

	@BeforeClass
	public static void startInFlight() throws Exception {
		files = Charts.root("server");
		uploads = Charts.root("server-uploads");
		// The served files exist before the MIDlet starts: a marks file with the single HOME
		// polygon, and the test map.
		Charts.write(files, "marks.mrk", Charts.marks("Waypoints", Charts.polygon("HOME", "", 1, 0, 47.02, 8.52)));
		Charts.write(files, "zurich.map", Charts.map());
		canvas = (DashboardCanvas) Phone.start("org.calrovio.aero.InFlight");
		config = AppConfig.getInstance();
		// The upload test later finds this user name and password in the uploaded bytes.
		config.setUserName("pilot");
		config.setPassword("secret");
	}

	/** A server on a free port of this machine, the program's URLs keeping their host name. */
	private static TrackingServer serve(String marks, String map) throws Exception {
		// Port 0 lets the system pick a free port, and getPort reports which one it picked.
		TrackingServer server = new TrackingServer(0, uploads, new File(files, marks), new File(files, map));
		// replaceFirst changes only the first ':digits/' in each URL, so host:8080/ becomes
		// host:<new port>/. A URL without an explicit port would be left unchanged.
		config.uploadUrl = config.uploadUrl.replaceFirst(":\\d+/", ":" + server.getPort() + "/");
		config.downloadUrl = config.downloadUrl.replaceFirst(":\\d+/", ":" + server.getPort() + "/");
		return server;
	}

	/**
	 * -6 opens the menu of whichever screen the dashboard shows. The field that holds that menu
	 * depends on the screen type; any screen other than the two maps is read through menuList.
	 */
	private static void menu(String item) {
		Phone.keys(-6);
		Screen screen = Phone.field(canvas, "currentScreen");
		Phone.choose(Phone.field(screen, screen instanceof MapScreen ? "mainMenu" : screen instanceof MapCanvas ? "menuItems" : "menuList"), item);
	}

	/**
	 * Waits for the outcome label and then for the bar to close, so the next step starts with no
	 * bar on screen.
	 */
	private static void finished(String label) {
		Phone.waitFor(label, () -> label.equals(Phone.progress(canvas)));
		Phone.waitFor("the bar to close", () -> Phone.progress(canvas) == null);
	}

	/** Downloads on the vector (1) or raster (2) map; the vector map's menu stays open and is closed. */
	private static void download(char map, String outcome) {
		// The map key switches screens first, so the menu that opens is that map's menu.
		Phone.keys(map);
		menu("Download");
		if (map == '1') {
			Phone.keys(-6);
		}
		finished(outcome);
	}

	@Test
	public void a_marksAndMapComeFromTheServer() throws Exception {
		TrackingServer server = serve("marks.mrk", "zurich.map");
		try {
			download('1', "Done!");
			assertEquals(1, LayerStore.getLayers().size());
			// One layer with one polygon in MARKDATA: the single HOME mark.
			assertEquals(1, LayerStore.getStoreStats("MARKDATA")[0]);
			download('2', "Done!");
			assertEquals(9, LayerStore.getStoreStats("mapimg")[0]);
			// The nine tiles reach the raster map's tile store in memory as well as the record
			// stores.
			assertEquals(9, ((SliceMap) Phone.field(Phone.field(canvas, "currentScreen"), "tileStore")).getSliceCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void b_aServerWithoutTheFilesIsAnErrorForBothDownloads() throws Exception {
		TrackingServer server = serve("none.mrk", "none.map");
		try {
			download('1', "ERROR in Download");
			// The layer from a_ is still there, and mapmeta still holds nine tiles, so a failed
			// download leaves the stored data as it was.
			assertEquals(1, LayerStore.getLayers().size());
			download('2', "ERROR in Download");
			assertEquals(9, LayerStore.getStoreStats("mapmeta")[0]);
		} finally {
			server.stop();
		}
	}

	@Test
	public void c_theLogIsUploadedAndKeptWhenTheServerIsGone() throws Exception {
		// Key 3 shows the logger. Logging is chosen twice, to start and then to stop, and each
		// time -6 is pressed after the choice.
		Phone.keys('3');
		GpsLoggerScreen screen = Phone.field(canvas, "currentScreen");
		DataLogger logger = Phone.field(screen, "logger");
		menu("Logging");
		Phone.keys(-6);
		// The count is read only after logging stops, so points matches what the upload will send.
		Phone.waitFor("two points", () -> logger.getRecordCount() >= 2);
		menu("Logging");
		Phone.keys(-6);
		int points = logger.getRecordCount();

		TrackingServer server = serve("marks.mrk", "zurich.map");
		menu("Upload Log");
		finished("Upload OK");
		server.stop();
		File[] got = uploads.listFiles();
		assertEquals(1, got.length);
		try (DataInputStream in = new DataInputStream(new FileInputStream(got[0]))) {
			// The uploaded layout is the int 1, the user name and password as UTF strings, the
			// point count, and then 28 bytes per point.
			assertEquals(1, in.readInt());
			assertEquals("pilot", in.readUTF());
			assertEquals("secret", in.readUTF());
			assertEquals(points, in.readInt());
			// available on a file stream gives the bytes left, so 5 points must leave exactly 140
			// and nothing after them.
			assertEquals(points * 28, in.available());
		}

		// With the server stopped the upload fails, the logger keeps all its points, and no second
		// file arrives.
		menu("Upload Log");
		finished("ERROR in Upload");
		assertEquals(points, logger.getStoreStatistics()[0]);
		assertTrue(uploads.listFiles().length == 1);
	}
}
