/*
 * Runs InFlight on the vector map (key 1) and checks, in name order, the handling of marks. A
 * marks file is read into the MARKLIST and MARKDATA stores and drawn. Bad files leave the stored
 * marks alone, and the Display and Layers menus change what is drawn and stored. Zoom, panning and
 * the projection to the screen are checked last. All tests share one running program, its stores
 * and the map screen. Later tests rely on the marks stored by a_, and setup waits for a GPS fix so
 * there is a position to draw around.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The vector map (key 1): marks read from a file, kept in the record stores and drawn around the position. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VectorMapTest {
	private static DashboardCanvas canvas;
	private static MapScreen map;

	@BeforeClass
	public static void startInFlight() throws Exception {
		File dir = Charts.root("marks");
		// Four layers are written: Waypoints with HOME near the fix and FAR at 10, 10; Empty with
		// no polygons; and Routes with R1 and T1.
		Charts.write(dir, "alps.mrk", Charts.marks(
				"Waypoints", Charts.polygon("HOME", "home field", 1, 0xff0000, 47.02, 8.52),
				Charts.polygon("FAR", "far away", 1, 0xff0000, 10, 10),
				"Empty",
				"Routes", Charts.polygon("R1", "", 3, 0x0000ff, 47.0, 8.4, 47.1, 8.6),
				Charts.polygon("T1", "", 2, 0x00ff00, 46.9, 8.5, 47.1, 8.5)));
		// A file that is not a marks file, used by b_.
		Charts.write(dir, "notes.txt", "no marks in here".getBytes("UTF-8"));
		canvas = (DashboardCanvas) Phone.start("org.calrovio.aero.InFlight");
		Phone.keys('1');
		map = Phone.field(canvas, "currentScreen");
		// The marks that are drawn depend on the position, so setup does not return before a fix
		// exists.
		Phone.waitFor("a fix", () -> ((GpsReader) Phone.field(canvas, "model")).getPosition() != null);
	}

	/**
	 * Walks the file browser to c, marks and the named file; the caller waits for the outcome on
	 * the progress bar.
	 */
	private static void readFromFile(String name) {
		Phone.keys(-6);
		Phone.choose(Phone.field(map, "mainMenu"), "Read from File");
		Phone.browse(Phone.field(map, "fileBrowser"), "c", "marks", name);
	}

	/**
	 * Returns the program's own list of polygons chosen for drawing, read live so its size can be
	 * polled.
	 */
	private static Vector<?> drawn(String list) {
		return Phone.field(map, list);
	}

	@Test
	public void a_readFromFileImportsStoresAndDrawsTheMarks() throws Exception {
		readFromFile("alps.mrk");
		Phone.waitFor("Done!", () -> "Done!".equals(Phone.progress(canvas)));
		Hashtable<?, ?> layers = LayerStore.getLayers();
		assertEquals("the empty layer is dropped", 2, layers.size());
		// MARKLIST has one record per kept layer (2), and MARKDATA one per polygon (4: HOME, FAR,
		// R1, T1).
		assertEquals(2, LayerStore.getStoreStats("MARKLIST")[0]);
		assertEquals(4, LayerStore.getStoreStats("MARKDATA")[0]);

		// Only HOME is near the position, so FAR is left out of the drawn waypoints.
		Phone.waitFor("the marks around the position", () -> drawn("waypoints").size() == 1);
		assertEquals("HOME", ((Polygon) drawn("waypoints").elementAt(0)).name);
		// The two polygons of the Routes layer are both drawn, but they go into different lists,
		// routes and tracks.
		assertEquals("R1", ((Polygon) drawn("routes").elementAt(0)).name);
		assertEquals("T1", ((Polygon) drawn("tracks").elementAt(0)).name);
		// Phone.paint counts pixels unlike the top-left one, so any drawn mark makes the count
		// positive.
		assertTrue(Phone.paint(map) > 0);
		Phone.waitFor("the bar to close", () -> Phone.progress(canvas) == null);

		// The next start reads them back from MARKLIST and MARKDATA.
		assertEquals(10, new AppConfig().getMarkStoreVersion());
		// A fresh LayerStore loads from the stores, as the next start would, and gets back both
		// layers and all four polygons.
		LayerStore next = new LayerStore();
		next.loadStore();
		assertEquals(2, next.layers.size());
		int polygons = 0;
		for (Object layer : next.layers.values()) {
			polygons += ((Layer) layer).getFeatures().size();
		}
		assertEquals(4, polygons);
	}

	@Test
	public void b_aFileThatIsNoMarksFileLeavesTheStoredMarks() {
		readFromFile("notes.txt");
		// The wrong file shows the same label as a failed download, and the two layers and four
		// polygons from a_ stay stored.
		Phone.waitFor("the error", () -> "ERROR in Download".equals(Phone.progress(canvas)));
		assertEquals(2, LayerStore.getLayers().size());
		assertEquals(4, LayerStore.getStoreStats("MARKDATA")[0]);
	}

	@Test
	public void b_marksWithABadVersionOrCheckNumberAreRefused() throws Exception {
		byte[] good = Charts.marks("Waypoints", Charts.polygon("HOME", "", 1, 0, 47.02, 8.52));
		// The offsets point at three big-endian ints: 0, the last one, and 4 + 4 + 4 + 2 + 9 + 1 =
		// 24. The int at 24 lies past three ints, the two-byte length and nine characters of
		// "Waypoints", and one more byte.
		int[] offsets = { 0, 4 + 4 + 4 + 2 + "Waypoints".length() + 1, good.length - 4 };
		File dir = Charts.root("bad");
		for (int offset : offsets) {
			byte[] bad = good.clone();
			bad[offset + 3]++;
			Charts.write(dir, "bad.mrk", bad);
			try {
				LayerStore.downloadLayers("file:///c/bad/bad.mrk", null, null);
				throw new AssertionError("accepted a bad number at " + offset);
			} catch (Exception expected) {
				assertTrue(expected.toString(), expected instanceof java.io.IOException);
			}
		}
		Charts.write(dir, "good.mrk", good);
		// The unchanged bytes load one layer, so each refusal above comes from the altered number
		// alone.
		assertEquals(1, LayerStore.downloadLayers("file:///c/bad/good.mrk", null, null).size());
	}

	@Test
	public void c_displayAndLayersMenus() throws Exception {
		Phone.keys(-6);
		Phone.choose(Phone.field(map, "mainMenu"), "Display...");
		// Choosing Distance sets labelMode to 1 and closes the dialog.
		Phone.choose(Phone.field(map, "labelMenu"), "Distance");
		assertEquals(1, (int) Phone.field(map, "labelMode"));
		assertNull(Phone.field(map, "activeDialog"));

		Phone.keys(-6);
		Phone.choose(Phone.field(map, "mainMenu"), "Layers...");
		MenuScreen layers = Phone.field(map, "markListMenu");
		// Choosing Routes hides that layer, which empties the drawn routes list.
		Phone.choose(layers, "Routes");
		Phone.waitFor("the routes hidden", () -> drawn("routes").isEmpty());
		Phone.choose(layers, "Done");
		assertNull(Phone.field(map, "activeDialog"));
		// The hiding is stored: a fresh load finds Routes hidden and every other layer visible.
		LayerStore next = new LayerStore();
		next.loadStore();
		for (Object layer : next.layers.values()) {
			assertEquals(((Layer) layer).name, !"Routes".equals(((Layer) layer).name), ((Layer) layer).visible);
		}
	}

	@Test
	public void d_zoomFollowsTheScaleBarAndTheArrowsPan() {
		double zoom = Phone.field(map, "zoomScale");
		// -1 multiplies zoomScale by 1.1.
		Phone.keys(-1);
		assertEquals(zoom * 1.1, (double) Phone.field(map, "zoomScale"), 1e-9);
		double nm = Phone.field(map, "scaleBarNm");
		int pixels = Phone.field(map, "scaleBarPixels");
		// Eight presses of -2 change the zoom so that the scale bar covers more nautical miles.
		for (int i = 0; i < 8; i++) {
			Phone.keys(-2);
		}
		assertTrue((double) Phone.field(map, "scaleBarNm") > nm);
		// The bar's pixels are its nautical miles / 60 × zoomScale, so zoomScale is pixels per
		// degree; for example, 2 nm at 300 gives 10 pixels.
		assertEquals((double) Phone.field(map, "scaleBarNm") / 60 * (double) Phone.field(map, "zoomScale"),
				(int) Phone.field(map, "scaleBarPixels"), 1);
		assertTrue(pixels > 0);

		// '*' then right (-4) sets a manualCenter, a different object from the GPS fix; '#' clears
		// it.
		Phone.keys('*', -4);
		GpsFix center = Phone.field(map, "manualCenter");
		assertNotNull(center);
		assertFalse(center == ((GpsReader) Phone.field(canvas, "model")).getPosition());
		Phone.keys('#');
		assertNull(Phone.field(map, "manualCenter"));
		Phone.keys('*');
	}

	@Test
	public void e_marksAsFarEastAsNorthAreDrawnAsFar() {
		// Painting once first brings the screen's centre up to date before projecting.
		Phone.paint(map);
		GpsFix here = ((GpsReader) Phone.field(canvas, "model")).getPosition();
		// One nautical mile is 1/60 degree of latitude; the same ground to the east needs 1/60 /
		// cos(latitude) degrees of longitude, about 0.0244 at 47°.
		double nm = 1.0 / 60;
		Polygon north = Charts.polygon("N", "", 1, 0, here.latitude + nm, here.longitude);
		Polygon east = Charts.polygon("E", "", 1, 0, here.latitude, here.longitude + nm / Math.cos(Math.toRadians(here.latitude)));
		int[] n = map.pointToScreen(north, 0, here);
		int[] e = map.pointToScreen(east, 0, here);
		int centerX = Phone.field(map, "centerX");
		int centerY = Phone.field(map, "centerY");
		// Screen y grows downwards, so a point north of the centre lies at centerY − y. Equal
		// ground north and east must give equal pixel offsets, within 1.
		assertEquals(centerY - n[1], e[0] - centerX, 1);
	}
}
