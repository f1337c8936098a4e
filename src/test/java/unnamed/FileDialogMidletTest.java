/*
 * Starts the demo MIDlet FileDialogTest after creating c/flights/today in the emulator's file
 * system. The FileBrowser under test is the first widget of the canvas's first panel. The test
 * then lists the roots and enters c and flights by label.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.calrovio.mgui.MainCanvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** The demo MIDlet "FileDialogTest": the file browser over the phone's file roots. */
public class FileDialogMidletTest {
	private static MainCanvas canvas;
	private static FileBrowser browser;

	@BeforeClass
	public static void startTheDemo() {
		// The folders must exist before the MIDlet starts so that browsing can reach them.
		new File(System.getProperty("user.home"), ".microemulator/filesystem/c/flights/today").mkdirs();
		canvas = (MainCanvas) Phone.start("org.calrovio.mgui.test.FileDialogTest");
		Vector<?> widgets = Phone.field(canvas.getPanel(0), "widgets");
		browser = (FileBrowser) widgets.elementAt(0);
	}

	@Test
	public void listsTheRootsAndEntersAFolder() {
		// The roots arrive after start-up, and the Cancel entry shows that the list has been
		// filled.
		Phone.waitFor("the roots", () -> Phone.labels(browser).contains("Cancel"));
		List<String> roots = Phone.labels(browser);
		assertEquals("/", roots.get(0));
		assertTrue(roots.toString(), roots.contains("c"));

		Phone.choose(browser, "c");
		Phone.waitFor("folder c", () -> Phone.labels(browser).contains("flights"));
		// Inside a folder, the second label shows the current folder's path.
		assertEquals("/c", Phone.labels(browser).get(1));
		Phone.choose(browser, "flights");
		Phone.waitFor("folder flights", () -> Phone.labels(browser).contains("today"));
		// The browser keeps its path as a file URL that ends with a slash.
		assertEquals("file:///c/flights/", browser.getCurrentPath());
	}
}
