/*
 * Draws a north-up moving map centred on the GPS fix, or on a manually panned point, projecting
 * latitude and longitude to pixels with zoomScale and lonScale. Each paint draws the routes,
 * waypoints with an optional label, tracks, own position and heading, a scale bar, the follow
 * indicator and any open dialog. The overlay vectors come in through the setters, and startUpdate
 * launches an OverlayUpdater every 10 s, after layer changes and after pan, zoom or recenter. Keys
 * go first to activeDialog, and onAction works out which menu sent a command by comparing the
 * sender to the menu fields that closeDialogs clears.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.calrovio.mgui.FocusPanel;
import org.calrovio.mgui.ItemListener;

/**
 * Map View.
 */

public final class MapScreen extends Screen implements ItemListener {
    private GpsReader gpsHost;
    /** Manually defined center point? if null then on current gps position by default! */
    private GpsFix manualCenter = null;

    /**
     * Set from width and height at each paint; toScreen uses whatever values the last paint left
     * here.
     */
    private int centerX;
    private int centerY;

    /**
     * Each of the three vectors is replaced as a whole by its setter, and every element is cast to
     * Polygon when drawn.
     */
    private Vector waypoints = new Vector();
    private Vector routes = new Vector();
    private Vector tracks = new Vector();

    /**
     * These menus are non-null only while shown; closeDialogs clears them all.
     */
    private MenuScreen labelMenu;
    private MenuScreen mainMenu;
    private MenuScreen markListMenu;

    /**
     * -1 means no press has been recorded since the last reset.
     */
    private int pointerX = -1, pointerY = -1;
    private long lastDragTime = 0L;

    /**
     * Time of the last periodic overlay refresh started from paintContent.
     */
    private long lastRefreshTime = 0L;
    /** Zoom-Level / Zoom-Factor */
    private double zoomScale = 1000.0;

    /** Longituded scale correction factor depending on current latitude - used when converting Lat/Lon to X/Y pixles */
    private double lonScale = 1.0;

    /** Waypoint-Label Mode */
    private int labelMode = 0;
    /**
     * Set by updateScaleBar; 0 hides the bar. Recomputed only on start and on zoom.
     */
    private int scaleBarPixels = 0;
    private double scaleBarNm = 0.0;
    private OverlayUpdater updateTask;
    /**
     * Receives keys before the map does and is painted on top of it.
     */
    private FocusPanel activeDialog = null;
    /**
     * When true the up and down keys zoom and left and right do nothing; it does not move the
     * centre itself.
     */
    private boolean followMode = true;
    private AppConfig ui = AppConfig.getInstance();

    private FileBrowser fileBrowser = null;

    /**
     * Creates a new Map View Widget.
     * 
     * @param gpsHost GPS Data Source
     */
    public MapScreen(GpsReader gpsHost) {
        this.gpsHost = gpsHost;
    }

    /**
     * ym and xm are degree offsets turned into pixels; lonScale already includes zoomScale. With
     * zoomScale 1000 and centre latitude 60, lonScale is 500, so a point 0.01 degrees south and
     * 0.01 degrees east lands 10 px below and 5 px right of centerX/centerY. The int casts
     * truncate toward zero.
     */
    private int[] toScreen(double lat, double lon, GpsFix center) {
        int[] pt = new int[2];

        // Calculate distance from center in Pixles
        double ym = (center.latitude - lat);
        double xm = (lon - center.longitude);
        ym *= zoomScale;
        xm *= lonScale;

        pt[0] = centerX + (int) xm;
        pt[1] = centerY + (int) ym;
        return pt;
    }

    public final int[] pointToScreen(Polygon line, int pt, GpsFix center) {
        return toScreen(line.latitudes[pt], line.longitudes[pt], center);
    }

    /**
     * Picks a scale-bar length of a power of ten (or half of one) in NM
     * that fits into half of the screen width.
     */
    private void updateScaleBar() {
        // width / 2 is integer division, /zoomScale turns pixels into degrees, and *60 into NM.
        // With width 240 and zoomScale 1000 this is 7.2 NM, the loop settles on step 10, whose
        // half 5 fits, and the bar is 5 NM or (int)(5 / 60 * 1000) = 83 px.
        double halfWidthNm = width / 2 / zoomScale * 60.0;
        double step = 100000.0;
        double barNm;
        while (true) {
            // Takes the whole step once it no longer exceeds half the width, otherwise tries half
            // of it, otherwise moves down a power of ten.
            if (!(step > halfWidthNm)) {
                barNm = step;
                break;
            }
            if (step / 2.0 < halfWidthNm) {
                barNm = step / 2.0;
                break;
            }
            step /= 10.0;
        }
        scaleBarNm = barNm;
        scaleBarPixels = (int) (scaleBarNm / 60.0 * zoomScale);
    }

    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Joins each point to the one before it; type 3 additionally closes the shape back to point 0.
     */
    private void drawRoute(Graphics g, Polygon tr, GpsFix center) {
        int[] pos = null;
        int[] lastPos = null;
        // The polygon's color overrides the color the caller set.
        g.setColor(tr.color);

        // Process all points
        for (int pt = 0; pt < tr.latitudes.length; pt++) {
            // Keeps the previous projected point so each segment can be drawn once the next point
            // is known.
            lastPos = pos;
            pos = pointToScreen(tr, pt, center);
            if (pt > 0) {
                // Paint a line
                drawLine(g, lastPos[0], lastPos[1], pos[0], pos[1]);
            }
        }
        if (tr.type == 3) {
            lastPos = pos;
            pos = pointToScreen(tr, 0, center);
            drawLine(g, lastPos[0], lastPos[1], pos[0], pos[1]);
        }
    }

    /**
     * Sets the waypoints to render.
     * 
     * @param route The waypoints to render
     */
    public final void setWaypoints(Vector route) {
        waypoints = route;
    }

    /**
     * Sets the routes to render.
     * 
     * @param route The routes to render
     */
    public final void setRoutes(Vector route) {
        routes = route;
    }

    /**
     * Sets the tracks to render.
     * 
     * @param route The tracks to render
     */
    public final void setTracks(Vector route) {
        tracks = route;
    }

    /**
     * Draws each track in its own color by way of drawRoute.
     */
    private void drawTracks(Graphics g, GpsFix pos, GpsFix center) {
        Vector trackList = tracks;
        for (int i = 0; i < trackList.size(); i++) {
            Polygon tt = (Polygon) trackList.elementAt(i);
            drawRoute(g, tt, center);
        }
    }

    /**
     *	Standard [re-]paint method for this widget.
     */
    public final void paintContent(Graphics g) {
        g.setColor(ui.colors.background);
        g.setFont(ui.colors.font);
        g.fillRect(0, 0, width, height);

        g.setColor(ui.colors.foreground);

        // pos supplies the location, while spos supplies the speed and course used for labels and
        // the heading line.
        GpsFix pos = gpsHost.getPosition();
        ScreenPoint spos = gpsHost.getLast();

        // Without a fix only this message is drawn, including no open dialog.
        if (pos == null) {
            g.drawString("NO GPS DATA", 0, height / 2, 0);
            return;
        }

        final long tme = System.currentTimeMillis();
        // Refresh Waypoints every 10 seconds!
        if (tme - lastRefreshTime >= 10000 || LayerStore.getInstance().consumeChanged()) {
            if (pos != null) {
                // Not forced, so an updater that is still running is left alone.
                startUpdate(false);
            }
            lastRefreshTime = tme;
        }

        // Calculate correction factor for longitude scales because of the angled shape of the earth surfaces
        lonScale = zoomScale * Math.cos(Math.toRadians(pos.latitude));

        // Screen center
        centerX = width / 2;
        centerY = height / 2;

        // Center on current GPS location
        GpsFix center = manualCenter != null ? manualCenter : pos;

        // Draw Navigation routes
        g.setColor(0x6060FF);
        // Each route is drawn in its own color, since drawRoute sets the color before drawing.
        Vector routeList = routes;
        for (int i = 0; i < routeList.size(); i++) {
            drawRoute(g, (Polygon) routeList.elementAt(i), center);
        }

        // Draw all named waypoints and waypoint symbols
        g.setColor(ui.colors.foreground);
        Vector wplist = waypoints;
        for (int i = 0; i < wplist.size(); i++) {
            Polygon wl = (Polygon) wplist.elementAt(i);

            // Only the first point of each waypoint polygon is used as its position.
            int[] pt = pointToScreen(wl, 0, center);

            // Waypoint Symbol & Label
            if (pt[0] >= 0 && pt[0] <= width && pt[1] >= 0 && pt[1] <= height) {
                g.setColor(wl.color);

                String info = null;
                int secs;
                double dist;

                // Modes come from the label menu: 0 none, 1 distance, 2 description, 3 EET, 4 ETA;
                // mode 0 leaves info null so only the name is drawn.
                switch (labelMode) {
                    case 1:
                        // The result is treated as degrees, so ×60 gives whole NM after
                        // truncation; for example 0.25 degrees shows as 15NM.
                        dist = GeoUtils.distanceDeg(wl.longitudes[0], wl.latitudes[0], pos.longitude, pos.latitude);
                        info = new StringBuffer(Integer.toString((int) (dist * 60))).append("NM").toString();
                        break;
                    case 2:
                        info = wl.description;
                        break;
                    case 3:
                    case 4:
                        // A speed near zero would make the time unbounded, so a placeholder is
                        // shown instead.
                        if (spos == null || spos.speed < 0.000001f) {
                            info = "--:--:--";
                        } else {
                            dist = GeoUtils.distanceDeg(wl.longitudes[0], wl.latitudes[0], pos.longitude,
                                    pos.latitude);
                            // spos.speed is in knots: degrees ×60 gives NM, and ×3600 / knots gives
                            // seconds. For example, 0.5° at 6 kn gives 30 NM, 18000
                            // s, 05:00:00.
                            secs = (int) (dist * 60 * 3600 / spos.speed);
                            // EET or ETA
                            if (labelMode == 4)
                                secs = (int) (secs + System.currentTimeMillis() / 1000) % 86400;
                            info = GeoUtils.formatTime(secs);
                        }
                        break;
                }
                // Name at the point, and the optional info one font line below it.
                g.drawString(wl.name, pt[0], pt[1], 0);
                if (info != null)
                    g.drawString(info, pt[0], pt[1] + g.getFont().getHeight(), 0);
                // Draws a 10 px cross centred on the waypoint.
                g.drawLine(pt[0] - 5, pt[1], pt[0] + 5, pt[1]);
                g.drawLine(pt[0], pt[1] - 5, pt[0], pt[1] + 5);
            }
        }

        // Draw all tracks
        g.setColor(0xff0000);
        drawTracks(g, pos, center);

        // Draw own Current Location
        g.setColor(0x006000);

        // The reference comparison is only true when the view follows the fix, so the marker sits
        // at the screen centre; otherwise the fix is projected relative to the panned centre.
        int[] gpos = center == pos ? new int[] {
                centerX, centerY
        } : toScreen(pos.latitude, pos.longitude, center);
        g.drawArc(gpos[0] - 4, gpos[1] - 4, 8, 8, 0, 360);

        // Draw heading

        if (spos != null) {
            int[] tg = new int[2];
            // Heading line length in pixels, regardless of speed.
            int len = 100;
            // spos.course is in degrees clockwise from north, so x uses sin and y uses minus cos,
            // because screen y grows downward.
            double co = Math.toRadians(spos.course);
            // Course 90 gives sin 1 and cos 0, so the line runs 100 px to the right.
            tg[0] = gpos[0] + (int) (len * Math.sin(co));
            tg[1] = gpos[1] - (int) (len * Math.cos(co));
            g.drawLine(gpos[0], gpos[1], tg[0], tg[1]);
        }

        // Draw scale-bar
        if (scaleBarPixels > 0) {
            g.setColor(ui.colors.foreground);
            g.drawRect(10, 10, scaleBarPixels, 5);
            // The left half is filled so the bar reads as two halves of scaleBarNm.
            g.fillRect(10, 10, scaleBarPixels / 2, 5);
            g.drawString(new StringBuffer(Double.toString(scaleBarNm)).append("NM").toString(), 15 + scaleBarPixels, 15,
                    Graphics.BASELINE | Graphics.LEFT);
        }

        // Draw AUTO FOLLOW Indicator
        if (followMode) {
            // A 15 px disc 5 px from the top right corner, with a Z on it.
            int rd = 15, x = width - rd - 5, y = 5;
            g.setColor(ui.colors.foreground);
            g.fillArc(x, y, rd, rd, 0, 360);
            g.setColor(ui.colors.background);
            g.drawString("Z", x + 4, y, Graphics.LEFT | Graphics.TOP);
        }

        // Draw any dialogs
        if (activeDialog != null) {
            // Painted last so the dialog covers the map.
            activeDialog.paint(g);
            resetClip(g);
        }
    }

    /**
     * Starts a new updater unless one is still running and no force is given. The centre passed is
     * the manual one or the current fix.
     */
    private void startUpdate(boolean force) {
        if (force || updateTask == null || !updateTask.running) {
            LayerStore.getInstance().consumeChanged();
            if (updateTask != null) {
                // The replaced updater is only flagged with running = false and dropped here; it
                // is not waited for.
                updateTask.running = false;
                updateTask = null;
            }
            updateTask = new OverlayUpdater(this, manualCenter != null ? manualCenter : gpsHost.getPosition());
            updateTask.thread.start();
        }
    }

    /**
     * dy moves the centre north and dx east by pixel distances turned back into degrees; with
     * zoomScale 1000, dy 30 adds 0.03 degrees of latitude. Uses lonScale from the last paint.
     * Nothing happens while there is neither a manual centre nor a fix.
     */
    private void panBy(int dx, int dy) {
        GpsFix center = manualCenter;
        if (center == null) {
            GpsFix position = gpsHost.getPosition();
            center = position != null ? position.clone() : null;
        }
        if (center == null)
            return;

        center.latitude += dy / zoomScale;
        center.longitude += dx / lonScale;
        // From here on paintContent centres on this point instead of the fix.
        manualCenter = center;
    }

    private void closeLabelMenu() {
        closeDialogs();
        labelMenu = null;
    }

    /**
     * Item data is an Integer code that onAction switches on: 10 display, 11 layers, 15 download,
     * 14 file, and 100 falls to the default branch, which closes the menu.
     */
    private void showMainMenu() {
        closeDialogs();

        FocusPanel dialog = new FocusPanel();
        dialog.setParent(AppConfig.getInstance());
        dialog.setWidth(width - 40);
        dialog.setHeight(height - ui.footerHeight - 40);
        dialog.setX(20);
        dialog.setY(20);

        mainMenu = new MenuScreen();
        mainMenu.addItem(new MenuItem("Display...", new Integer(10)));
        mainMenu.addItem(new MenuItem("Layers...", new Integer(11)));
        mainMenu.addItem(new MenuItem("Download", new Integer(15)));
        mainMenu.addItem(new MenuItem("Read from File", new Integer(14)));
        mainMenu.addItem(new MenuItem("Cancel", new Integer(100)));
        mainMenu.setOwner(this);

        dialog.addWidget(mainMenu);
        dialog.layout();
        activeDialog = dialog;
    }

    private void closeMainMenu() {
        closeDialogs();
        mainMenu = null;
    }

    /**
     * Lists one check item (type 2) per layer, with state 1 for a visible layer, followed by a
     * Done item with null data. Layers appear in whatever order the Hashtable enumerates them.
     */
    private void showMarkList() {
        closeDialogs();

        FocusPanel dialog = new FocusPanel();
        dialog.setWidth(width - 40);
        dialog.setHeight(height - ui.footerHeight - 40);
        dialog.setX(20);
        dialog.setY(20);

        Hashtable layers = LayerStore.getLayers();

        markListMenu = new MenuScreen();

        for (Enumeration e = layers.elements(); e.hasMoreElements();) {
            Layer layer = (Layer) e.nextElement();
            MenuItem layerItem = new MenuItem(layer.name, layer);
            layerItem.type = 2;
            layerItem.state = layer.visible ? 1 : 0;
            markListMenu.addItem(layerItem);
        }

        MenuItem doneItem = new MenuItem("Done", null);
        doneItem.type = 0;
        markListMenu.addItem(doneItem);
        markListMenu.resetSelection(0);
        markListMenu.setOwner(this);

        dialog.addWidget(markListMenu);
        dialog.layout();
        activeDialog = dialog;
    }

    private void closeMarkList() {
        closeDialogs();
        markListMenu = null;
    }

    /**
     * Clears every menu reference so onAction no longer matches a stale sender.
     */
    private void closeDialogs() {
        activeDialog = null;
        labelMenu = null;
        markListMenu = null;
        mainMenu = null;
        fileBrowser = null;
    }

    /**
     * Called after a zoom change, which moves the scale bar and calls for overlay data at the new
     * zoom.
     */
    private void refresh() {
        updateScaleBar();
        startUpdate(true);
    }

    /**
     * Returns true when the key was used, either by the open dialog or by the map; other keys
     * return false.
     */
    public final boolean handleKey(int keyCode) {
        // Pass event to active view
        if (activeDialog != null && activeDialog.handleKey(keyCode)) {
            return true;
        }

        switch (keyCode) {
        // Toggle Main-Menu
            case -6:
                // The menu key closes any open dialog, and only opens the main menu when none is
                // open.
                if (activeDialog != null) {
                    closeDialogs();
                    return true;
                }
                showMainMenu();
                break;

            // Key UP: PAN UP, or ZOOM IN in follow mode
            case -1:
                if (!followMode) {
                    // Positive dy moves the centre north, so the map content shifts down.
                    panBy(0, 30);
                    startUpdate(true);
                    break;
                }
                // fall through to zoom
            case -38:
                // Each step multiplies by 1.1, for example 1000 becomes 1100 pixels per degree.
                zoomScale *= 1.1;
                refresh();
                break;

            // Key DOWN: PAN DOWN, or ZOOM OUT in follow mode
            case -2:
                if (!followMode) {
                    panBy(0, -30);
                    startUpdate(true);
                    break;
                }
                // fall through to zoom
            case -39:
                // Zooming out shrinks by 10% while above 10, so the value can dip below 10 once
                // (10.5 becomes 9.45) and the next press sets it to exactly 10.
                if (zoomScale > 10.0) {
                    zoomScale *= 0.9;
                } else {
                    zoomScale = 10.0;
                }
                refresh();
                break;

            // Key LEFT
            case -3:
                // In follow mode the key is still reported as handled even though nothing changes.
                if (!followMode) {
                    panBy(-30, 0);
                    startUpdate(true);
                }
                break;

            // Key RIGHT
            case -4:
                if (!followMode) {
                    panBy(30, 0);
                    startUpdate(true);
                }
                break;

            // Toggle auto follow
            case Canvas.KEY_STAR:
                // Toggling does not clear manualCenter; only the recenter keys do.
                followMode = !followMode;
                break;

            // Recenter on GPS Position
            case Canvas.KEY_POUND:
            case 46:
                // Clearing the manual centre makes paintContent follow the fix again.
                manualCenter = null;
                startUpdate(true);

                break;
            default:
                return false;
        }

        return true;
    }

    /**
     *	Actually starts the widget.
     */
    public final void start() {
        // Computes the scale bar on entry, since otherwise only zoom keys recalculate it.
        super.start();
        updateScaleBar();
        startUpdate(false);
    }

    /**
     *	Handles commands from the menu.
     */
    public final void onAction(Widget sender, int command) {
        // The layer list checks command 2 and command 1 first; any other command is taken as a
        // toggle of the selected layer.
        if (sender == markListMenu) {
            if (command == 2) { // abort
                closeMarkList();
                startUpdate(true);
                showMainMenu();
            } else if (command == 1) { // activate
                closeMarkList();
                startUpdate(true);
                try {
                    // Saves the visibility choices; a failure is only logged and the dialog still
                    // closes.
                    LayerStore.getInstance().saveStore();
                } catch (Exception e) {
                    System.out.println("Error while storing new List...");
                }
            } else {
                MenuItem item = markListMenu.getSelected();
                Layer layer = (Layer) item.data;
                // Copies the item's check state into the layer's visibility and redraws the
                // overlays.
                layer.visible = (item.state == 1);
                startUpdate(true);
            }
            return;
        } else if (sender == labelMenu) {
            // Aborting the label menu goes back to the main menu instead of closing everything.
            if (command == 2) {
                closeLabelMenu();
                showMainMenu();
            } else {
                MenuItem item = labelMenu.getSelected();
                // The Integer data of each label item is the mode number used by the switch in
                // paintContent.
                labelMode = ((Integer) item.data).intValue();
                closeLabelMenu();
            }
            return;
        } else if (sender == mainMenu) {
            if (command == 2) {
                closeMainMenu();
                return;
            }
            MenuItem item = mainMenu.getSelected();
            int selected = ((Integer) item.data).intValue();
            switch (selected) {
                case 10:
                    closeMainMenu();
                    closeDialogs();
                    FocusPanel dialog = new FocusPanel();
                    dialog.setWidth(width - 40);
                    dialog.setHeight(height - 40);
                    dialog.setX(20);
                    dialog.setY(20);
                    labelMenu = new MenuScreen();
                    labelMenu.addItem(new MenuItem("None", new Integer(0)));
                    labelMenu.addItem(new MenuItem("Distance", new Integer(1)));
                    labelMenu.addItem(new MenuItem("EET", new Integer(3)));
                    labelMenu.addItem(new MenuItem("ETA", new Integer(4)));
                    labelMenu.addItem(new MenuItem("Description", new Integer(2)));
                    labelMenu.resetSelection(0);
                    labelMenu.setOwner(this);
                    dialog.addWidget(labelMenu);
                    dialog.layout();
                    activeDialog = dialog;
                    break;

                case 11:
                    closeMainMenu();
                    showMarkList();
                    break;

                case 15:
                    // Uses the configured download URL and credentials; the main menu stays open
                    // while the import runs.
                    LayerStore.getInstance().importInBackground(ui.downloadUrl, ui.getUserName(), ui.getPassword());
                    break;

                case 14:
                    System.out.println("ShowMarkListFile...");
                    closeDialogs();

                    dialog = new FocusPanel();
                    dialog.setParent(AppConfig.getInstance());
                    dialog.setWidth(width - 40);
                    dialog.setHeight(height - ui.footerHeight - 40);
                    dialog.setX(20);
                    dialog.setY(20);

                    fileBrowser = new FileBrowser(null, false);
                    fileBrowser.setOwner(this);
                    fileBrowser.addItem(new MenuItem("Test", "Test"));
                    dialog.addWidget(fileBrowser);
                    dialog.layout();
                    activeDialog = dialog;

                    break;
                default:
                    closeMainMenu();
                    return;
            }

        } else if (sender == fileBrowser) {
            if (command == 2) {
                closeDialogs();
                return;
            } else if (command == 1) {
                // Imports from the browser's current path without credentials, then closes the
                // dialog.
                LayerStore.getInstance().importInBackground(fileBrowser.getCurrentPath(), null, null);
                closeDialogs();
                return;
            }
        }
    }

    /**
     * Only records the start point; returns false.
     */
    public final boolean pointerPressed(int X, int Y) {
        pointerX = X;
        pointerY = Y;
        return false;
    }

    /**
     * The x delta is press minus release and the y delta release minus press, so the content
     * follows the finger: pressing at (100,100) and releasing at (130,120) calls panBy(-30, 20),
     * moving the centre west and north.
     */
    public final boolean pointerReleased(int X, int Y) {
        if (pointerX < 0 || pointerY < 0)
            return false; // no press event yet

        panBy(pointerX - X, Y - pointerY);
        // The release point becomes the start of the next delta.
        pointerX = X;
        pointerY = Y;

        // Auto-repeat for pointer dragging , if longer than 300ms pressed
        if (System.currentTimeMillis() - lastDragTime > 300) {
            lastDragTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Clears the stored pointer position, forces an overlay update and always returns true.
     */
    public final boolean isBusy() {
        pointerY = pointerX = -1;
        startUpdate(true);
        return true;
    }
}
