/*
 * Drives InFlight's runway approach screen against a marks file that holds three single-point
 * runways. The class setup writes that file and starts the MIDlet. It imports the file through the
 * map screen's main menu and file browser, waits until LayerStore holds all three runways, and
 * then switches to screen 7. All tests share that one canvas and approach screen, so each test
 * closes any menu it opens. The tests check what choosing a runway sets, the zoom keys, the config
 * and audio entries, and, by reflection, the two private static parsers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The runway approach (key 7) over the runways of an imported marks file. */
public class ApproachScreenTest {
	private static DashboardCanvas canvas;
	private static ApproachScreen approach;

	@BeforeClass
	public static void startInFlight() throws Exception {
		// Only the first runway's description carries $ANGLE, so the other two fall back to the
		// default glide angle. Each polygon has one point, and heading and distance are measured
		// from that point.
		Charts.write(Charts.root("runways"), "lszh.mrk", Charts.marks("Runways",
				Charts.polygon("LSZH 14", "Zurich\n$ANGLE=3.5\n", 1, 0, 47.48, 8.53),
				Charts.polygon("LSZH 32", "", 1, 0, 47.45, 8.56),
				Charts.polygon("LSZH 28", "", 1, 0, 47.46, 8.57)));
		canvas = (DashboardCanvas) Phone.start("org.calrovio.aero.InFlight");
		// Key '1' shows the map screen, and -6 then opens its main menu, whose Read from File
		// entry leads to the file browser.
		Phone.keys('1', -6);
		Phone.choose(Phone.field(Phone.field(canvas, "currentScreen"), "mainMenu"), "Read from File");
		Phone.browse(Phone.field(Phone.field(canvas, "currentScreen"), "fileBrowser"), "c", "runways", "lszh.mrk");
		// The import may still be running when browse returns, so the runway count is polled
		// rather than read once.
		Phone.waitFor("the runways", () -> LayerStore.getInstance().getRunways().size() == 3);
		Phone.keys('7');
		approach = Phone.field(canvas, "currentScreen");
	}

	@Test
	public void aChosenRunwaySetsDestinationGlideAngleAndHeading() {
		Phone.keys(-6);
		Phone.choose(Phone.field(approach, "mainMenu"), "Runway...");
		MenuScreen runways = Phone.field(approach, "runwayMenu");
		// Runways are listed in file order, with Cancel added last.
		assertEquals(java.util.Arrays.asList("LSZH 14", "LSZH 32", "LSZH 28", "Cancel"), Phone.labels(runways));
		Phone.choose(runways, "LSZH 14");
		// Choosing a runway also closes the menu overlay.
		assertNull(Phone.field(approach, "overlay"));
		assertEquals("LSZH 14", Phone.field(approach, "destName"));
		assertEquals(3.5, (double) Phone.field(approach, "glideAngle"), 0);
		// The heading is the bearing from the chosen runway's point to its opposite runway's
		// point. LSZH 32 lies 0.03 degrees south and 0.03 degrees east of LSZH 14, which gives
		// about 146 degrees.
		assertEquals(GeoUtils.bearing(8.53, 47.48, 8.56, 47.45), (double) Phone.field(approach, "heading"), 1e-9);
		assertEquals(146, (double) Phone.field(approach, "heading"), 1);

		assertTrue(Phone.paint(approach) > 0);
		GpsFix fix = ((GpsReader) Phone.field(canvas, "model")).getPosition();
		// The distance runs from the runway point to the GPS model's current fix and is compared
		// within 200 m.
		assertEquals(GeoUtils.distanceMeters(8.53, 47.48, fix.longitude, fix.latitude), (double) Phone.field(approach, "distance"), 200);

		// A runway without an opposite number heads north; one without $ANGLE glides at 3 degrees.
		Phone.keys(-6);
		Phone.choose(Phone.field(approach, "mainMenu"), "Runway...");
		Phone.choose(Phone.field(approach, "runwayMenu"), "LSZH 28");
		assertEquals(3, (double) Phone.field(approach, "glideAngle"), 0);
		assertEquals(0, (double) Phone.field(approach, "heading"), 0);
	}

	@Test
	public void zoomConfigAndAudio() {
		ChartView view = Phone.field(approach, "view");
		// One -2 press takes the horizontal limit from 100 to 110, a factor of 1.1. The limits
		// start at plus and minus 100, which is what '#' restores.
		Phone.keys(-2);
		assertEquals(110, view.getMaxHorizontal(), 1e-9);
		Phone.keys(-1, -1);
		assertEquals(89.1, view.getMaxVertical(), 1e-9);
		Phone.keys('#');
		assertEquals(100, view.getMaxVertical(), 0);
		assertEquals(-100, view.getMinHorizontal(), 0);

		Phone.keys(-6);
		Phone.choose(Phone.field(approach, "mainMenu"), "Config...");
		// -5 on the config menu opens the text box whose value becomes the glide angle.
		Phone.keys(-5);
		Phone.type("4.5", "Ok");
		assertEquals(4.5, (double) Phone.field(approach, "glideAngle"), 0);
		Phone.keys(-6);
		assertNull(Phone.field(approach, "overlay"));

		Phone.keys(-6);
		// The menu stays open after each audio entry, so three are chosen in a row, and the last
		// -6 closes it.
		Phone.choose(Phone.field(approach, "mainMenu"), "Hor. Audio");
		assertTrue(view.isVerticalToneOn());
		Phone.choose(Phone.field(approach, "mainMenu"), "Vert. Audio");
		assertTrue(view.isHorizontalToneOn());
		Phone.choose(Phone.field(approach, "mainMenu"), "Hor. Audio");
		assertTrue(!view.isVerticalToneOn());
		Phone.keys(-6);
	}

	@Test
	public void glideAnglesAndOppositeRunwaysAreParsed() throws Exception {
		// The parsers are private and static, so reflection reaches them and invokes them with a
		// null receiver.
		Method angle = ApproachScreen.class.getDeclaredMethod("parseGlideAngle", String.class);
		angle.setAccessible(true);
		// A null or angle-less text and a non-numeric value all fall back to 3.0. The value ends
		// at a line break, as "$ANGLE=4\r\nmore" giving 4.0 shows.
		assertEquals(3.0, angle.invoke(null, (Object) null));
		assertEquals(3.0, angle.invoke(null, "no angle"));
		assertEquals(2.75, angle.invoke(null, "x $ANGLE=2.75"));
		assertEquals(4.0, angle.invoke(null, "$ANGLE=4\r\nmore"));
		assertEquals(3.0, angle.invoke(null, "$ANGLE=steep"));

		Method opposite = ApproachScreen.class.getDeclaredMethod("findOppositeRunway", Polygon.class);
		opposite.setAccessible(true);
		// The lower-case lookup finds "LSZH 14", so findRunway ignores case.
		Polygon rwy14 = LayerStore.getInstance().findRunway("lszh 14");
		// Opposites pair both ways. A runway with no loaded counterpart, such as GRASS, gets null.
		assertEquals("LSZH 32", ((Polygon) opposite.invoke(null, rwy14)).name);
		assertEquals("LSZH 14", ((Polygon) opposite.invoke(null, LayerStore.getInstance().findRunway("LSZH 32"))).name);
		assertNull(opposite.invoke(null, Charts.polygon("GRASS", "", 1, 0, 47, 8)));
	}
}
