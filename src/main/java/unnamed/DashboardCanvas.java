/*
 * Runs a full-screen game canvas that owns a set of screens, switches between them on key and
 * pointer input, and repaints them on its own thread. The constructor loads a tinted status image
 * and three digit fonts, builds the model and every screen, shows the splash screen, and then
 * starts the model and the render loop. Each pass of the loop paints the current screen, any menu
 * overlay, a status footer and any progress overlay. It then waits on the shared lock for up to
 * three seconds, and wakeRenderer can cut that wait short. Menus opened as overlays report back
 * through onAction, which updates and saves the shared settings.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.calrovio.aero.DeviceLight;
import org.calrovio.mgui.DisplayManager;
import org.calrovio.mgui.FocusPanel;
import org.calrovio.mgui.ImageLoader;
import org.calrovio.mgui.ItemListener;

/**
 * The main display canvas that renders the current screen, overlays and the status bar.
 */
public final class DashboardCanvas extends GameCanvas implements Runnable, ItemListener {
    /** Lock for synchronization */
    private Object lock = new Object();
    
    /** Screen Width */
    private int width;
    /** Screen Height */
    private int height;
    /** The Locator Model */
    private GpsReader model;
    /** The GPS Source */
    private String gpsSource;
    /** Gfx Context */
    private Graphics graphics;
    
    /** The Extended Device UI Controller */
    private DeviceLight extendedUi;
    
    
    /** Last Key */
    private LastKeyOverlay lastKeyScreen;    
    /** Debug Screen */
    private DebugScreen debugScreen;
    /** Map Screen */
    private MapScreen mapScreen;
    private GpsLoggerScreen loggerScreen;
    private TimeLogScreen timeLogScreen;
    private ApproachScreen approachScreen;
    private MapCanvas rasterMapScreen;
    /** Splash Screen */
    private SplashCanvas splashScreen;
    private DensityAltitudeScreen densityAltitudeScreen;
    /** Current Screen */
    private Screen currentScreen;
    /** Main menu */
    private MenuScreen menu;
    
    
    /** Extra Menu Panel */
    private FocusPanel overlayMenu = null;
    /** Config Form */
    private MenuScreen configForm;
    /** Username Field */
    private MenuItem usernameField;
    /** Password Field */
    private MenuItem passwordField;
    /** Interval Field */
    private MenuItem intervalField;
    /** Latitude Field */
    private MenuItem latitudeField;
    /** Longitude Field */
    private MenuItem longitudeField;
    
    
    /** Flash Enable Menu Item */
    private MenuItem flashMenuItem;
    
    /** Progress Overlay */
    private FocusPanel progressOverlay = null;
    
    /** Progress Bar */
    private ProgressBar progressBar = null;
    
    /** Altitude String */
    private String altitudeText = "";
    /** Altitude Update Time*/
    private long altitudeTime = 0;
    
    /** Shared Config */
    private AppConfig settings;
    
    /** The Status Image */
    private Image statusImage;
    
    /** Small Font */
    private DigitRenderer smallFont;
    /** Medium Font */
    private DigitRenderer mediumFont;
    /** Large Font */
    private DigitRenderer largeFont;
    

    /** Update screen size on modification */
    private void updateViewSize() {
        // Caches the size for setScreen and the render loop, which read these fields instead of
        // calling getWidth and getHeight.
        width = getWidth();
        height = getHeight();
        // The null check lets this run even when settings has not been assigned yet.
        if (settings != null) {
            settings.requestRepaint();
        }
    }
    
    /**
     * Creates the canvas and starts the render thread
     * @param gpsSource The GPS source
     */
    public DashboardCanvas(final String gpsSource) {
        // Passing false keeps normal key events flowing, so keyPressed is called for every key.
        super(false);        
        this.gpsSource = gpsSource;
        settings = AppConfig.getInstance();
        settings.setCanvas(this);
        setFullScreenMode(true);
        // This is the canvas's off-screen buffer; run draws into it and flushGraphics shows it. It
        // is fetched after switching to full screen.
        graphics = getGraphics();   
        updateViewSize();
        
        /* Load status image and fonts */
        try {
            final TintedImage img = new TintedImage(Image.createImage("/status/StatusScreen.png"));
            // tint scales shadowColor by each pixel's red value and highlightColor by its green
            // value, adds the two, and drops the blue channel. The third argument is not read.
            img.tint(settings.shadowColor, settings.highlightColor, 0);
            statusImage = img.toImage();
            // The footer height is reused when the main menu panel is sized, so the panel stops
            // above the status graphic.
            settings.footerHeight = statusImage.getHeight();
            
            
            smallFont = new DigitRenderer("/status/Font12Pt.png", 
                    settings.highlightColor, 
                    settings.shadowColor);
            
            mediumFont = new DigitRenderer("/status/Font16Pt.png",
                    settings.highlightColor, 
                    settings.shadowColor);
            
            largeFont = new DigitRenderer("/status/Font22Pt.png",
                    settings.highlightColor, 
                    settings.shadowColor);
            
            
        } catch (final IOException e) {
            // If loading fails, statusImage stays null and run skips the graphic footer on wide
            // screens.
            System.out.println("Unable to open StatusImage: " + e.getMessage());
        }
        
        
        // Create Model
        model = new GpsReader(gpsSource, lock);
        
        // Load Images
        try {
            // Image loading errors of any kind are only logged, and construction continues.
            ImageLoader.getInstance().loadElements();
        } catch (final Throwable t) {
            System.out.println("Error loading Images: " + t);
            t.printStackTrace();
        }// end try
        
        // Flash Menu Item
        flashMenuItem = new MenuItem("Flash-Display", new Integer(4));
        // state 1 or 0 mirrors the saved flash setting. run reads this state on every pass to
        // decide whether to blink, and onAction case 4 saves it.
        flashMenuItem.type = 2;
        if(settings.isFlashEnabled()) {
            flashMenuItem.state = 1;
        } else {
            flashMenuItem.state = 0;
        }// end if

        // Every screen is built once here around the same model. The Bluetooth setup screen is the
        // exception and is created on demand in onAction.
        timeLogScreen = new TimeLogScreen(model);
        approachScreen = new ApproachScreen(model);
        densityAltitudeScreen = new DensityAltitudeScreen(model);
        splashScreen = new SplashCanvas();
        debugScreen = new DebugScreen(model, gpsSource);
        mapScreen = new MapScreen(model);
        loggerScreen = new GpsLoggerScreen(model);
        
        rasterMapScreen = new MapCanvas(model);
        
        lastKeyScreen = new LastKeyOverlay();
        // A current screen must exist before the render thread starts, because run paints
        // currentScreen directly. setScreen relies on updateViewSize having filled width and
        // height.
        setScreen(splashScreen);
        
        
        // The model is started only after all screens that read it exist.
        model.start();
        
        final Thread t = new Thread(this);
        t.start();        
        
        // Try to Load Extended UI
        try {
            // Throwable is caught so a device without this class or its support falls back to
            // null. run then uses DisplayManager.flash in its place.
            extendedUi = new DeviceLight();
        } catch (Throwable e) {
            extendedUi = null;
            System.out.println("Warning: No Extended UI available");
        }
    } // end constructor
    
    /**
     * Return to the default screen.
     */
    public void showDefaultScreen() {
        setScreen(mapScreen);
    }// end showDefaultScreen() 
    
    /**
     * Recomputes the density-altitude text at most once every 10000 ms. Because altitudeTime
     * starts at 0, the first call always computes. Example: with a fix at 3000 m, 3000 * 3.28084
     * gives 9842 ft, and that value goes into withAltitude. Between recomputes the old text is
     * kept.
     */
    private void updateAltitude() {
        // Update Altitude
        if(System.currentTimeMillis() - altitudeTime > 10000) {
            altitudeTime = System.currentTimeMillis();
            
            final Atmosphere saved = settings.getAtmosphere();
            final GpsFix position = model.getPosition();
            if(saved != null && position != null) {
                final Atmosphere atmosphere;
                atmosphere = saved.withAltitude((int)(position.altitude * 3.28084F));
                altitudeText = Integer.toString((int)atmosphere.densityAltitude);
            } else {
                altitudeText = "";
            }// end if
        }// end if
    }
    
    /**
     * Render now please.
     */
    public void wakeRenderer() {
        // Wakes the render loop, which otherwise sleeps in lock.wait for up to three seconds.
        GeoUtils.wakeAll(lock);
    }// end wakeRenderer
    
    public void pointerPressed(int x, int y) {
        // A tap in the bottom 30 px becomes a key press: the left half sends -6 and the right half
        // sends -7. On a 240-wide screen, a tap at x=100 sends -6. If no overlay or screen
        // consumes -7, it toggles the main menu.
        if(y > getHeight() - 30) {
            if(x < getWidth() / 2) {
                keyPressed(-6);
            } else {
                keyPressed(-7);
            }// end if
        } else {
            currentScreen.pointerPressed(x, y);
        }// end if
    }// end pointerPressed
    
    /**
     * A repaint is requested only while the current screen reports itself busy.
     */
    public void pointerReleased(int x, int y) {
        if(currentScreen.isBusy()) {
            wakeRenderer();
        }// end if
    }// end pointerReleased
    
    /**
     * Forwards drag coordinates to the screen's pointerReleased method and repaints only when that
     * call returns true.
     */
    public void pointerDragged(int x, int y) {
        if(currentScreen.pointerReleased(x, y)) {
            wakeRenderer();
        }// end if
    }// end pointerDragged
    
    /**
     * A null target is ignored, so the current screen stays active.
     */
    private void setScreen(final Screen target) {
        if(target == null) {
            return;
        }// end if
        
        if(currentScreen != null) {
            // The old screen is stopped before the new one is sized and started, so only one
            // screen is running at a time.
            currentScreen.stop();
        }// end if
        target.setSize(width, height);
        target.start();
        currentScreen = target;
    }// end setScreen()
    
    public void keyPressed(final int keyCode) {
        // The raw code is recorded before translation, so the last-key screen shows what the
        // device sent.
        lastKeyScreen.lastKey = keyCode;
        int translated = keyCode;
        
        // Map device specific codes to the common navigation keys
        switch(keyCode) {
            case Canvas.RIGHT:
            case -57380:
                translated = -4;
                break;
            case Canvas.LEFT:
            case -57379:
                translated = -3;
                break;
            case Canvas.DOWN:
            case -57378:
                translated = -2;
                break;
            case Canvas.UP:
            case -57377:
                translated = -1;
                break;
            case 13:
            case -8:
                translated = -5;
                break;
            case 'a':
            case 57345:
                translated = -6;
                break;
            case 57346:
                translated = -7;
                break;
        }// end switch
        
        // Keys are offered first to an open overlay, then to the current screen, and only then to
        // the global shortcuts. Whichever layer consumes the key triggers a repaint and ends the
        // handling.
        if(overlayMenu != null && overlayMenu.handleKey(translated)) {
            wakeRenderer();
            return;
        } else if(currentScreen.handleKey(translated)) {
            wakeRenderer();
            return;
        } else {
            switch(translated) {
                case 'x':
                case -7:
                    // 'x' or -7 toggles the menu: an open overlay is closed, otherwise a new menu
                    // panel is built. The panel is inset 20 px on the left, right and top, and
                    // ends 20 px above the footer.
                    if(overlayMenu != null) {
                        clearOverlays();
                    } else {
                        clearOverlays();
                        
                        final FocusPanel panel = new FocusPanel();
                        panel.setParent(AppConfig.getInstance());
                        panel.setWidth(getWidth() - 40);
                        panel.setHeight(getHeight() - settings.footerHeight - 40);
                        panel.setX(20);
                        panel.setY(20);
                        // Each item's Integer data is the command id that onAction switches on.
                        // "Cancel" (2) has no case there and falls to the default, which closes
                        // the overlay.
                        menu = new MenuScreen();
                        menu.addItem(flashMenuItem);
                        menu.addItem(new MenuItem("About / Help", new Integer(6)));
                        menu.addItem(new MenuItem("Config", new Integer(3)));
                        menu.addItem(new MenuItem("GPS-Setup", new Integer(5)));
                        menu.addItem(new MenuItem("Cancel", new Integer(2)));
                        menu.addItem(new MenuItem("Exit", new Integer(1)));
                        // Registering this canvas as owner routes menu actions to onAction.
                        menu.setOwner(this);
                        panel.addWidget(menu);
                        panel.layout();
                        overlayMenu = panel;
                    }// end if
                    break;
                case Canvas.KEY_NUM0:
                    setScreen(splashScreen);
                    break;
                case Canvas.KEY_NUM1:
                case 'q':
                    setScreen(mapScreen);
                    break;
                case Canvas.KEY_NUM2:
                case 'w':
                    setScreen(rasterMapScreen);
                    break;
                case Canvas.KEY_NUM3:
                case 'e':
                    setScreen(loggerScreen);
                    break;
                case Canvas.KEY_NUM4:
                case 'r':
                    setScreen(timeLogScreen);
                    break;
                case Canvas.KEY_NUM5:
                case 't':
                    setScreen(debugScreen);
                    break;
                case Canvas.KEY_NUM6:
                case 'y':
                case 'z':
                    setScreen(lastKeyScreen);
                    break;
                case Canvas.KEY_NUM7:
                case 'u':
                    setScreen(approachScreen);
                    break;
                case Canvas.KEY_NUM8:
                case 'i':
                    setScreen(densityAltitudeScreen);
                    break;
                
                // Only an upper-case 'E' exits the app; 'e' opens the logger screen.
                case 'E':
                    AppConfig.exitApp();
                    break;
            }// end switch            
        }// end if
        
        
        // A repaint is requested even when no handler or shortcut matched.
        wakeRenderer();
    }// end keyPressed()
    
    /**
     * Perform repeated render actions in an endless loop
     */
    public void run() {
        // active is never cleared in this loop, so rendering continues as long as the thread runs.
        boolean active = true;
        boolean blink = false;
        while(active) {            
            try {
                // All drawing goes to the buffer graphics and becomes visible only at
                // flushGraphics after the try block.
                final Graphics g = graphics;
                // Screens can leave a translation or clip behind, so the origin and clip are reset
                // before each layer.
                resetClip(g);                
                currentScreen.paint(g);
                if(overlayMenu != null) {
                    try {
                        // Overlay paint errors are caught here so the footer, the progress bar and
                        // the flush still happen.
                        overlayMenu.paint(g);
                    } catch (final Throwable t) {
                        System.out.println("Warning: Error in DawComponent: " + t.getMessage());
                        t.printStackTrace();
                    }// end try
                    resetClip(g);
                }// end if
                
                // Overlay Controls
                if(width >= 240) {
                    // Screens at least 240 px wide get the image footer. Narrower screens get the
                    // two text rows below.
                    final GpsFix position = model.getPosition();
                    final ScreenPoint sLast = model.getLast();
                    
                    // The image footer is drawn only when the status image loaded and both a
                    // position and a last point exist. Otherwise nothing is drawn in its place.
                    if(statusImage != null && position != null && sLast != null) {
                        updateAltitude();
                        
                        
                        // The footer is anchored at the bottom and centred horizontally. For
                        // example, width 320 and image width 240 give offsetX 40. All text offsets
                        // below are relative to the image's top-left corner.
                        final int statusY = height - statusImage.getHeight();
                        final int offsetX = (width - statusImage.getWidth()) / 2;
                        
                        final StringBuffer tmpBuffer = new StringBuffer();
                        
                        // Draw Background Image
                        g.drawImage(statusImage, offsetX, statusY, 0);
                        
                        // Draw Numbers
                        if(position.satellites == -100) {
                            // A satellite count of -100 shows as "1" here, while the text footer
                            // shows it as "?".
                            mediumFont.drawText(g, offsetX + 225, statusY + 5, "1");
                        } else {
                            mediumFont.drawText(g, offsetX + 225, statusY + 5, Integer.toString(position.satellites));
                        }// end if
                        
                        // Builds the fix time as three two-digit fields joined by colons.
                        GeoUtils.appendPadded(tmpBuffer, position.hours, 2);
                        tmpBuffer.append(":");                        
                        GeoUtils.appendPadded(tmpBuffer, position.minutes, 2);
                        tmpBuffer.append(":");
                        GeoUtils.appendPadded(tmpBuffer, position.seconds, 2);
                        smallFont.drawText(g, offsetX + 188, statusY + 32 + 5, tmpBuffer.toString());

                        // The atmosphere is read without a null check, unlike in updateAltitude.
                        smallFont.drawAligned(g, offsetX + 176, statusY + 32 + 5, Integer.toString((int)settings.getAtmosphere().pressure), 1);
                            
                            
                    
                        largeFont.drawAligned(g, offsetX + 120, statusY + 43 + 5, Integer.toString((int)sLast.course), 3);
                        largeFont.drawAligned(g, offsetX + 131, statusY + 20 + 5, Integer.toString((int)sLast.speed), 3);
                    
                        // The flight level comes from the fix altitude and the saved atmosphere
                        // pressure.
                        final String flightLevel = Integer.toString((int)GeoUtils.flightLevel(position.altitude, settings.getAtmosphere().pressure));
                        
                        largeFont.drawAligned(g, offsetX + 193, statusY + 20 + 5, flightLevel, 3);
                        
                        // The altitude is converted to feet and truncated. For example, 1000
                        // becomes 3280.
                        mediumFont.drawAligned(g, offsetX + 70, statusY + 43 + 5, Integer.toString((int)(position.altitude * 3.28084F)), 3);
                        
                        // Shows the cached density-altitude text, which is empty when no saved
                        // atmosphere or position existed at the last recompute.
                        mediumFont.drawAligned(g, offsetX + 70, statusY + 20 + 5, altitudeText, 3);
                    }// end if
                    
                    
                } else {
                    // Narrow screens use two text rows, each one default-font line tall, stacked
                    // at the bottom edge.
                    final StringBuffer tmpBuffer = new StringBuffer(10);
                    final int fontHeight = g.getFont().getHeight();
                    
                    // Update Altitude
                    updateAltitude();
                    
                    // Draw Background
                    g.setColor(settings.colors.background);
                    // Each row's background is filled before its text is drawn, so the previous
                    // frame's text does not show through.
                    g.fillRect(0, height - fontHeight, width, fontHeight);
                    // Draw Foreground
                    g.setColor(settings.colors.foreground);
                    
                    final GpsFix position = model.getPosition();
                    final ScreenPoint sLast = model.getLast();
                    final String timeString;
                    final String satCount;
                    final String course;
                    final String speed;
                        
                    if (position == null) {
                        satCount = "-";
                        // When there is no fix, the time slot shows "--:--:--" and the count slot
                        // shows "-".
                        timeString = "--:--:--";
                    } else {
                        if(position.satellites == -100) {
                            satCount = "?";
                        } else {
                            // A "+" follows the count when fixQuality is above 1. For example, 7
                            // satellites at quality 2 show as "7+".
                            satCount = Integer.toString(position.satellites) + (position.fixQuality > 1 ? "+" : "");
                        }// end if
                        GeoUtils.appendPadded(tmpBuffer, position.hours, 2);
                        tmpBuffer.append(":");                        
                        GeoUtils.appendPadded(tmpBuffer, position.minutes, 2);
                        tmpBuffer.append(":");
                        GeoUtils.appendPadded(tmpBuffer, position.seconds, 2);
                        timeString = tmpBuffer.toString();
                    }// end if
                        
                        
                    if(sLast == null) {
                            course = "-";
                            speed = "-";
                        } else {
                            course = Integer.toString((int)sLast.course);
                            // A trailing "+" marks a speed the receiver reported, not one derived.
                            speed = Integer.toString((int)sLast.speed) + (sLast.derived ? "" : "+");
                    }// end if                   
                        
                    // The left-aligned summary and the right-aligned time share the bottom row.
                    g.drawString("S: " + satCount + " TC: " + course + " GS: " + speed, 0, height, Graphics.BOTTOM | Graphics.LEFT);
                        
                    g.drawString(timeString, width, height, Graphics.BOTTOM | Graphics.RIGHT);
                    
                    // Draw Background
                    g.setColor(settings.colors.background);
                    // The second row sits directly above the first.
                    g.fillRect(0, height - fontHeight - fontHeight, width, fontHeight);
                    // Draw Foreground
                    g.setColor(settings.colors.foreground);
                    
                    final String alt;
                    String flightLevel;
                    if(position != null) {
                        // Example: an altitude of 1000 gives 3280 * 1 = "3280ft" after the 3.28084
                        // scaling and truncation.
                        alt = (int)(position.altitude * 3.28084F) + "ft";
                        
                        final float level = GeoUtils.flightLevel(position.altitude, settings.getAtmosphere().pressure);
                        flightLevel = Integer.toString((int)level);
                        // Values from 0 to 9 are given a leading zero, so 5 shows as "05".
                        if(level >= 0 && level < 10) {
                            flightLevel = "0" + flightLevel;
                        }// end if
                    } else {
                        alt = "-";
                        flightLevel = "-";
                        // Without a position, the density-altitude text is forced to "-" for this
                        // and later frames until updateAltitude next replaces it.
                        altitudeText = "-";
                    }// end if
                    
                    // Example output: "A:3280ft FL 05 DA:3500".
                    g.drawString("A:" + alt + " FL " + flightLevel + " DA:" + altitudeText, 0, height - fontHeight, Graphics.BOTTOM | Graphics.LEFT);
                }// end if
                
                
                // The progress overlay is painted last, so it covers everything else.
                if(progressOverlay != null) {
                    progressOverlay.paint(g);
                    resetClip(g);
                }// end if            
                
                // Blink
                blink = flashMenuItem.state != 0;
                if(blink) {
                    if(extendedUi != null) {
                        extendedUi.setLight(50);
                    } else {
                        DisplayManager.getInstance().flash(1);
                    }// end if
                }// end if
            } catch (final Exception e) {
                // Only Exception is caught, so a failed frame is logged and still flushed. An
                // Error thrown here leaves the loop and ends the thread.
                System.out.println("Error In Draw: " + e.getMessage());
                e.printStackTrace();
            }// end try
            
            // Render
            flushGraphics();
            // Sleep
            try {
                synchronized (lock) {
                    // The wait ends after 3000 ms or sooner when woken through this lock, which
                    // sets the slowest repaint rate at one frame every three seconds.
                    lock.wait(3000L);
                }// end synchronized
            } catch (final Exception e) {
                // Ignore this
            }// end try
        }// end loop
    }// end run

    

    
    /**
     * Called after change of screen mode.
     * @param width new width
     * @param height new height
     */
    public void sizeChanged(final int width, final int height) {
        // The cached size is taken from getWidth and getHeight. The parameters are used only to
        // resize the current screen.
        updateViewSize();
        if (currentScreen != null) {
            currentScreen.setSize(width, height);
        }// end if
        wakeRenderer();
    }// end sizeChanged()
    

    
    public void clearProgress() {
        // Once both are null, run stops painting the progress overlay and updateProgress only logs
        // a warning.
        progressOverlay = null;
        progressBar = null;
    }// end clearProgress()
    
    /**
     * Creates a Progress Bar
     */
    public void showProgress() {
        // Any earlier bar is discarded, so only one progress overlay exists at a time.
        clearProgress();
        final FocusPanel panel = new FocusPanel();
        panel.setWidth(getWidth());
        panel.setHeight(20);
        panel.setX(0);
        panel.setY(0);
        progressBar = new ProgressBar();
        // The bar runs from 0 to 100, so callers pass a percentage.
        progressBar.setMaximum(100);
        progressBar.setMinimum(0);
        panel.addWidget(progressBar);
        panel.layout();
        progressOverlay = panel;
    }// end showProgress()
    
    public void updateProgress(final String label, final int progress) {
        if(progressBar == null) {
            System.out.println("Warning: Update of inexistent ProgressBar");
            return;
        }// end if
        
        // A negative progress value leaves the bar's value unchanged, so a call can update the
        // label alone. A null label likewise leaves the label unchanged.
        if(progress >= 0) {
            progressBar.setValue(progress);
        }// end if
        
        if(label != null) {
            progressBar.setLabel(label);
        }// end if
        
        
    }// end updateProgress()
    
    
    private void clearOverlays() {
        // Dropping overlayMenu stops run from painting it and keyPressed from routing keys to it.
        overlayMenu = null;
        menu = null;
        usernameField = null;
        passwordField = null;
        intervalField = null;
    }// end clearOverlays()
    
    /**
     * Reset Clipping Region (should always be performed before UI-Overlays)
     * @param g graphics context
     */
    private void resetClip(final Graphics g) {
        // Undoes any translation by moving the origin back by its current offset. For example, a
        // translation of (10,5) is reversed with (-10,-5).
        g.translate(0-g.getTranslateX(),0-g.getTranslateY());
        g.setClip(0,0,getWidth(),getHeight());
    }// end resetClip()
    
    /**
     * Catch Menu-Actions
     */
    public void onAction(final Widget source, final int event) {
        // The two overlays are told apart by identity. In both, event 2 closes the overlay without
        // any further action.
        if(source == menu) {
            // Cancel Case
            if(event == 2) {
                clearOverlays();
                return;
            }// end if
            
            // The selected item's Integer data is the command id set when the menu was built in
            // keyPressed.
            final int cmdId = ((Integer)menu.getSelected().data).intValue();
            switch(cmdId) {
                case 1:
                    // Exit?
                    AppConfig.exitApp();
                    break;
                case 3:
                    // Show Config Panel
                    clearOverlays();
                    final FocusPanel panel = new FocusPanel();
                    panel.setParent(AppConfig.getInstance());
                    panel.setWidth(getWidth() - 40);
                    // The config panel keeps the same 20 px inset but subtracts a fixed 80 px in
                    // height instead of using footerHeight.
                    panel.setHeight(this.getHeight() - 80);
                    panel.setX(20);
                    panel.setY(20);
                    configForm = new MenuScreen();
                    configForm.addItem(new MenuItem("Username"));
                    usernameField = new MenuItem(settings.getUserName());
                    usernameField.type = 3;
                    configForm.addItem(usernameField);
                    configForm.addItem(new MenuItem("Password"));
                    passwordField = new MenuItem(settings.getPassword());
                    passwordField.type = 3;
                    configForm.addItem(passwordField);
                    configForm.addItem(new MenuItem("Log Interval ms"));
                    // The Log Interval field reads and writes the log interval setting, and the same
                    // number is given to the logger screen.
                    intervalField = new MenuItem(Integer.toString(settings.getLogInterval()));
                    intervalField.type = 3;
                    intervalField.setInputMode(2);
                    configForm.addItem(intervalField);
                    configForm.addItem(new MenuItem("Lat / Long of Simulator"));
                    latitudeField = new MenuItem(Float.toString(settings.getHomeLatitude()));
                    latitudeField.type = 3;
                    latitudeField.setInputMode(5);
                    configForm.addItem(latitudeField);
                    longitudeField = new MenuItem(Float.toString(settings.getHomeLongitude()));
                    longitudeField.type = 3;
                    longitudeField.setInputMode(5);
                    configForm.addItem(longitudeField);
                    // This is the only item given non-null data. The check at the end of onAction
                    // uses it to close the form.
                    configForm.addItem(new MenuItem("Done", "Done"));
                    configForm.setOwner(this);
                    panel.addWidget(configForm);
                    panel.layout();
                    overlayMenu = panel;
                    break;
                case 4:
                    // The menu item's state has already been toggled when this runs. That state is
                    // saved, and turning flashing off also sets the device light to 0 when the
                    // extended UI is available.
                    settings.setFlashEnabled(flashMenuItem.state == 1);
                    settings.saveConfig();
                    if(!settings.isFlashEnabled()) {
                        if(extendedUi != null) {
                            extendedUi.setLight(0);
                        }// end if
                    }// end if
                    break;
                case 5:
                    clearOverlays();
                    // A new setup screen is created on each selection and is given this canvas and
                    // the model.
                    setScreen(new BluetoothSetupScreen(this, model));
                    break;
                case 6:
                    clearOverlays();
                    setScreen(splashScreen);
                    break;
                default:
                    clearOverlays();
                    break;
            }// end switch
        } else if(source == configForm) {
            // Cancel Case
            if(event == 2) {
                clearOverlays();
                return;
            }// end if
            
            // Every action on the form writes all fields. If parsing fails, the setters after the
            // failing one are skipped, but the earlier ones stay applied. For example, a
            // non-numeric interval keeps the new username and password but skips the interval,
            // latitude and longitude.
            try {
                settings.setUserName(usernameField.getLabel());
                settings.setPassword(passwordField.getLabel());
                final int logInterval = Integer.parseInt(intervalField.getLabel());
                settings.setLogInterval(logInterval);
                loggerScreen.setLogInterval(logInterval);
                settings.setHomeLatitude(Float.parseFloat(latitudeField.getLabel()));
                settings.setHomeLongitude(Float.parseFloat(longitudeField.getLabel()));                
            } catch (final Exception e) {
                System.out.println("Error parsing config" + e.getMessage());
                e.printStackTrace();
            }// end try
            
            // The config is saved even when parsing failed, so any partial changes are persisted.
            settings.saveConfig();
            
            final MenuItem pressedItem = configForm.getSelected();
            // Only the "Done" item closes the form. Actions on the other items save and leave it
            // open.
            if(pressedItem.data != null) {
                // Done
                clearOverlays();
            }// end if
        }// end if
    }// end onAction()
}// end class DashboardCanvas
