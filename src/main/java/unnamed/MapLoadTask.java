package unnamed;

/**
 * Runnable that refreshes the directory listing of a file browser in the
 * background.
 * 
 * @see #run
 */
final class MapLoadTask implements Runnable {
	/** Reference to the Map Browser. */
	private FileBrowser browser;

	/** Path to the subfolder below the browser root. */
	private String path;

	/**
	 * Creates the task that lists the directory at the path specified.
	 * 
	 * @param browser
	 *            Reference to the Map-Browser.
	 * @param path
	 *            Path to the subfolder below the browser root.
	 */
	public MapLoadTask(FileBrowser browser, String path) {
		this.browser = browser;
		this.path = path;
	}

	/**
	 * Refreshes the file listing that was specified in the constructor.
	 */
	public void run() {
		// Lists the directory synchronously on whichever thread runs this task, one listing of
		// the browser at a time.
		synchronized (browser) {
			FileBrowser.listDirectory(browser, path);
		}
	}
}
