package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.calrovio.mgui.Repaintable;
import org.calrovio.mgui.Theme;

/**
 * This class is a central configuration point, that is used by all other objects.
 * It sets up the UI Colors and Access to the Midlet. It also holds the global
 * configuration parameters of the App, manages loading and storing them in a
 * RecordStore and holds references to global components, like the
 * Map-Store.
 */
public final class AppConfig implements Repaintable {
	/**
	 * Created eagerly when the class loads. Its constructor already reads the stored config, so
	 * the store must be usable at that time.
	 */
	private static AppConfig instance = new AppConfig();
	
	
	// MIDlet Main accessor
	private MIDlet midlet;

	// GUI construction Parameters
	public Theme colors;
	public int footerHeight;

	public int highlightColor;
	public int shadowColor;
	
	// Canvas that shows the progress bar and handles repaints
	private DashboardCanvas canvas;

	// The shared map image record store
	private RecordStore recordStore;
	
	// Switch to prevent opening the map record store
	private boolean storeDisabled;
	
	/**
	 * The GPS source: "dummy", "JSR179" or the URL of an NMEA stream.
	 */
	private String gpsSource;

	/**
	 * The user name with which the positions get uploaded.
	 */
	private String userName;
	
	/**
	 * The password used together with the user name.
	 */
	private String password;
	
	/**
	 * The URLs of the upload and download servlets.
	 */
	public String uploadUrl = "http://tracking.example:8080/InFlightServer/MobileUploadServlet";
	public String downloadUrl = "http://tracking.example:8080/InFlightServer/MobileDownloadServlet";
	
	/**
	 * The minimum interval in ms between two GPS log records.
	 */
	private int logInterval;
	
	/**
	 * The format version of the stored marks; 0 until marks have been stored.
	 */
	private int markStoreVersion = 0;
	
	private boolean flashEnabled;
	
	/**
	 * The stored atmosphere of the density altitude screen.
	 */
	private Atmosphere atmosphere;

	// The default Home Position to use.
	private float homeLatitude;
	private float homeLongitude;
	
	/**
	 * Retrieves the user password.
	 * @return The User-Password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the user password.
	 * @param password The User-Password.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Retrieves the user name.
	 * @return The User-Name.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Sets the user name.
	 * @param userName The User-Name.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * Retrieves the atmosphere saved on the density altitude screen. These are also the
	 * config values restored from the app "config" RecordStore.
	 * 
	 * @see #setAtmosphere(Atmosphere)
	 * @return Configuration Object holding the last settings set.
	 */
	public Atmosphere getAtmosphere() {
		return atmosphere;
	}

	/**
	 * Activate current Default Configuration.
	 * 
	 * @param atmosphere The atmosphere to store.
	 * 
	 * @see #getAtmosphere()
	 */
	public void setAtmosphere(Atmosphere atmosphere) {
		this.atmosphere = atmosphere;
	}

	public int getLogInterval() {
		return logInterval;
	}

	public void setLogInterval(int logInterval) {
		this.logInterval = logInterval;
	}

	public String getGpsSource() {
		return gpsSource;
	}

	public void setGpsSource(String gpsSource) {
		this.gpsSource = gpsSource;
	}

	public boolean isFlashEnabled() {
		return flashEnabled;
	}

	public void setFlashEnabled(boolean flashEnabled) {
		this.flashEnabled = flashEnabled;
	}

	public int getMarkStoreVersion() {
		return markStoreVersion;
	}

	public void setMarkStoreVersion(int markStoreVersion) {
		// Always stores version 10
		this.markStoreVersion = 10;
	}

	public float getHomeLongitude() {
		return homeLongitude;
	}

	public float getHomeLatitude() {
		return homeLatitude;
	}

	public void setHomeLongitude(float homeLongitude) {
		this.homeLongitude = homeLongitude;
	}

	public void setHomeLatitude(float homeLatitude) {
		this.homeLatitude = homeLatitude;
	}


	public static AppConfig getInstance () {
		return instance;
	}
	
	public AppConfig() {
		colors = Theme.getInstance();
		highlightColor = colors.highlight;
		shadowColor = colors.shadow;

		footerHeight = 50;
		storeDisabled = false;

		// First initialize defaults, then read the config from the
		// config Record in the App RecordStore
		initDefaults();
		
		// Now load the saved configuration for all Parameters that can be
		// stored.
		loadConfig();
	}

	/**
	 * Sets the MIDlet of the app on this class.
	 * 
	 * @param midlet
	 */
	public void setMidlet(MIDlet midlet) {
		this.midlet = midlet;
	}
	
	/**
	 * Exit the App at any time, from any screen.
	 */
	public static void exitApp() {
		if (instance.midlet != null) {
			instance.midlet.notifyDestroyed();
		} else {
			System.exit(0);
		}
	}

	/**
	 * Load the configuration from the record store.
	 */
	private void loadConfig() {
		System.out.println("Reading config...");

		// (Re)set the defaults for all config Parameters
		initDefaults();
		
		byte[] currentRecord;
		try {
			RecordStore configStore = RecordStore.openRecordStore(
					"config", false);
			
			// The Configuration Record has ID=1.
			currentRecord = configStore.getRecord(1);
			configStore.closeRecordStore();

			// Check the version number in the config. This is the first
			// Parameter written into the Config-Record.
			final int configVersion = 12;

			DataInputStream dataIn = new DataInputStream(
					new ByteArrayInputStream(currentRecord));
			int readVersion;
			if ((readVersion = dataIn.readInt()) != configVersion) {
				throw new IOException("Stored Config-Version ("+readVersion+") does not match this version ("+configVersion+")");
			}
			
			// Read the parameters in the order in which they have been
			// written in the #saveConfig() method.
			gpsSource = dataIn.readUTF();
			userName = dataIn.readUTF();
			password = dataIn.readUTF();
			
			logInterval = dataIn.readInt();
			markStoreVersion = dataIn.readInt();
			
			flashEnabled = dataIn.readBoolean();
			
			// Altitude is stored as an int, so its fraction is lost on a save/load round trip. For
			// example, 12.7 comes back as 12.
			atmosphere.altitude = dataIn.readInt();
			
			atmosphere.temperature = dataIn.readInt();
			atmosphere.humidity = dataIn.readInt();
			atmosphere.pressure = dataIn.readFloat();
			
			homeLatitude = dataIn.readFloat();
			homeLongitude = dataIn.readFloat();
			
			dataIn.close();			
		} catch (Exception e) {
			System.out.println("Error: Cannot read config: " + e.getMessage());
			e.printStackTrace();
		}

	}
	

	/**
	 * Sets defaults for all stored parameters.
	 */
	private void initDefaults() {
		gpsSource = "dummy";
		userName = "demo";
		password = "demo";
		
		logInterval = 800;
		
		flashEnabled = false;
		
		atmosphere = new Atmosphere();
		atmosphere.altitude = 0;
		atmosphere.temperature = 15;
		atmosphere.humidity = 0;
		atmosphere.pressure = 1013;
		
		// The default Home Position to use.
		homeLatitude = 47.0f;
		homeLongitude = 8.5f;
	}
	
	/**
	 * Save the configuration to the MIDlet-RecordStore, so it can be used
	 * after closing the application.
	 */
	public void saveConfig() {
		System.out.println("Storing Config...");
		RecordStore configStore = null;
		try {
			// Ensure that we do not store null
			if (gpsSource == null) {
				gpsSource = "";
			}
			
			if (userName == null) {
				userName = "";
			}
			
			if (password == null) {
				password = "";
			}
			
			// Delete any possibly existing data
			try {
				// Deleting the store first leaves only one record, so the new record gets ID 1
				// again for loadConfig. The deletion fails harmlessly when no store exists yet.
				RecordStore.deleteRecordStore("config");
			} catch (Exception e) {
				System.out.println("Note: Cannot delete Store");
			}
			
			// Create our new recordstore
			configStore = RecordStore.openRecordStore(
					"config", true);

			final int configVersion = 12;
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// data elements in the config store.
			DataOutputStream dataOut = new DataOutputStream(buffer);
			dataOut.writeInt(configVersion);
			
			dataOut.writeUTF(gpsSource);
			dataOut.writeUTF(userName);
			dataOut.writeUTF(password);

			dataOut.writeInt(logInterval);
			dataOut.writeInt(markStoreVersion);
			
			dataOut.writeBoolean(flashEnabled);

			dataOut.writeInt((int)atmosphere.altitude);
			// These fields must stay in the same order as the reads in loadConfig.
			dataOut.writeInt(atmosphere.temperature);
			dataOut.writeInt(atmosphere.humidity);
			dataOut.writeFloat(atmosphere.pressure);

			dataOut.writeFloat(homeLatitude);
			dataOut.writeFloat(homeLongitude);

			// OK, flush the DataOutputStream into the associated
			// Byte-Array
			dataOut.flush();

			// The record is now ready to be stored
			byte[] data = buffer.toByteArray();
			configStore.addRecord(data, 0, data.length);

			configStore.closeRecordStore();
			configStore = null;
			
			dataOut.close();			
			
		} catch (Exception e) {
			System.out.println("Error storing the Config: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// A failed write still closes the store, so the next save can delete it.
			if (configStore != null) {
				try {
					configStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Asks from the Repaint-thread a redraw of the Screen.
	 */
	public void requestRepaint() {
		if (canvas != null) {
			canvas.wakeRenderer();
		} else {
			System.out.println("Warning: RequestRepaint without GPSCanvas");
		}
		}
		
	/**
	 * Shows a new progress bar on the current canvas.
	 */
	public void startProgress() {
		if (canvas == null) {
			// The display, that we access does not (yet) exist.
			System.out.println("Warning: Unable to create new Progress bar - no GPSCanvas");
			return;
		}
		
		canvas.showProgress();
		
		requestRepaint();
	}

	/**
	 * This method allows you to set a new title on the progress bar.
	 * 
	 * @param message The Message Item to set on the progress bar.
	 * @param progress The Percentage in the scale 0-100.
	 */
	public void setProgress(String message, int progress) {
		if (canvas == null) {
			// The display, that we access does not (yet) exist.
			// Just return silently...
			return;
		}
		
		canvas.updateProgress(message, progress);
		
		requestRepaint();
	}
	
	/**
	 * Stop the Progress bar display from rendering.
	 */
	public void endProgress() {
		if (canvas == null) {
			// The display, that we access does not (yet) exist.
			// Just return silently...
			return;
		}
		canvas.clearProgress();
		
		requestRepaint();
	}

	/**
	 * Sets the canvas used for repaints and progress display.
	 * 
	 * @param canvas The Canvas Object to use in a GPS-Application.
	 */
	public void setCanvas(DashboardCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Opens the map image RecordStore, unless the store is disabled.
	 * Call #closeMapStore() when you are done.
	 * 
	 * @return The Reference to the current map store, or null if disabled.
	 * @see #closeMapStore()
	 */
	public RecordStore openMapStore() throws RecordStoreException {
		// While the store is disabled, callers get null and must handle it.
		if (storeDisabled) {
			return null;
		}
		
		if (recordStore == null) {
			// The store is opened without create, so it throws if the map image store does not yet
			// exist. Later calls reuse the same open handle.
			recordStore = RecordStore.openRecordStore("mapimg", false);
		}
		return recordStore;
	}

	/**
	 * Sets whether opening the map store is disabled.
	 * 
	 * @param disable If this is true, #openMapStore() returns null.
	 */
	public void setStoreDisabled(boolean disable) {
		this.storeDisabled = disable;
	}

	/**
	 * Close the RecordStore that has been opened by a previous call to
	 * #openMapStore().
	 * 
	 * @see #openMapStore()
	 */
	public void closeMapStore() throws RecordStoreException {
		if (recordStore == null) {
			return;
		}
		recordStore.closeRecordStore();
		// Cleared so that the next openMapStore opens the store again instead of using a closed
		// handle.
		recordStore = null;		
	}
}
