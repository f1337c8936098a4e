/*
 * Shows a flight-state log. The constructor starts a FlightStateTracker thread that shares the
 * entries vector, and records an application-start entry. Each paint mirrors entries into a menu
 * list inside a panel and shows the tracker's state name. shownCount counts the entries already
 * copied: when entries grows only the new ones are appended, and when it shrinks the list is
 * rebuilt from the start. Keys go only to that panel, and menu actions are ignored.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.calrovio.mgui.FocusPanel;
import org.calrovio.mgui.ItemListener;

/**
 * This is not really a timelogger :) See FlightStateTracker!
 * 
 *
 */
public final class TimeLogScreen extends Screen implements ItemListener {
    private Vector entries;
    private FlightStateTracker m_tracker;
    // menu items
    private int shownCount = 0;
    private MenuScreen menu;
    private FocusPanel overlay;
    private GpsReader gps;

    private AppConfig styles = AppConfig.getInstance();

    public TimeLogScreen(GpsReader agps) {
        // super();
        entries = new Vector();

        gps = agps;

        // A new screen's m_tracker is still null here, so each instance starts its own tracker
        // thread.
        if (m_tracker == null || !m_tracker.isRunning()) {
            // create tracker
            m_tracker = new FlightStateTracker(gps, entries);
            Thread thread = new Thread(m_tracker);
            thread.start();
        }
        // Time of day is the epoch seconds modulo 86400, the seconds into the current UTC day, so
        // 3600 means one hour after midnight.
        entries.addElement(GeoUtils.formatTime((int) ((System
                .currentTimeMillis() / 1000) % 86400))
                + " Application-Start");
    }

    // Draw ourself
    public final void paintContent(Graphics g) {
        int ypos = 0;

        // get height
        Font f = g.getFont();
        int lh = f.getHeight();

        // content is NULL - create it
        if (overlay == null) {
            menu = new MenuScreen();
            overlay = new FocusPanel();
            overlay.setWidth(width - 30);
            overlay.setHeight(height - styles.footerHeight - 80);
            overlay.setX(10);
            overlay.setY(60);
            // set data
            menu.resetSelection(0);
            menu.setOwner(this);
            overlay.addWidget(menu);
            overlay.layout();
        }

        // background
        g.setColor(styles.colors.background);
        g.setFont(styles.colors.font);
        g.fillRect(0, 0, width, height);

        // normal text
        g.setColor(styles.colors.foreground);
        ypos += lh;
        g.drawString("Time-Logger", 0, ypos, 0);
        ypos += lh;
        String state = "";
        if (m_tracker == null) {
            state = "---";
        } else {
            state = m_tracker.getStateName();
        }
        g.drawString("State: " + state, 10, ypos, 0);

        // check roll off

        if (entries.size() != shownCount) {
            // roll off?
            if (entries.size() < shownCount) {
                // roll off
                menu.clear();
                shownCount = 0;
            }

            for (int xx = shownCount; xx < entries.size(); xx++) {
                // append new items
                String tmp = (String) entries.elementAt(xx);
                menu.addItem(new MenuItem(tmp, tmp));
                System.out.println("Appended: " + tmp);
            }
            shownCount = entries.size();
        }

        // draw me
        overlay.paint(g);
        resetClip(g);
    }

    public final boolean handleKey(int key) {

        if (overlay != null) {
            if (overlay.handleKey(key)) {
                return true;
            }
        }

        // global
        return false;
    }

    public final void onAction(Widget w, int action) {
        // don't care
    }

}
