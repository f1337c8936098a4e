package unnamed;

/**
 * Background task that downloads a map from the server and passes it
 * to the store, showing the progress meanwhile.
 */
public final class MapImporter implements Runnable {
	// Locations to read and write the currently downloaded Map
	private SliceMap store;
	private SliceMap source;

	// The parameters for the download
	// The URL on the HTTP Server from where we download
	private String url;
	// The user who requests the map
	private String user;
	// The user's password
	private String password;
	
	public MapImporter(SliceMap source, String url, String user, String password, SliceMap store) {
		this.source = source;
		this.url = url;
		this.user = user;
		this.password = password;
		this.store = store;
	}
	
	/**
	 * Run the Task...
	 */
	public void run() {
		final AppConfig config = AppConfig.getInstance();
		try {
			// Initialize the Progress bar on the main display
			config.startProgress();
			config.setProgress("Downloading Map", 1);
			
			System.out.println("Importing from URL: " + url);
			
			// This blocks until the whole download finishes. Only the 1, 85 and 99 steps are ever
			// shown, with no progress in between.
			this.store.setSlices(source.downloadMap(url, user, password));
			
			System.out.println("Import Done - Writing to Record Store");
			config.setProgress("Optimizing...", 85);
			config.setProgress("Done!", 99);
			
			System.out.println("*** Reading Done *** " + store.getSliceCount());
		} catch (Exception e) {
			System.out.println("Error while importing Records: " + e.getMessage());
			e.printStackTrace();
			config.setProgress("ERROR in Download", 99);
		}
		
		// Keep the final message visible for a moment
		try {
			// The final message stays up for 3 s before endProgress, whether the download
			// succeeded or failed.
			Thread.sleep(3000);
		} catch (Exception e) {
		}
		
		config.endProgress();
	}
}
