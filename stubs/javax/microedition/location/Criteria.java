/*
 * Stand-in for JSR-179 (location API) on the emulator, which serves none: the criteria a
 * provider is asked for. The replaying provider always gives altitude, speed and course, so
 * nothing asked here changes what it gives.
 */
package javax.microedition.location;

public class Criteria {
	public void setAltitudeRequired(boolean required) {
	}

	public void setSpeedAndCourseRequired(boolean required) {
	}
}
