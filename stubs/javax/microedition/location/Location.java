/*
 * Stand-in for JSR-179 (location API) on the emulator, which serves none: one replayed
 * position, with its speed in m/s, its course in degrees and the time it was taken; an invalid
 * one has no coordinates.
 */
package javax.microedition.location;

public class Location {
	private final QualifiedCoordinates coordinates;
	private final float speed;
	private final float course;
	private final long timestamp;

	Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}
}
