/*
 * Demo MIDlet that builds one MainCanvas panel of sample widgets (text inputs, a progress bar, two
 * menus and labels) and shows it on start. The constructor fills the panel, and startApp lays it
 * out and pushes the canvas onto the DisplayManager stack.
 */
package org.calrovio.mgui;

import javax.microedition.midlet.MIDlet;

import org.calrovio.mgui.test.ActionLogger;

import unnamed.MenuItem;
import unnamed.MenuScreen;
import unnamed.ProgressBar;
import unnamed.TextInputItem;
import unnamed.TextLabel;

public class Test extends MIDlet {
    private MainCanvas canvas;

    public Test() {
        // Setup Components
        try {
        	// Any throwable here is only logged, so construction continues.
        	ImageLoader.getInstance().loadElements();
        } catch (Throwable t) {
        	System.out.println("ImageElements Error: " + t.getMessage());
        	t.printStackTrace();
        }
        
        ActionLogger logger = new ActionLogger();
        
        // Setup windowing system
        // pass midlet to display manager
        DisplayManager.getInstance().setMidlet(this);
        
        // initialize main screen & panel
        canvas = new MainCanvas();
        // The returned index is ignored; the panel is reached below as getPanel(0).
        canvas.addPanel();

        // create menu screen
        MenuScreen menu = new MenuScreen();
        MenuItem item;
        
        ProgressBar pbar = new ProgressBar();
        pbar.setLabel("PROG-BAR");
        pbar.setValue(50);
        
        // This input field is the first widget added, so it takes focus if it reports ready.
        canvas.getPanel(0).addWidget(new TextInputItem("InputField 0"));

        canvas.getPanel(0).addWidget(pbar);
        
        // dynamically generate menu
        for (int i=0; i<2; i++) {
        	item = new MenuItem("Test " + i);
        	item.type = 3;
        	// set every 3rd as active
        	if ((i%3) == 0) {
        		// With two items, i % 3 is 0 only for i = 0, so only "Test 0" gets state 1.
        		item.state = 1;
        	}
        	menu.addItem(item);
        }
        
        // Both menus report to the same logger.
        menu.setOwner(logger);
        
        canvas.getPanel(0).addWidget(menu);
        
        
        menu = new MenuScreen();
        menu.addItem(new MenuItem("List2a"));
        menu.addItem(new MenuItem("List2b"));
        menu.addItem(new MenuItem("List2c"));
        menu.addItem(new MenuItem("List2d"));
        menu.addItem(new MenuItem("List2e"));
        
        menu.setOwner(logger);
        
        canvas.getPanel(0).addWidget(menu);

        
        TextLabel textLabel = new TextLabel("Test-Label 1");
        canvas.getPanel(0).addWidget(textLabel);
        textLabel = new TextLabel("Test-Label 2");
        canvas.getPanel(0).addWidget(textLabel);
        textLabel = new TextLabel("Test-Label 3");
        canvas.getPanel(0).addWidget(textLabel);

        canvas.getPanel(0).addWidget(new TextInputItem("InputField 1"));
        canvas.getPanel(0).addWidget(new TextInputItem("InputField 2"));
    }

    protected void destroyApp(boolean arg0) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        canvas.showPanel(0);
        // showPanel runs first, so the panel is laid out and painted before the canvas becomes
        // current.
        DisplayManager.getInstance().show(canvas);
    }
}
