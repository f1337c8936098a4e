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
		List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
		args.addAll(Arrays.asList(options));
		args.add(midletClass);
		Headless.main(args.toArray(new String[0]));
		waitFor("the first screen", () -> MIDletBridge.getCurrentMIDlet() != null && current() != null);
		return current();
	}

	static Displayable current() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A private field of the program, read as the screen shows it. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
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
		events.put(handled::countDown);
		try {
			if (!handled.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the phone's event thread no longer runs");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Moves a menu's selection with the arrow keys to the item, or to the first item of that label,
	 * then selects it.
	 */
	static void choose(MenuScreen menu, Object item) {
		for (int i = 0; i < 30; i++) {
			keys(-1);
		}
		for (int i = 0; menu.getSelected() != item && !menu.getSelected().getLabel().equals(item); i++) {
			if (i > 30) {
				throw new AssertionError("no item " + item);
			}
			keys(-2);
		}
		keys(-5);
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
