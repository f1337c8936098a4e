package org.calrovio.aero;

import javax.microedition.midlet.MIDlet;

import org.calrovio.mgui.DisplayManager;

import unnamed.AppConfig;
import unnamed.DashboardCanvas;
import unnamed.LayerStore;

/**
 * Entry MIDlet. The constructor loads stored state, and startApp shows the dashboard for the
 * stored GPS source, or for "dummy" when there is none.
 */
public class InFlight extends MIDlet {
	private AppConfig manager;
	private DashboardCanvas dashboard = null;
	
	public InFlight() {
		manager = AppConfig.getInstance(); //      <--- Singleton
		manager.setMidlet(this);
		LayerStore store = LayerStore.getInstance();
		// A failed store load is only logged, so the application still starts with whatever the
		// store holds.
		try {
			store.loadStore();
		} catch (Exception e) {
			System.out.println("Error while Importing List: " + e.getMessage());
			e.printStackTrace();
		}
		DisplayManager.getInstance().setMidlet(this);
	}
	
	//-- MAIN CONTROLS
	
	protected void destroyApp(boolean unconditional) {}
	protected void pauseApp() {
		// clear display manager
		DisplayManager.getInstance().clearStack();
	}
	
	/**
	 * True only when the platform property ends with "SDK". A missing property throws inside the
	 * try and is treated as a real device.
	 */
	private static boolean isEmulator() {
		try {
			String platform = System.getProperty( "microedition.platform" );
			System.out.println("EMUCHECK: " + platform);
			if (!platform.endsWith("SDK")) {
				return false;
			}
		} catch (Throwable t) {
			return false;
		}
		return true;
	}
	
	protected void startApp() {
		// On an emulator, start is delayed by one second before the first screen is shown.
		if (InFlight.isEmulator()) {
			System.out.println("EMULATOR DETECTED");
			try {
				Thread.sleep( 1000 );
			} catch (Exception e) {
				// ignore
			}
		}
		
		String source = manager.getGpsSource();
		// Empty or null sources are replaced so the canvas and the saved config always get a
		// non-empty source.
		if (source == null || source.length() <= 0) {
			source = "dummy";
		}
		try {
			manager.setGpsSource(source);
			manager.saveConfig();
			// show the dashboard
			if (dashboard == null) {
				dashboard = new DashboardCanvas(source);
			}
			DisplayManager.getInstance().show(dashboard);
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
