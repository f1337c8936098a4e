/*
 * Stand-in for JSR-179 (location API) on the emulator, which serves none: the coordinates of
 * a location. The replayed positions carry no accuracy.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
	QualifiedCoordinates(double latitude, double longitude, float altitude) {
		super(latitude, longitude, altitude);
	}
}
