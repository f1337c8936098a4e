/*
 * Derives a flight phase from smoothed GPS speed and appends each change of phase, stamped with
 * the time of day, to a shared Vector. Its lock is registered with the GpsReader; run waits on it,
 * up to 30 s, then reads the latest fix and point. Speed is smoothed exponentially and fed through
 * a state machine whose next state depends on the current one. The caller must run it on a thread;
 * an exception in a pass is printed and the loop goes on.
 */
package unnamed;

import java.util.Vector;

public final class FlightStateTracker implements Runnable {


	private Object lock = new Object();

	private GpsReader source;
	private boolean running = true;
	private Vector log;
	/**
	 * Same unit as the published points; GpsReader2 publishes knots.
	 */
	private double smoothedSpeed = 0; // kn
	private double smoothingFactor = 0.2;
	private int stateIndex = 0;
	private static String[] stateNames = new String[] { "Unknown", "Standing",
			"Taxi", "RUNUP", "TakeOff", "Flying", "Landing" };

	public final String getStateName() {
		if (stateIndex < 0 || stateIndex >= stateNames.length)
			return "Invalid";
		else
			return stateNames[stateIndex];
	}

	public final boolean isRunning() {
		return running;
	}


	public FlightStateTracker(GpsReader source, Vector log) {
		super();
		this.log = log;
		this.source = source;
		this.source.addListener(lock);
	}

	public final void run() {

		int lastState = -1;

		while (running) {


			try {
				GeoUtils.waitOn(lock, 30000L);
				GpsFix fix = source.getPosition();
				ScreenPoint point = source.getLast();

				if (fix != null && point != null) {
					// Exponential smoothing with factor 0.2: starting from 0, two readings of 50
					// give 10, then 18.
					this.smoothedSpeed = point.speed * this.smoothingFactor
							+ this.smoothedSpeed * (1 - this.smoothingFactor);

					// Truncated to whole knots before the thresholds are applied.
					int speed = (int) this.smoothedSpeed;


					if (point != null) {
						// determine state
						if (speed > 100) { // speedSmoothed
							// Above 100 the state becomes flying, whatever it was before.
							stateIndex = 5; // flying
						} else {
							switch (stateIndex) {
							case 0: // unknown
							// Index 0, and any index without its own case such as 3, lands here;
							// between 30 and 90 the state stays as it is.
							default:
								if (speed < 2)
									stateIndex = 1;
								else if (speed > 90)
									stateIndex = 5;
								else if (speed < 30) {
									stateIndex = 2; // taxi
								}
								break;
							case 1: // standing
								if (speed > 4) {
									stateIndex = 2;
								} else if (speed > 30) {
									stateIndex = 4; // takeoff
								}
								break;
							case 2: // taxi
								// Different thresholds going up and going down (4 and 30, 60 and
								// 10) keep the state from flipping on small speed changes.
								if (speed < 4) { // standing
									stateIndex = 1;
								} else if (speed > 30) {
									stateIndex = 4; // takeoff
								}
								break;
							case 4: // takeoff
								if (speed > 60) {
									stateIndex = 5; // flying
								} else if (speed < 10) {
									stateIndex = 2; // taxi
								}
								break;
							case 5: // flying
								if (speed < 60) {
									stateIndex = 6; // landing
								}
								break;
							case 6: // landing
								if (speed > 60) {
									stateIndex = 4; // takeoff
								} else if (speed < 10) {
									stateIndex = 2; // taxi
								}
								break;

							}
						}
					}

				}

				// lastState starts at -1, so the first pass always logs the current state, even
				// with no fix; the timestamp is the system clock's seconds into the day.
				if (stateIndex != lastState) {
					lastState = stateIndex;
					log.addElement(GeoUtils.formatTime((int)(System.currentTimeMillis() / 1000 % (24*60*60))) + " " + getStateName());
				}

			} catch (Exception e) {
				System.out.println("Error in TimeLogger Thread: "	+ e.getMessage());
				e.printStackTrace();
			}

		}



	}

} // FlightStateTracker
