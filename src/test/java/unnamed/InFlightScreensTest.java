/*
 * Starts InFlight once and checks the screens its dashboard switches between. Digit keys 0 to 8
 * select nine screen classes, and each screen paints something. The simulator changes the fix's
 * second while staying at altitude 200. The main menu opens, moves and cancels, and Flash-Display
 * is saved to the config and drives the light level. All tests share the running canvas, so each
 * returns it to a screen the others can start from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** InFlight as the emulator runs it: the dashboard, its nine screens and the main menu. */
public class InFlightScreensTest {
	private static DashboardCanvas canvas;

	@BeforeClass
	public static void startInFlight() {
		canvas = (DashboardCanvas) Phone.start("org.calrovio.aero.InFlight");
		// The dashboard comes up on the splash screen.
		assertSame(SplashCanvas.class, screen().getClass());
	}

	private static Screen screen() {
		return Phone.field(canvas, "currentScreen");
	}

	@Test
	public void theSimulatorTicksEachSecond() {
		GpsReader model = Phone.field(canvas, "model");
		Phone.waitFor("a simulated fix", () -> model.getPosition() != null);
		int first = model.getPosition().seconds;
		// The second of the fix changes, which shows the simulator is ticking.
		Phone.waitFor("the next second", () -> model.getPosition().seconds != first);
		assertEquals(200.0f, model.getPosition().altitude, 0.0f);
	}

	@Test
	public void digitKeysShowTheNineScreensAndEachPaints() {
		Class<?>[] expected = { SplashCanvas.class, MapScreen.class, MapCanvas.class, GpsLoggerScreen.class,
				TimeLogScreen.class, DebugScreen.class, LastKeyOverlay.class, ApproachScreen.class,
				DensityAltitudeScreen.class };
		GpsReader model = Phone.field(canvas, "model");
		Phone.waitFor("a simulated fix", () -> model.getPosition() != null);
		for (int key = 0; key < expected.length; key++) {
			// '0' + key yields the characters '0' to '8', and each is paired with expected[key].
			Phone.keys('0' + key);
			assertSame("key " + key, expected[key], screen().getClass());
			assertTrue("screen " + key + " paints", Phone.paint(screen()) > 0);
		}
		// Key '0' returns to the splash screen for the other tests.
		Phone.keys('0');
	}

	@Test
	public void mainMenuOpensCancelsAndShowsAbout() {
		// '1' shows the map, and -7 opens the menu on its first entry, Flash-Display. Four -2
		// presses reach Cancel, the fifth entry.
		Phone.keys('1', -7);
		MenuScreen menu = Phone.field(canvas, "menu");
		assertNotNull(Phone.field(canvas, "overlayMenu"));
		assertEquals("Flash-Display", menu.getSelected().getLabel());
		Phone.keys(-2, -2, -2, -2);
		assertEquals("Cancel", menu.getSelected().getLabel());
		Phone.keys(-5);
		assertNull(Phone.field(canvas, "overlayMenu"));
		assertSame(MapScreen.class, screen().getClass());

		// One -2 press and -5 pick the second entry, which shows the splash screen and closes the
		// menu.
		Phone.keys(-7, -2, -5);
		assertNull(Phone.field(canvas, "overlayMenu"));
		assertSame(SplashCanvas.class, screen().getClass());
	}

	@Test
	public void flashDisplayIsSavedAndDrivesTheLight() {
		// -5 on the first entry turns Flash-Display on, and the light reaches level 50 some time
		// later.
		Phone.keys(-7, -5);
		assertTrue(new AppConfig().isFlashEnabled());
		Phone.waitFor("the light on", () -> DeviceControl.level == 50);

		// The menu is still open, so -5 turns Flash-Display off again, and the level is 0 straight
		// away.
		Phone.keys(-5);
		assertTrue(!new AppConfig().isFlashEnabled());
		assertEquals(0, DeviceControl.level);
		Phone.keys(-7);
		assertNull(Phone.field(canvas, "overlayMenu"));
	}
}
