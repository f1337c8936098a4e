/*
 * Stand-in for JSR-179 (location API) on the emulator, which serves none: the criteria a
 * provider is asked for. The replaying provider always gives altitude, speed and course.
 */
package javax.microedition.location;

public class Criteria {
	private boolean altitudeRequired;
	private boolean speedAndCourseRequired;

	public void setAltitudeRequired(boolean required) {
		altitudeRequired = required;
	}

	public void setSpeedAndCourseRequired(boolean required) {
		speedAndCourseRequired = required;
	}
}
