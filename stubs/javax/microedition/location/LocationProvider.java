/*
 * Device stand-in for JSR-179 (location API) on the emulator, which serves none. Each provider
 * replays the positions of the plain text file named by the system property "location.replay",
 * one line "latitude longitude altitude speed course" (degrees, metres, m/s, degrees) at each
 * interval, from the first line again after the last; a line "-" reports an invalid location, as
 * a device does before its first fix. With no such file it stays temporarily unavailable and
 * reports nothing.
 */
package javax.microedition.location;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider implements Runnable {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private final List<String> lines;
	private LocationListener listener;
	private int interval;
	private Thread thread;

	private LocationProvider(List<String> lines) {
		this.lines = lines;
	}

	public static LocationProvider getInstance(Criteria criteria) {
		List<String> lines = new ArrayList<String>();
		String file = System.getProperty("location.replay");
		if (file != null) {
			try {
				for (String line : Files.readAllLines(Paths.get(file))) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
			} catch (IOException e) {
				System.out.println("Location replay: cannot read " + file + ": " + e);
			}
		}
		return new LocationProvider(lines);
	}

	public int getState() {
		return lines.isEmpty() ? TEMPORARILY_UNAVAILABLE : AVAILABLE;
	}

	/** Positions go to the listener every interval seconds (1 when not positive); null stops them. */
	public synchronized void setLocationListener(LocationListener newListener, int newInterval, int timeout, int maxAge) {
		listener = newListener;
		// In JSR-179, -1 asks for the default interval and 0 for state changes only; here both
		// give one second. Timeout and maxAge are ignored.
		interval = newInterval > 0 ? newInterval : 1;
		if (listener != null && thread == null) {
			thread = new Thread(this, "location-replay");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Nothing is pending here: positions only come from the replay thread. */
	public void reset() {
	}

	public void run() {
		for (int next = 0;; next++) {
			LocationListener current;
			synchronized (this) {
				current = listener;
				if (current == null) {
					thread = null;
					return;
				}
			}
			if (!lines.isEmpty()) {
				String[] f = lines.get(next % lines.size()).split("\\s+");
				if (f[0].equals("-")) {
					current.locationUpdated(this, new Location(null, Float.NaN, Float.NaN, System.currentTimeMillis()));
				} else {
					QualifiedCoordinates c = new QualifiedCoordinates(Double.parseDouble(f[0]),
							Double.parseDouble(f[1]), Float.parseFloat(f[2]));
					current.locationUpdated(this, new Location(c, Float.parseFloat(f[3]),
							Float.parseFloat(f[4]), System.currentTimeMillis()));
				}
			}
			try {
				Thread.sleep(interval * 1000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
