/*
 * Starts the widget kit's demo MIDlet and checks how focus moves between its widgets, which
 * actions a MenuScreen reports to its owner for each key, and how a scrolled menu is drawn. It
 * also checks text editing through the phone's TextBox and the DisplayManager's back step. The
 * menus and text items built here are not added to any screen; they report to a Recorder, and only
 * the text box they open goes through the running display. The demo canvas stays current between
 * tests, and the text tests check that it returns when a box closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.calrovio.mgui.DisplayManager;
import org.calrovio.mgui.FocusPanel;
import org.calrovio.mgui.ItemListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.calrovio.mgui.MainCanvas;
import org.calrovio.mgui.Theme;
import org.junit.BeforeClass;
import org.junit.Test;

/** The widget kit's demo MIDlet "Test", and the rules of its menu and focus. */
public class WidgetKitTest {
	private static MainCanvas canvas;

	@BeforeClass
	public static void startTheDemo() {
		// org.calrovio.mgui.Test is the demo MIDlet, not a test class, and its first screen is a
		// MainCanvas.
		canvas = (MainCanvas) Phone.start("org.calrovio.mgui.Test");
	}

	/** Records what a menu reports to its owner. */
	static final class Recorder implements ItemListener {
		/**
		 * Action codes are kept in the order they arrive, so a test can compare the whole
		 * sequence.
		 */
		final List<Integer> actions = new ArrayList<Integer>();

		public void onAction(Widget source, int action) {
			actions.add(action);
		}
	}

	@Test
	public void showsItsWidgetsAndArrowsMoveTheFocus() {
		// Panel 0 holds nine widgets. The bar at index 1 and the label at index 4 are checked by
		// type because focus must pass over them.
		FocusPanel panel = canvas.getPanel(0);
		Vector<?> widgets = Phone.field(panel, "widgets");
		assertEquals(9, widgets.size());
		assertTrue(widgets.elementAt(1) instanceof ProgressBar);
		assertTrue(widgets.elementAt(4) instanceof TextLabel);
		assertEquals(0, (int) Phone.field(panel, "focusIndex"));

		// The bar and the labels take no focus; a menu keeps the arrow while it can move.
		Phone.keys(-2);
		// From 0, one press down skips the bar at 1 and lands on 2; the next press stays at 2.
		assertEquals(2, (int) Phone.field(panel, "focusIndex"));
		Phone.keys(-2);
		assertEquals(2, (int) Phone.field(panel, "focusIndex"));
		Phone.keys(-2, -2, -2, -2, -2, -2, -2, -2);
		// Eight more presses down end at 8, the last widget, and a further press stays there
		// rather than wrapping round to 0.
		assertEquals(8, (int) Phone.field(panel, "focusIndex"));
		Phone.keys(-2);
		assertEquals(8, (int) Phone.field(panel, "focusIndex"));
		Phone.keys(-1, -1);
		// Two presses up from 8 land on 3, and the focused flag follows focusIndex: set on 3,
		// cleared on 8.
		assertEquals(3, (int) Phone.field(panel, "focusIndex"));
		assertTrue((Boolean) Phone.field(widgets.elementAt(3), "focused"));
		assertFalse((Boolean) Phone.field(widgets.elementAt(8), "focused"));
	}

	@Test
	public void menuKeysReportTheirActions() {
		Recorder owner = new Recorder();
		MenuScreen menu = new MenuScreen();
		// An empty menu does not consume the up key.
		assertFalse(menu.handleKey(-1));
		MenuItem plain = new MenuItem("plain");
		MenuItem button = new MenuItem("button");
		button.type = 1;
		MenuItem check = new MenuItem("check");
		check.type = 2;
		menu.addItem(plain);
		menu.addItem(button);
		menu.addItem(check);
		assertFalse("no owner, no action", menu.handleKey(-5));
		menu.setOwner(owner);

		// Fire on the plain item reports 1, and up at the first item is not consumed.
		assertTrue(menu.handleKey(-5));
		assertFalse(menu.handleKey(-1));
		assertTrue(menu.handleKey(-2));
		assertSame(button, menu.getSelected());
		// Fire on the button item (type 1) reports 3, and down at the last item is not consumed.
		assertTrue(menu.handleKey(-5));
		assertTrue(menu.handleKey(-2));
		assertFalse(menu.handleKey(-2));
		// Fire on the check item (type 2) flips its state from 0 to 1 and back, reporting 3 each
		// time; -11 then reports 2.
		assertTrue(menu.handleKey(-5));
		assertEquals(1, check.state);
		assertTrue(menu.handleKey(-5));
		assertEquals(0, check.state);
		assertTrue(menu.handleKey(-11));
		// The expected sequence is plain 1, button 3, check 3, check 3, then 2 for -11.
		assertEquals(java.util.Arrays.asList(1, 3, 3, 3, 2), owner.actions);

		menu.clear();
		assertNull(menu.getSelected());
		// After clear there is no selection, yet fire still reports 1 to the owner.
		assertTrue(menu.handleKey(-5));
		assertEquals(1, (int) owner.actions.get(owner.actions.size() - 1));
	}

	@Test
	public void aScrolledMenuDrawsTheSelectedRowWhole() {
		Image image = Image.createImage(100, 300);
		Graphics g = image.getGraphics();
		// Heights come from the font's line height, so the check does not depend on a fixed pixel
		// size.
		int lh = g.getFont().getHeight();
		MenuScreen menu = new MenuScreen();
		menu.setWidth(100);
		menu.setHeight(5 * lh);
		for (int i = 0; i < 10; i++) {
			menu.addItem(new MenuItem("item " + i));
		}
		// Nine presses down select the last of ten items, index 9. With room for five rows, the
		// first row shown is 5, and the selected row is the fifth, ending at 5 × lh − 1.
		for (int i = 0; i < 9; i++) {
			menu.handleKey(-2);
		}
		menu.paint(g);
		assertEquals(5, (int) Phone.field(menu, "scrollTop"));
		int[] row = new int[1];
		// The last pixel row inside the menu carries the highlight, so the selected row is drawn
		// whole, while the row just below it does not.
		image.getRGB(row, 0, 1, 60, 5 * lh - 1, 1, 1);
		assertEquals(Theme.getInstance().highlightBackground, row[0] & 0xffffff);
		image.getRGB(row, 0, 1, 60, 5 * lh, 1, 1);
		assertTrue((row[0] & 0xffffff) != Theme.getInstance().highlightBackground);
	}

	@Test
	public void aTextItemIsEditedInThePhonesTextBox() {
		Recorder owner = new Recorder();
		MenuScreen menu = new MenuScreen();
		MenuItem text = new MenuItem("old");
		// A type 3 item is edited in a TextBox: fire reports 3, and closing the box reports 4.
		text.type = 3;
		menu.addItem(text);
		menu.setOwner(owner);
		assertTrue(menu.handleKey(-5));
		// Ok copies the text into the label, and the display returns to the demo canvas.
		Phone.type("new", "Ok");
		assertEquals("new", text.getLabel());
		assertSame(canvas, Phone.current());

		menu.handleKey(-5);
		// Cancel keeps the old label but still reports 4.
		Phone.type("dropped", "Cancel");
		assertEquals("new", text.getLabel());
		assertEquals(java.util.Arrays.asList(3, 4, 3, 4), owner.actions);
	}

	@Test
	public void aTextInputWidgetKeepsWhatIsTyped() {
		Recorder owner = new Recorder();
		TextInputItem input = new TextInputItem(null);
		input.setOwner(owner);
		// Fire opens the box but returns false, and afterwards the owner has one action, 1, from
		// Ok.
		assertFalse(input.handleKey(-5));
		Phone.type("abc", "Ok");
		assertEquals("abc", input.getText());
		assertEquals(java.util.Arrays.asList(1), owner.actions);

		// A default longer than the box's 20 characters opens whole.
		TextInputItem longer = new TextInputItem("twenty-one characters");
		// "twenty-one characters" is 21 characters long, one more than the box size; the box still
		// opens with the whole text.
		longer.handleKey(-5);
		Phone.waitFor("the text box", () -> Phone.current() instanceof TextBox);
		assertEquals("twenty-one characters", ((TextBox) Phone.current()).getString());
		Phone.type("short", "Ok");
		assertEquals("short", longer.getText());
	}

	@Test
	public void backShowsTheScreenUnderTheTop() {
		DisplayManager screens = DisplayManager.getInstance();
		TextBox box = new TextBox("Input", "", 5, 0);
		// After show(box) and show(canvas) the latest two screens are the box and the canvas. The
		// first restore shows the box, and the second shows what was under the box, the demo
		// canvas.
		screens.show(box);
		screens.show(canvas);
		screens.restore();
		// The display switches after restore returns, so the test waits for it.
		Phone.waitFor("the box under the top", () -> Phone.current() == box);
		screens.restore();
		Phone.waitFor("the demo", () -> Phone.current() == canvas);
	}
}
