/*
 * A MIDlet that loads the shared images, builds a canvas with one panel holding a file browser,
 * and shows that panel when started. Every action the browser reports is printed by an
 * ActionLogger. The constructor does all the setup, and startApp only displays the result.
 */
package org.calrovio.mgui.test;

import javax.microedition.midlet.MIDlet;

import org.calrovio.mgui.DisplayManager;
import org.calrovio.mgui.ImageLoader;
import org.calrovio.mgui.MainCanvas;

import unnamed.FileBrowser;

public class FileDialogTest extends MIDlet {
    private MainCanvas screen;

    public FileDialogTest() {
        // A failure to load the images is only printed, and construction goes on without them.
        try {
            ImageLoader.getInstance().loadElements();
        } catch (Throwable error) {
            System.out.println("ImageElements Error: " + error.getMessage());
            error.printStackTrace();
        }

        ActionLogger actionLogger = new ActionLogger();

        // The display manager is given the MIDlet before the canvas is built, and before startApp
        // calls show.
        DisplayManager.getInstance().setMidlet(this);
        screen = new MainCanvas();
        screen.addPanel();

        // A null path with canStore false lists the file system roots and adds no Store Here
        // entry.
        FileBrowser fileDialog = new FileBrowser(null, false);
        fileDialog.setOwner(actionLogger);

        screen.getPanel(0).addWidget(fileDialog);
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // Panel 0 is the one the constructor added and filled with the browser.
        screen.showPanel(0);
        DisplayManager.getInstance().show(screen);
    }
}
