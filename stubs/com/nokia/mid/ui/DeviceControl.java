/*
 * Device stand-in for the Nokia UI API's DeviceControl (no package serves it): there is no
 * backlight here, so the level given is kept and printed.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	/** The last level given to setLights. */
	public static int level;

	public static void setLights(int num, int newLevel) {
		level = newLevel;
		System.out.println("DeviceControl: lights " + num + " at " + newLevel);
	}
}
