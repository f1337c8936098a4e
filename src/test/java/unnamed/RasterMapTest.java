/*
 * Runs the InFlight MIDlet in the emulator, switches it to the raster map with key 2, and drives
 * its menus. The tests load a map file into the mapimg and mapmeta record stores, draw and pan the
 * tiles, and check that damaged or empty map files are handled. The program is started once, and
 * all tests share it through the static canvas and map fields. The last test builds a SliceMap
 * directly from the map bytes, so it can check cell lookup and the two searches without the
 * screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The raster map (key 2): tiles loaded from a map file, kept in the record stores and drawn. */
public class RasterMapTest {
	private static DashboardCanvas canvas;
	private static MapCanvas map;

	@BeforeClass
	public static void startInFlight() throws Exception {
		// The map file is written before the MIDlet starts, into the folder that the file browser
		// later reaches as c, then maps.
		Charts.write(Charts.root("maps"), "zurich.map", Charts.map());
		canvas = (DashboardCanvas) Phone.start("org.calrovio.aero.InFlight");
		// Key 2 makes the raster map the dashboard's currentScreen, which is then read back as the
		// map.
		Phone.keys('2');
		map = Phone.field(canvas, "currentScreen");
	}

	/** The colour drawn at a point of the screen. */
	private static int colourAt(int x, int y) {
		// Each call paints the whole map again into a new 176 × 220 image, so polling this method
		// sees the latest drawing.
		Image image = Image.createImage(176, 220);
		Graphics g = image.getGraphics();
		map.paint(g);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off so the result compares with plain RGB constants.
		return pixel[0] & 0xffffff;
	}

	@Test
	public void aLoadedMapIsStoredDrawnPannedAndReadOnTheNextStart() {
		// -6 opens the map's menu. The load then runs in the background until the progress bar
		// reads Done!.
		Phone.keys(-6);
		Phone.choose(Phone.field(map, "menuItems"), "Load File");
		Phone.browse(Phone.field(map, "fileListMenu"), "c", "maps", "zurich.map");
		Phone.waitFor("Done!", () -> "Done!".equals(Phone.progress(canvas)));
		// Both stores get one record per tile, nine each, which matches the 3 × 3 grid found in
		// the last test.
		assertEquals(9, LayerStore.getStoreStats("mapimg")[0]);
		assertEquals(9, LayerStore.getStoreStats("mapmeta")[0]);

		// The tile under the position (column 1, row 1) is drawn, with the cross on top.
		Phone.keys(-6);
		Phone.choose(Phone.field(map, "menuItems"), "Update");
		// The drawing lags behind the menu choice, so this waits and repaints until the pixel at
		// (60, 120) shows the tile's colour.
		Phone.waitFor("the middle tile", () -> colourAt(60, 120) == 0x204060 + 0x300000 + 0x3000);
		SliceIndex view = Phone.field(map, "lastView");
		assertEquals(1, view.indexX);
		assertEquals(1, view.indexY);
		// The point (88, 102) lies at half the screen width; the cross colour is drawn there over
		// the tile.
		assertEquals(0x5050ff, colourAt(88, 102));

		// Right twice crosses into the next column; '#' returns to the position.
		Phone.keys(-4, -4);
		// After panning, the viewport holds the very ChartSlice object that the tile store has for
		// cell (2, 1), not a copy.
		SliceIndex panned = Phone.field(map, "viewport");
		assertEquals(2, panned.indexX);
		assertSame(((SliceMap) Phone.field(map, "tileStore")).getCell(2, 1), panned.slice);
		Phone.keys('#');
		// '#' sets the viewport back to null, so drawing follows the position again.
		assertNull(Phone.field(map, "viewport"));

		// Reading mapmeta afresh, as the next start would, returns all nine tiles; after load()
		// the first tile has an image.
		Vector<?> next = SliceMap.loadSlices("mapmeta");
		assertEquals(9, next.size());
		ChartSlice first = (ChartSlice) next.elementAt(0);
		first.load();
		assertNotNull(first.getImage());
	}

	@Test
	public void mapsWithABadVersionOrEndCheckAreRefused() throws Exception {
		byte[] good = Charts.map();
		java.io.File dir = Charts.root("badmaps");
		// The byte changed is at offset + 3, the low byte of a big-endian int: first the int at
		// the start of the file, then the last int.
		for (int offset : new int[] { 0, good.length - 4 }) {
			byte[] bad = good.clone();
			bad[offset + 3]++;
			Charts.write(dir, "bad.map", bad);
			try {
				// downloadMap is called directly with null for its two further arguments, and it
				// must fail with an IOException.
				new SliceMap().downloadMap("file:///c/badmaps/bad.map", null, null);
				throw new AssertionError("accepted a bad number at " + offset);
			} catch (Exception expected) {
				// The catch takes any Exception, so the AssertionError above, which is an Error,
				// passes through, while a wrong exception type fails here and shows its text.
				assertTrue(expected.toString(), expected instanceof java.io.IOException);
			}
		}
	}

	@Test
	public void aMapWithNoTilesLeavesNoTilesStored() throws Exception {
		// The file is twelve bytes: the two header ints that the last test skips before the tiles,
		// then a closing int, with no tiles in between.
		Charts.write(Charts.root("empty"), "empty.map", new byte[] { 0, 0, 0x10, 2, 0, 0, 0, 0, 0, 0, 0x56, 0x78 });
		assertEquals(0, new SliceMap().downloadMap("file:///c/empty/empty.map", null, null).size());
		assertEquals(0, SliceMap.loadSlices("mapmeta").size());
		// After the empty load the configuration's storeDisabled flag is still false.
		assertFalse((Boolean) Phone.field(AppConfig.getInstance(), "storeDisabled"));
	}

	@Test
	public void slicesAreFoundFastAndSlowly() throws Exception {
		// The same two header ints are skipped, then the nine tiles are read with ChartSlice.read
		// and handed to the map.
		SliceMap tiles = new SliceMap();
		Vector<ChartSlice> slices = new Vector<ChartSlice>();
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(Charts.map()));
		in.readInt();
		in.readInt();
		for (int i = 0; i < 9; i++) {
			slices.addElement(ChartSlice.read(in));
		}
		tiles.setSlices(slices);
		// Columns and rows are counted from 0, so a 3 × 3 grid ends at 2.
		assertEquals(2, tiles.getLastColumn());
		assertEquals(2, tiles.getLastRow());
		ChartSlice middle = tiles.getCell(1, 1);
		assertEquals(1, middle.gridColumn);
		assertSame(middle, tiles.fastFind(47.0, 8.5));
		assertSame(middle, tiles.findNearest(47.0, 8.5));
		// The point 47.12, 8.62 falls in column 2, row 0, and 46.88, 8.38 falls in column 0, row
		// 2, so columns grow to the east and rows grow to the south.
		assertSame(tiles.getCell(2, 0), tiles.fastFind(47.12, 8.62));
		assertSame(tiles.getCell(0, 2), tiles.findNearest(46.88, 8.38));
		// A point far south of every tile gives null from both searches, and a cell outside the
		// grid gives null rather than an exception.
		assertNull(tiles.findNearest(40, 8.5));
		assertNull(tiles.fastFind(40, 8.5));
		assertNull(tiles.getCell(5, 5));

		// A tile drawn a moment ago keeps its image when the bounds are worked out again.
		middle.load();
		tiles.updateBounds();
		assertNotNull(middle.getImage());

		// Without the middle cell the fast search fails over to the whole-area search.
		slices.removeElement(middle);
		tiles.setSlices(slices);
		assertNull(tiles.fastFind(47.0, 8.5));
		slices.addElement(middle);
		// After the tile is added back and setSlices is called again, the fast search finds it
		// once more.
		tiles.setSlices(slices);
		assertSame(middle, tiles.fastFind(47.0, 8.5));

		// distanceTo is a plain Pythagorean distance in degrees from 47.0, 8.5, with no cosine:
		// offsets of 0.03 and 0.04 give 0.05.
		assertEquals(0f, middle.distanceTo(47.0, 8.5), 1e-6f);
		assertEquals(Math.hypot(0.03, 0.04), middle.distanceTo(47.03, 8.54), 1e-6);
		// Points 0.06 away in latitude or longitude lie outside the tile and give -1, while 0.04
		// is still inside.
		assertEquals(-1f, middle.distanceTo(47.06, 8.5), 0f);
		assertEquals(-1f, middle.distanceTo(47.0, 8.56), 0f);
	}
}
