/*
 * Connects a JSR 179 location provider to a GpsReader: each location update becomes a GpsFix
 * passed to update, plus a ScreenPoint passed to publish when speed is known. The provider is
 * created in the constructor and recreated when it reports a state other than available, or when
 * restartIfStale finds no update for over 3 s. The listener callbacks run on the provider's thread
 * while getStatusText and restartIfStale may run on others, so the provider field is shared and
 * can change between reads. lastStatus records the last step reached, for the diagnostic text.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class GpsReader2 implements LocationListener {

    private LocationProvider provider;
    private GpsReader target;
    private long lastUpdateTime = 0L;
    private long lastReceiveTime = 0L;
    private String lastStatus = "";

    public GpsReader2(GpsReader target) {
        super();
        // The provider starts before target is assigned, so an update arriving in between takes
        // the null-target branch and is dropped.
        this.startProvider(null);
        this.target = target;
    }

    public final void stop() {
        resetProvider(provider);
    }

    public final void restartIfStale() {
        long idleMillis = System.currentTimeMillis() - this.lastUpdateTime;
        if (idleMillis > 3000) {
            this.startProvider(provider);
            // The timer is reset after restarting, so repeated calls restart at most once every 3
            // s while no updates arrive.
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }

    private static void resetProvider(LocationProvider p) {
        if (p == null) {
            return;
        }
        // Resets the provider and removes its listener so it sends no more callbacks to this
        // object.
        p.reset();
        p.setLocationListener(null, -1, -1, -1);
    }

    private boolean startProvider(LocationProvider oldP) {
        try {
            // The field is null while restarting, which getStatusText reports; if getting or
            // configuring the provider fails, it stays null and false is returned.
            this.provider = null;
            // lastReceiveTime is only set here, so the LR value shows seconds since the last
            // restart.
            this.lastReceiveTime = System.currentTimeMillis();
            this.lastStatus = "restart";
            Criteria cr;
            if (oldP != null) {
                resetProvider(oldP);
            }
            cr = new Criteria();
            cr.setAltitudeRequired(true);
            cr.setSpeedAndCourseRequired(true);
            provider = LocationProvider.getInstance(cr);
            // Interval, timeout and maximum age of 1 s each.
            provider.setLocationListener(this, 1, 1, 1);
        } catch (Throwable t) {
            System.out.println("Error: Unable to get LocationProvider: " + t.getMessage());
            return false;
        }

        System.out.println("JSR179 Init ok...");
        return true;
    }

    public final void locationUpdated(LocationProvider locationProvider, Location location) {
        if (target == null) {
            System.out.println("GPS-Reader == null");
            lastStatus = "GPS-Reader == null";
            return;
        }

        lastStatus = "locUpdating";
        lastUpdateTime = System.currentTimeMillis();
        GpsFix fix = new GpsFix();
        ScreenPoint point = new ScreenPoint();
        Coordinates coord = location.getQualifiedCoordinates();
        // An invalid location (no fix yet) has no coordinates: its fix keeps 0 for each.
        if (coord != null) {
            fix.longitude = coord.getLongitude();
            fix.latitude = coord.getLatitude();
            fix.altitude = coord.getAltitude();
        }

        // Time of day from the location timestamp in ms: 45015 s into the day gives 12:30:15.
        long timeSec = (location.getTimestamp() / 1000) % (24 * 60 * 60);
        fix.hours = (int) (timeSec / 3600);
        fix.minutes = (int) ((timeSec % 3600) / 60);
        fix.seconds = (int) (timeSec % 60);
        fix.satellites = location.isValid() ? (short) -100 : (short) 0;
        // The fix is passed on before the speed check, so positions arrive even when speed is
        // unknown.
        target.update(fix);
        lastStatus = "PosUpdated";

        // Speed & Course: speed converted from m/s to knots
        if (!Float.isNaN(location.getSpeed())) {
            // Converts m/s to knots; e.g. 10 m/s gives 19.44 kn.
            point.speed = location.getSpeed() * 3600.0F / 1852.0F;
            point.course = location.getCourse();
            target.publish(point);
            lastStatus = "CourseUpdated";
        }

    }

    public final void providerStateChanged(LocationProvider changedProvider, int newState) {
        System.out.println("Provder State Changed - new State: " + newState);
        lastStatus = "pStateChg: " + newState;
        // Any state other than available triggers a restart, which resets the current provider
        // rather than the one passed in.
        if (newState != LocationProvider.AVAILABLE) {
            if (changedProvider != this.provider) {
                System.out.println("Warnign arg0 != current provider");
            }
            startProvider(this.provider);
        }
    }

    /**
     * Mode 0 gives the provider state, 1 the seconds since the last update and since the last
     * restart, 2 the last status step; any other mode gives a fixed text.
     */
    public final String getStatusText(int mode) {
        // Read once: a restart on the provider's thread may set the field to null meanwhile.
        final LocationProvider provider = this.provider;
        if (provider == null) {
            return "Provider = null";
        }
        else if (mode == 0) {
            switch (provider.getState()) {
                case LocationProvider.AVAILABLE: {
                    return "Available";
                }
                case LocationProvider.OUT_OF_SERVICE: {
                    return "Out Of Service";
                }
                case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                    return "Temporarily Unavailable";
                }
                default: {
                    return "Unknown State";
                }
            }
        }
        else if (mode == 1) {
            return "LU: " + ((System.currentTimeMillis() - this.lastUpdateTime) / 1000) + " LR: " + ((System.currentTimeMillis() - this.lastReceiveTime) / 1000);
        }
        else if (mode == 2) {
            return "LM: " + this.lastStatus;
        }
        else {
            return "Unknown Index";
        }
    }

} // GpsReader2
