/*
 * Keeps a stack of the screens shown on one MIDlet's Display. show pushes a screen and makes it
 * current; restore pops the top screen and shows the one beneath it, or clears the display when
 * none remain. setMidlet must run before show, restore or flash, because they all use the display
 * it sets.
 */
package org.calrovio.mgui;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class DisplayManager {

    private Vector screens = new Vector();

    private Display display;

    public DisplayManager() {
    }

    public final void setMidlet(MIDlet midlet) {
        display = Display.getDisplay(midlet);
    }

    public final void show(Displayable displayable) {
        screens.addElement(displayable);
        display.setCurrent(displayable);
    }

    /**
     * Drops the top screen. With an empty stack it asks for a null current screen, which may
     * throw; that error is only logged.
     */
    public final void restore() {
        if (screens.size() > 0) {
            screens.removeElementAt(screens.size() - 1);
        }
        if (screens.size() > 0) {
            display.setCurrent((Displayable) screens.lastElement());
        } else {
        	try {
        		display.setCurrent(null);
        	} catch (Exception ex) {
        		System.out.println("Unable to set display to null (minimize): " + ex.getMessage());
        	}
        }
    }

    private static DisplayManager instance;
    
    public static DisplayManager getInstance() {
    	if (instance == null) {
    		instance = new DisplayManager();
    	}
    	return instance;
    }

	public final void clearStack() {
		screens.removeAllElements();
	}

	public final boolean flash(int flashInterval) {
		return display.flashBacklight(1);
	}
}
