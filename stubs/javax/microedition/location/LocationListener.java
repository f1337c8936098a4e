/*
 * Stand-in for JSR-179 (location API) on the emulator, which serves none: what a provider
 * reports to.
 */
package javax.microedition.location;

public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
