/*
 * Edits InFlight's config form and density altitude screen through the emulator's text box and
 * checks what the config store keeps. edit selects a field's MenuItem, types into the text box,
 * presses Ok and waits for the canvas to return, so each edit finishes before the next starts. A
 * new AppConfig reads the store afresh, which is how the tests see what was saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** InFlight's forms, edited through the phone's text box and kept in the config store. */
public class InFlightFormsTest {
	private static DashboardCanvas canvas;

	@BeforeClass
	public static void startInFlight() {
		canvas = (DashboardCanvas) Phone.start("org.calrovio.aero.InFlight");
	}

	/**
	 * The field argument names a MenuItem field on owner, and that item is chosen in the menu.
	 */
	private static void edit(MenuScreen menu, String field, Object owner, String text) {
		Phone.choose(menu, Phone.field(owner, field));
		Phone.type(text, "Ok");
		Phone.waitFor("the canvas back", () -> Phone.current() == canvas);
	}

	private static MenuScreen openConfig() {
		// -7 opens the main menu, two -2 presses move down to the third entry, and -5 opens the
		// config form.
		Phone.keys(-7, -2, -2, -5);
		return Phone.field(canvas, "configForm");
	}

	@Test
	public void configFieldsAreSavedAndReadOnTheNextStart() {
		MenuScreen form = openConfig();
		edit(form, "usernameField", canvas, "pilot");
		edit(form, "passwordField", canvas, "secret");
		edit(form, "intervalField", canvas, "2000");
		edit(form, "latitudeField", canvas, "46.5");
		edit(form, "longitudeField", canvas, "7.25");
		// -2 and -5 leave the form, which closes the overlay menu.
		Phone.keys(-2, -5);
		assertNull(Phone.field(canvas, "overlayMenu"));

		AppConfig next = new AppConfig();
		assertEquals("pilot", next.getUserName());
		assertEquals("secret", next.getPassword());
		assertEquals(2000, next.getLogInterval());
		assertEquals(46.5f, next.getHomeLatitude(), 0.0f);
		assertEquals(7.25f, next.getHomeLongitude(), 0.0f);
		GpsLoggerScreen logger = Phone.field(canvas, "loggerScreen");
		DataLogger log = Phone.field(logger, "logger");
		// The running logger takes the new 2000 ms interval as well.
		assertEquals(2000, log.getLogIntervalMs());

		// An emptied interval is no number: the fields before it are kept, the rest stay as stored.
		form = openConfig();
		edit(form, "usernameField", canvas, "copilot");
		edit(form, "intervalField", canvas, "");
		edit(form, "latitudeField", canvas, "10");
		next = new AppConfig();
		assertEquals("copilot", next.getUserName());
		assertEquals(2000, next.getLogInterval());
		assertEquals(46.5f, next.getHomeLatitude(), 0.0f);
		Phone.keys(-7);
	}

	@Test
	public void densityAltitudeIsComputedSavedAndRestored() {
		Phone.keys('8');
		DensityAltitudeScreen screen = Phone.field(canvas, "currentScreen");
		MenuScreen fields = Phone.field(screen, "fields");
		edit(fields, "altitudeField", screen, "5000");
		edit(fields, "temperatureField", screen, "30");
		edit(fields, "pressureField", screen, "1013");
		MenuItem result = Phone.field(screen, "densityAltField");
		// An altitude of 5000, 30 degrees and 1013 give a density altitude of 7995, within 2.
		assertEquals(7995, Integer.parseInt(result.getLabel()), 2);
		Atmosphere saved = new AppConfig().getAtmosphere();
		assertEquals(5000f, saved.altitude, 0f);
		// Each valid edit saves the atmosphere values to the store.
		assertEquals(30, saved.temperature);

		// '*' takes the altitude from the simulator; '#' brings the saved values back.
		Phone.keys('*');
		MenuItem altitude = Phone.field(screen, "altitudeField");
		// The simulator flies at 200, and 200 × 3.28084 is 656.168, which truncates to "656".
		assertEquals(Integer.toString((int) (200 * 3.28084f)), altitude.getLabel());
		Phone.keys('#');
		assertEquals("5000", altitude.getLabel());
		// Restoring the saved values also recomputes the result.
		assertEquals(7995, Integer.parseInt(result.getLabel()), 2);

		// An emptied field is no number: "???", nothing saved, and '#' still restores the saved values.
		edit(fields, "pressureField", screen, "");
		assertEquals("???", result.getLabel());
		Phone.keys('#');
		assertEquals("1013", ((MenuItem) Phone.field(screen, "pressureField")).getLabel());
		assertEquals(7995, Integer.parseInt(result.getLabel()), 2);
		// The empty pressure never reached the store, so it still holds 1013.
		assertEquals(1013f, new AppConfig().getAtmosphere().pressure, 0f);

		// Without a fix '*' sets the altitude to 0, and '#' still brings back the saved 5000.
		DensityAltitudeScreen noFix = new DensityAltitudeScreen(null);
		MenuItem noFixAltitude = Phone.field(noFix, "altitudeField");
		noFix.handleKey('*');
		assertEquals("0", noFixAltitude.getLabel());
		noFix.handleKey('#');
		assertEquals("5000", noFixAltitude.getLabel());
		// The shared AppConfig instance still holds the 5000 saved earlier.
		assertEquals(5000f, AppConfig.getInstance().getAtmosphere().altitude, 0f);
	}

	@Test
	public void cancelInTheTextBoxKeepsTheValue() {
		Phone.keys('8');
		DensityAltitudeScreen screen = Phone.field(canvas, "currentScreen");
		MenuItem temperature = Phone.field(screen, "temperatureField");
		String before = temperature.getLabel();
		Phone.choose(Phone.field(screen, "fields"), temperature);
		// The text box is shown after the choice returns, so the test waits for it.
		Phone.waitFor("the text box", () -> Phone.current() instanceof TextBox);
		((TextBox) Phone.current()).setString("99");
		// Cancel drops the typed "99" and leaves the label unchanged.
		Phone.press(Phone.current(), "Cancel");
		assertEquals(before, temperature.getLabel());
	}
}
