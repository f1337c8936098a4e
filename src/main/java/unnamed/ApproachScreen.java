/*
 * Guides an approach to a runway picked from the LayerStore runway list. Each paint reads the
 * current GPS fix and derives four values: the distance to the runway point, the altitude the
 * glide path wants there, the sideways offset from the runway's extended line, and the elevation
 * angle. It then passes the height error and the offset to a ChartView. Keys reach the open
 * overlay panel first; otherwise they toggle the main menu, zoom or reset the chart. The menus and
 * the angle field call back into onAction, which swaps overlay panels and stores the runway
 * position, name, glide angle and heading that the next paint uses.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.calrovio.aero.ArcTangent;
import org.calrovio.mgui.FocusPanel;
import org.calrovio.mgui.ItemListener;

/**
 * An approach screen is used to get down from the airways to the ground
 * 
 */
public final class ApproachScreen extends Screen implements ItemListener {
    // core vars
    private GpsReader gps;
    /**
     * Chart of height error on the vertical axis against cross-track offset on the horizontal
     * axis, both starting at a range of -100 to 100.
     */
    private ChartView view;
    // job vars
    private double runwayLat;
    /**
     * Runway point copied from the first vertex of the chosen polygon; all three stay 0 until a
     * runway is picked, so paint then measures from latitude 0, longitude 0 at altitude 0.
     */
    private double runwayLon;
    private double runwayAlt;
    /**
     * Runway direction in degrees, taken as the bearing toward the opposite-numbered runway's
     * first point; 0 when no opposite runway is found.
     */
    private double heading;
    /**
     * Glide slope in degrees; 3 is also what parseGlideAngle returns when the description gives
     * none.
     */
    private double glideAngle = 3;
    /**
     * Elevation of the aircraft above the runway as seen from the runway point, in degrees, shown
     * as CA.
     */
    private double crossAngle = 0;
    /**
     * Distance in meters to the runway point, recomputed on each paint that has a fix.
     */
    private double distance;
    /**
     * Altitude the glide path asks for at the current distance, in the same units as the runway
     * altitude.
     */
    private double targetAlt;
    /**
     * Sideways distance in meters from the line running out from the runway point in the
     * reciprocal direction; its sign gives the side.
     */
    private double crossTrack;
    private String destName;

    // menu / input
    private FocusPanel overlay = null;
    /**
     * Menus and items of the overlay currently shown; clearOverlay nulls the menus so onAction no
     * longer matches a closed menu.
     */
    private MenuScreen mainMenu;
    private MenuItem vertAudioItem;
    private MenuItem horAudioItem;

    private MenuScreen runwayMenu;
    /**
     * Glide angle field of the Config panel; onAction parses its text into glideAngle whenever the
     * field reports.
     */
    private TextInputItem angleInput;

    private AppConfig styles = AppConfig.getInstance();

    public ApproachScreen(GpsReader agps) {
        // super();
        gps = agps;
        view = new ChartView(-100, 100, 10, -100, 100, 10);
        resetView();
    }

    private void resetView() {
        view.setMaxHorizontal(100);
        view.setMinHorizontal(-100);
        view.setMaxVertical(100);
        view.setMinVertical(-100);
    }

    /**
     * Scales all four chart bounds by z: 1.1 turns ±100 into ±110 so more fits on screen, 0.9
     * turns it into ±90.
     */
    private void zoom(double z) {
        view.setMaxHorizontal(z * view.getMaxHorizontal());
        view.setMinHorizontal(z * view.getMinHorizontal());
        view.setMaxVertical(z * view.getMaxVertical());
        view.setMinVertical(z * view.getMinVertical());
    }

    public final void paintContent(Graphics g) {
        String l;
        GpsFix fix;
        int ypos = 0;

        // get height
        Font f = g.getFont();
        int lh = f.getHeight();

        // get data
        fix = gps.getPosition();

        // background
        g.setColor(styles.colors.background);
        g.setFont(styles.colors.font);
        g.fillRect(0, 0, width, height);

        g.setColor(styles.colors.foreground);

        // Without a fix only the notice is drawn, and the values computed from the last fix are
        // kept.
        if (fix == null) {
            g.drawString("NO GPS-DATA", 0, 20, 0);
        } else {
            // Compute distance to airport
            if (fix != null) {
                // At glideAngle 3 the tangent is about 0.0524, so at 5000 m out with runwayAlt
                // 400, targetAlt is 262 + 400 = 662.
                distance = GeoUtils.distanceMeters(runwayLon, runwayLat,
                        fix.longitude, fix.latitude);

                // compute desired target height
                // (tanW) * runway-distance + airport-height
                targetAlt = Math.tan(glideAngle / 180 * Math.PI)
                        * GeoUtils.distanceMeters(runwayLon, runwayLat,
                                fix.longitude, fix.latitude) + runwayAlt;
                
                // Reciprocal of the runway heading, the direction of the approach line extended
                // out from the runway point. The loop lifts negative values and % 360 trims the
                // rest, so heading 90 gives 270 and heading 270 gives 450, which is used as 90.
                double rhead = heading + 180.0;
                // normalize heading
                while (rhead < 0) {
                    rhead = rhead + 360;
                }
                
                // Cross-track is the distance times the sine of the difference between the bearing
                // GeoUtils.bearing returns for the runway point and the fix, and that reciprocal.
                // Equal angles give 0 (on the line); a 90 degree difference gives the full
                // distance.
                crossTrack = GeoUtils.distanceMeters(runwayLon, runwayLat,
                        fix.longitude, fix.latitude)
                        * Math.sin(Math.toRadians(GeoUtils.bearing(runwayLon,
                                runwayLat, fix.longitude, fix.latitude)
                                - (rhead % 360.0)));
                // compute cross angle
                crossAngle = Math.toDegrees(ArcTangent.atan((fix.altitude - runwayAlt)
                        / distance));
            } else {
                distance = 0;
                targetAlt = 0;
                crossTrack = 0;
            }

            // Positive when the aircraft is below the glide path, negative when above: 662 wanted
            // at 600 flown gives 62.
            double altDiff = targetAlt - fix.altitude;

            l = "Dest: ";
            l += destName;
            l += " Angl: ";
            l += Double.toString(glideAngle);

            // The first line shows the destination name and glide angle. The second shows the
            // distance in whole meters on the left and the cross angle, formatted by
            // GeoUtils.formatCoord, right-aligned.
            g.drawString(l, 0, ypos, 0);
            ypos += lh;
            g.drawString("Dist: " + (int) distance + "m", 0, ypos, 0);
            g.drawString("CA: " + GeoUtils.formatCoord(crossAngle, 1), width,
                    ypos, Graphics.TOP | Graphics.RIGHT);
            ypos += lh;

            view.setVerticalValue(altDiff);
            view.setHorizontalValue(crossTrack);

            // The chart fills the space from below the two text lines down to two line heights
            // above the bottom.
            view.setBounds(0, ypos, width, height - lh * 2 - ypos);
            view.paint(g);
        }

        // The overlay is painted after the chart so menus lie on top, and resetClip is called
        // after it.
        if (overlay != null) {
            // draw me
            overlay.paint(g);
            resetClip(g);
        }

    }

    /**
     * Builds a panel inset 20 pixels on each side above the footer, holding the main menu. Item
     * data 0, 1 and 100 are what onAction switches on; the two checkboxes carry no data, since
     * they report action 3 instead.
     */
    private void showMainMenu() {
        // new
        clearOverlay();
        FocusPanel fi = new FocusPanel();
        fi.setParent(styles);
        fi.setWidth(width - 40);
        fi.setHeight(height - styles.footerHeight - 40);
        fi.setX(20);
        fi.setY(20);

        // setup menu
        mainMenu = new MenuScreen();
        mainMenu.addItem(new MenuItem("Runway...", new Integer(0)));

        // The Hor. Audio checkbox reads, and in onAction writes, the view's vertical tone, and
        // Vert. Audio the horizontal tone, so each checkbox stays paired with the same flag.
        horAudioItem = new MenuItem("Hor. Audio");
        horAudioItem.type = 2; // checkbox
        horAudioItem.state = view.isVerticalToneOn() ? 1 : 0;
        mainMenu.addItem(horAudioItem);
        vertAudioItem = new MenuItem("Vert. Audio");
        vertAudioItem.type = 2; // checkbox
        vertAudioItem.state = view.isHorizontalToneOn() ? 1 : 0;

        mainMenu.addItem(vertAudioItem);

        mainMenu.addItem(new MenuItem("Config...", new Integer(1)));

        mainMenu.addItem(new MenuItem("Cancel", new Integer(100)));

        // register

        mainMenu.setOwner(this);

        // other part
        fi.addWidget(mainMenu);
        // other
        fi.layout();
        overlay = fi;
    }

    /**
     * Closing the overlay also drops both menus, so a later callback from either no longer matches
     * in onAction.
     */
    private void clearOverlay() {
        overlay = null;
        // also set menus to null
        runwayMenu = null;
        mainMenu = null;
    }

    private void clearMainMenu() {
        clearOverlay();

        mainMenu = null;
        horAudioItem = null;
        vertAudioItem = null;
    }

    /**
     * Lists every runway polygon from LayerStore by name, with the polygon as data, plus a Cancel
     * row with null data that onAction treats as a plain close.
     */
    private void showRunwayMenu() {
        // new
        clearOverlay();
        FocusPanel fi = new FocusPanel();

        fi.setWidth(width - 40);
        fi.setHeight(height - 40);
        fi.setX(20);
        fi.setY(20);

        // setup menu
        Vector runways = LayerStore.getInstance().getRunways();

        runwayMenu = new MenuScreen();
        Enumeration e = runways.elements();
        while (e.hasMoreElements()) {
            Polygon p = (Polygon) e.nextElement();
            MenuItem mi = new MenuItem(p.name, p);
            runwayMenu.addItem(mi);
        }

        MenuItem cancel = new MenuItem("Cancel", null);
        cancel.type = 0;

        runwayMenu.addItem(cancel);

        runwayMenu.resetSelection(0);

        // other part
        runwayMenu.setOwner(this);
        fi.addWidget(runwayMenu);
        // other
        fi.layout();
        overlay = fi;
    }

    private void clearRunwayMenu() {
        clearOverlay();
        runwayMenu = null;
    }

    /**
     * Keys go to the overlay first; only keys it leaves unhandled reach the switch below.
     */
    public final boolean handleKey(int key) {
        if (overlay != null) {
            if (overlay.handleKey(key)) {
                // handled
                return true;
            }
        }

        // custom stuff
        switch (key) {
            // Key -6 or '*' closes an open overlay, or else opens the main menu.
            case -6:
            case '*':
                if (overlay != null) {
                    // just esc overlay
                    clearOverlay();
                } else {
                    showMainMenu();
                }

                break;
            // These keys zoom out by 10 percent, the next pair zoom in by 10 percent, and 46 or
            // '#' restores ±100.
            case -39:
            case -2:
                zoom(1.1);
                break;
            case -38:
            case -1:
                zoom(0.9);
                break;
            case 46:
            case '#':
                resetView();
                break;
            default:
                return false;
        }
        // global
        return false;
    }

    // Helper method to search other Runway
    private static Polygon findOppositeRunway(Polygon in) {
        // Takes the last two characters as the runway number and adds 18, wrapping past 36: 09
        // becomes 27, 27 becomes 45 and then 09, and 18 becomes 36. The prefix is kept, the number
        // is appended two wide, and the result is looked up by name. A name under two characters
        // or with a non-numeric end throws, and the method gives null.
        try {
            int rbahn = Integer.parseInt(in.name.substring(in.name.length() - 2));

            StringBuffer sb = new StringBuffer(10);
            rbahn = rbahn + 18;
            // runway numbers run from 01 to 36
            if (rbahn > 36)
                rbahn -= 36;

            sb.append(in.name.substring(0, (in.name.length() - 2)));
            GeoUtils.appendPadded(sb, rbahn, 2);

            System.out.println("Looking for Runway: " + sb);

            // try to find it
            return LayerStore.getInstance().findRunway(sb.toString());

        } catch (Exception ex) {
            System.out.println("Unable to get opposite Runway: " + ex);
            ex.printStackTrace();
        }
        return null;
    }
/**
 * 
 * @param desc : String encoded description
 * @return The angle parsed. This is a dirty implementation. 
 * Please check with real data before using.
 * Format like $ANGLE=3
 */
    private static double parseGlideAngle(String desc) {
        // Returns 3 for a null description, a missing $ANGLE= entry or an unparsable value.
        // Otherwise it reads up to the end of the line: in "$ANGLE=3.5\nX", sidx skips the seven
        // characters of "$ANGLE=" and the angle is "3.5".
        if (desc == null) return 3;
        
        // parse angle, lazy implementation
        String angle = null;

        String keyWord = "ANGLE";

        int idx = desc.indexOf("$" + keyWord + "=");
        if (idx >= 0) {
            // found
            int sidx = idx + 1 + keyWord.length() + 1;
            int eidx = sidx;
            while (eidx < desc.length() && desc.charAt(eidx) != '\n'
                    && desc.charAt(eidx) != '\r')
                eidx++;
            angle = desc.substring(sidx, eidx);
        }

        System.out.println("Glide Angle: " + angle);

        if (angle != null) {
            try {
                return Double.parseDouble(angle);
            } catch (Exception ex) {
                System.out.println("Error parsing Glide Angle: "
                        + ex.getMessage());
                ex.printStackTrace();
            }

        }
        return 3;
    }
    
    // Action listener (1 = ok, 2 = cancel, 3 = menu item activated)
    public final void onAction(Widget w, int action) {
        // TextInputItem reports 1 after its text box closes with either Ok or Cancel; an
        // unparsable entry leaves glideAngle unchanged.
        if (w == angleInput) {
            try {
                glideAngle = Double.parseDouble(angleInput.getText());
            } catch (Exception ex) {
                System.out.println("Error: Unable to parse double: "
                        + ex.getMessage());
                ex.printStackTrace();
            }
        }
        // In the runway menu, 2 (cancel) returns to the main menu and 1 applies a polygon row; its
        // rows are plain items, so activation never reports 3 here.
        if (w == runwayMenu) {
            // raways menu
            if (action == 2) {
                clearRunwayMenu();
                showMainMenu();
                return;
            }

            if (action == 1) {
                if (runwayMenu.getSelected().data instanceof Polygon) {
                    Polygon p = (Polygon) runwayMenu.getSelected().data;
                    // other runway
                    if (p.altitudes.length < 1) {
                        System.out.println("Error: No Point in polygon");
                    } else {
                        if (p.altitudes.length > 1) {
                            System.out
                                    .println("Warning - Selection is a polygon - Using first point");
                        }
                        // use first one
                        runwayAlt = p.altitudes[0];
                        runwayLon = p.longitudes[0];
                        runwayLat = p.latitudes[0];
                        destName = p.name;
                        // compute heading
                        
                        glideAngle = parseGlideAngle(p.description);
                        
                        // The heading is the bearing from the chosen runway point to the first
                        // point of the opposite-numbered runway; with no match it falls back to 0.
                        p = findOppositeRunway(p);

                        if (p != null) {
                            heading = GeoUtils.bearing(runwayLon, runwayLat,
                                    p.longitudes[0], p.latitudes[0]);
                            System.out.println("Found opposite: Heading : "
                                    + heading);
                        } else {
                            heading = 0;
                        }
                    }
                }
                clearRunwayMenu();
                return;
            }
            return;
        }
        // In the main menu, 2 closes it, and 3 comes from toggling a checkbox and copies both
        // checkbox states into the view. Action 1 comes only from the data rows, so the Integer
        // cast below only sees Runway, Config or Cancel.
        if (w == mainMenu) {
            // main menu
            if (action == 2) {
                clearMainMenu();
                return;
            }

            // check menuitem specs
            if (action == 3) {
                view.setVerticalToneOn(horAudioItem.state == 1);
                view.setHorizontalToneOn(vertAudioItem.state == 1);

                return;
            }

            int sel = ((Integer) mainMenu.getSelected().data).intValue();

            switch (sel) {
                case 0:
                    clearMainMenu();
                    showRunwayMenu();
                    break;
                // Config replaces the menu with a panel holding a label and the glide angle field,
                // prefilled with the current value.
                case 1:
                    clearMainMenu();
                    clearOverlay();
                    FocusPanel fi = new FocusPanel();
                    fi.setWidth(width - 40);
                    fi.setHeight(height - 40);
                    fi.setX(20);
                    fi.setY(20);

                    angleInput = new TextInputItem(Double.toString(glideAngle));
                    angleInput.setOwner(this);

                    fi.addWidget(new TextLabel("Angle:"));
                    fi.addWidget(angleInput);

                    fi.layout();
                    overlay = fi;

                    break;
                default:
                    clearMainMenu();
                    break;
            }

        }
    }

}
