package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts a MIDlet of the suite in MicroEmulator, headless, with the system class loader, so a test
 * reaches the same classes and singletons as the running program; then works it as a user would.
 */
final class Phone {
	private Phone() {
	}

	/** Starts the MIDlet (record stores in memory) and waits for its first screen. */
	static Displayable start(String midletClass, String... options) {
		// With the system class loader, the MIDlet shares classes and static singletons with the
		// test.
		List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
		args.addAll(Arrays.asList(options));
		args.add(midletClass);
		Headless.main(args.toArray(new String[0]));
		// The first screen can appear after main returns, so the display is polled for it.
		waitFor("the first screen", () -> MIDletBridge.getCurrentMIDlet() != null && current() != null);
		return current();
	}

	static Displayable current() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 50 ms and gives up after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt during the wait fails the test.
				throw new AssertionError(e);
			}
		}
	}

	/** A private field of the program, read as the screen shows it. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			// Superclasses are searched too, from the owner's own class upward, so a shadowing
			// field in a subclass is found first.
			for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						// The cast is unchecked: a wrong T fails at the caller's assignment.
						return (T) f.get(owner);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}

	/**
	 * Presses and releases each key through the emulator's own key path, then waits until its event
	 * thread has handled them: a key handler that throws stops that thread, as on the phone.
	 */
	static void keys(int... codes) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int code : codes) {
			display.keyPressed(code);
			display.keyReleased(code);
		}
		EventDispatcher events = field(Display.getDisplay(MIDletBridge.getCurrentMIDlet()), "eventDispatcher");
		CountDownLatch handled = new CountDownLatch(1);
		// The latch task is queued behind the keys, so its countdown shows the keys were handled
		// first.
		events.put(handled::countDown);
		try {
			// If a key handler has stopped the event thread, the latch never falls and the test
			// fails after 10 s.
			if (!handled.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the phone's event thread no longer runs");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Moves a menu's selection with the arrow keys to the item, or to the first item of that label, and selects it. */
	static void choose(MenuScreen menu, Object item) {
		List<Object> items = new ArrayList<Object>((Vector<?>) field(menu, "items"));
		int target = 0;
		// An item is matched by identity or by label. An item that is absent runs the index past
		// the end.
		while (items.get(target) != item && !((MenuItem) items.get(target)).getLabel().equals(item)) {
			target++;
		}
		// The menu moves one step per key (-1 up, -2 down), then -5 selects.
		for (int at = field(menu, "selected"); at != target; at += at < target ? 1 : -1) {
			keys(at < target ? -2 : -1);
		}
		keys(-5);
	}

	/** The label on the progress bar of the dashboard, or null when it shows none. */
	static String progress(Displayable canvas) {
		ProgressBar bar = field(canvas, "progressBar");
		return bar == null ? null : (String) field(bar, "label");
	}

	/** The labels of a menu's items, in order. */
	static List<String> labels(MenuScreen menu) {
		List<String> out = new ArrayList<String>();
		// A copy first: a file listing may be refilling the menu.
		for (Object item : new ArrayList<Object>((Vector<?>) field(menu, "items"))) {
			out.add(((MenuItem) item).getLabel());
		}
		return out;
	}

	/** Opens each entry of a file browser in turn, waiting for each folder's listing. */
	static void browse(FileBrowser browser, String... entries) {
		for (String entry : entries) {
			// Cancel must be listed as well before the entry is chosen.
			waitFor("entry " + entry, () -> labels(browser).contains(entry) && labels(browser).contains("Cancel"));
			String folder = browser.getCurrentPath();
			choose(browser, entry);
			// The last entry is a file, and opening it changes no folder.
			if (entry != entries[entries.length - 1]) {
				waitFor("folder " + entry, () -> browser.getCurrentPath() != folder);
			}
		}
	}

	/** Types into the phone's text box that is on the display, then presses its command. */
	static void type(String text, String commandLabel) {
		waitFor("the text box", () -> current() instanceof TextBox);
		TextBox box = (TextBox) current();
		box.setString(text);
		press(box, commandLabel);
		waitFor("the text box to close", () -> current() != box);
	}

	static void press(Displayable screen, String commandLabel) {
		try {
			// These members of Displayable are not public. The command goes straight to the
			// listener, not through a key.
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			listener.setAccessible(true);
			for (Object c : (Vector<?>) commands.invoke(screen)) {
				if (((Command) c).getLabel().equals(commandLabel)) {
					((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no command " + commandLabel);
	}

	/** Paints a screen into an image of the display's size and tells how many pixels differ from the first. */
	static int paint(Screen screen) {
		// The image has the display's 176 x 220 size. A result of 0 means every pixel matches the
		// top-left one, so nothing is drawn.
		Image image = Image.createImage(176, 220);
		Graphics g = image.getGraphics();
		screen.setSize(176, 220);
		screen.paint(g);
		int[] pixels = new int[176 * 220];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
		int differing = 0;
		for (int p : pixels) {
			if (p != pixels[0]) {
				differing++;
			}
		}
		return differing;
	}
}
