/*
 * Passes a light value to the Nokia DeviceControl API, checking for the class once and refusing
 * every later call after any failure.
 */
package org.calrovio.aero;

import com.nokia.mid.ui.DeviceControl;

public final class DeviceLight {

	private int state = 0;

	public DeviceLight() {
	}

	public final boolean setLight(int input) {
		if (state < 0) {
			return false;
		}
		try {
			if (state == 0) {
				Class.forName("com.nokia.mid.ui.DeviceControl");
				state = 1;
			}
			DeviceControl.setLights(0, input);
		} catch (Throwable t) {
			state = -1;
			return false;
		}
		return true;
	}

}
