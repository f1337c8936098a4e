package unnamed;

/**
 * A plain holder for one position fix; the time fields are UTC time of day only, with no date.
 */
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

	public final String toString() {
		return "UTC: " + (hours) + ":" + (minutes) + ":" + (seconds)
				+ "\nLat: " + (latitude) + "\nLong: " + (longitude)
				+ "\nfixQuality: " + (fixQuality) + "\nSats: " + (satellites)
				+ "\nHorizAcc: " + (horizontalAccuracy) + "\nAltitude: "
				+ (altitude);
	}

}
