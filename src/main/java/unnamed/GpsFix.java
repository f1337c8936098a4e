/*
 * Holds one GPS reading: UTC time of day, position, altitude and quality fields, all public and
 * set directly by the reader.
 */
package unnamed;

public final class GpsFix {

	public int hours;
	public int minutes;
	public int seconds;
	public double latitude;
	public double longitude;
	public int fixQuality;
	public short satellites;
	public float horizontalAccuracy;
	public float altitude;

	public GpsFix() {
		super();
	}

	/**
	 * A copy of this fix, so a caller can move it without moving the reader's own fix.
	 */
	public final GpsFix clone() {
		GpsFix copy = new GpsFix();
		copy.hours = hours;
		copy.minutes = minutes;
		copy.seconds = seconds;
		copy.latitude = latitude;
		copy.longitude = longitude;
		copy.fixQuality = fixQuality;
		copy.satellites = satellites;
		copy.horizontalAccuracy = horizontalAccuracy;
		copy.altitude = altitude;
		return copy;
	}

	public final String toString() {
		// Builds multi-line text with one field per line and no zero padding, so 9:05:03 prints as
		// 9:5:3.
		return "UTC: " + (hours) + ":" + (minutes) + ":" + (seconds)
				+ "\nLat: " + (latitude) + "\nLong: " + (longitude)
				+ "\nfixQuality: " + (fixQuality) + "\nSats: " + (satellites)
				+ "\nHorizAcc: " + (horizontalAccuracy) + "\nAltitude: "
				+ (altitude);
	}

}
