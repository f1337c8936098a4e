/*
 * Stand-in for JSR-179 (location API) on the emulator, which serves none: a position in
 * degrees, with its altitude in metres.
 */
package javax.microedition.location;

public class Coordinates {
	private final double latitude;
	private final double longitude;
	private final float altitude;

	/**
	 * Takes any value, unlike JSR-179, which throws on an out-of-range latitude or longitude.
	 */
	Coordinates(double latitude, double longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}
}
