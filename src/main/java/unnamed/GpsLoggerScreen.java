package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.calrovio.mgui.FocusPanel;
import org.calrovio.mgui.ItemListener;

/**
 * This widget controls the Logger active on the current GPS-Feed. You can
 * upload the Log to a server, store it locally or delete it. The minimum
 * interval (in ms) between GPS Logpoints can be selected.
 * 
 * You can also see some information about the currently used record store and
 * get hints about how much space is left.
 * 
 */
public final class GpsLoggerScreen extends Screen implements ItemListener {
	// Record store statistics (entries, bytes used, bytes free, ..., bytes per entry)
	private int[] storageStats = new int[4];
	private long lastStatsTime = 0L;

	private AppConfig config = AppConfig.getInstance();

	// The Logger fed by the GPS reader
	private DataLogger logger;

	// This is the menu that is active to control the Logger on screen
	private FocusPanel menu = null;

	// Logging Control in the menu
	private MenuItem loggingOption;
	private MenuScreen menuList;

	// File dialog to choose where the log is saved
	private FileBrowser saveDialog;

	public GpsLoggerScreen(GpsReader gpsReader) {
		// Initialize the loggingOption as a checkbox that can be switched
		// on and off
		loggingOption = new MenuItem("Logging", new Integer(2));
		// Types 2 and state 0 make this item an unchecked toggle. onAction reads state 1 as
		// logging on.
		loggingOption.type = 2;
		loggingOption.state = 0;

		try {
			this.logger = new DataLogger(gpsReader);
			// The Config form's Log Interval is the logger's interval in ms.
			this.logger.setLogIntervalMs(config.getLogInterval());

			// Start the logger
			this.logger.start();
		} catch (Exception ex) {
			System.out.println("Unable to initialize Logger: "
					+ ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void paintContent(Graphics g) {
		int rowHeight = g.getFont().getHeight();
		g.setColor(config.colors.background);
		g.setFont(config.colors.font);
		g.fillRect(0, 0, width, height);

		// Print out some info
		g.setColor(config.colors.foreground);
		int currentY = 0;
		g.drawString("GPS-LOGGER", 0, currentY, 0);
		currentY += rowHeight;
		g.drawString("Active: " + (logger.isPaused() ? "No" : "Yes"), 0,
				currentY, 0);
		currentY += rowHeight;
		g.drawString("Interval: " + logger.getLogIntervalMs() + "ms", 0,
				currentY, 0);
		currentY += rowHeight;
		g.drawString("Points: " + logger.getRecordCount(), 0, currentY,
				0);
		currentY += rowHeight;

		// Get the Statistics from the record store only every 10s
		if (System.currentTimeMillis() - lastStatsTime > 10000L) {
			storageStats = logger.getStoreStatistics();
			lastStatsTime = System.currentTimeMillis();
		}
		g.drawString("Storage: ", 0, currentY, 0);
		currentY += rowHeight;
		g.drawString("Entries: " + storageStats[0], 10, currentY,
				0);
		currentY += rowHeight;
		g.drawString("Bytes-Used: " + storageStats[1], 10, currentY,
				0);
		currentY += rowHeight;
		g.drawString("Bytes-Free: " + storageStats[2], 10, currentY,
				0);
		currentY += rowHeight;
		if (storageStats[4] > 0) {
			// Display the estimated number of entries that can be
			// stored
			int entriesAvailable = storageStats[2] / storageStats[4];
			g.drawString("Entries-Free: " + entriesAvailable, 10, currentY,
					0);
			currentY += rowHeight;

			// And display how much time is left if we continue
			// applying the current parameters
			int leftTime = entriesAvailable
					* (int) Math.ceil(logger.getLogIntervalMs() / 1000.0);
			g.drawString("Time-Left: " + GeoUtils.formatTime(leftTime), 10,
					currentY, 0);
		}

		// Finally render the menu on top if necessary
		if (menu != null) {
			menu.paint(g);
			// The panel may leave a translation and clip on g, so both are undone before anything
			// else draws.
			resetClip(g);
		}
	}

	/**
	 * This method restores the translation and clipping rectangle after a
	 * panel has been painted.
	 * 
	 * @param g
	 *            The Grahics object of the current renderer
	 */
	protected void resetClip(Graphics g) {
		// Unset the translation
		g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
		// Reset the clipping rectangle
		g.setClip(0, 0, width, height);
	}

	private void clearDialogs() {
		menu = null;
		saveDialog = null;
	}

	private void clearMenus() {
		clearDialogs();
		menuList = null;
	}

	public boolean handleKey(int k) {
		if (menu != null) {
			// If the menu is active, let it handle the key first.
			if (menu.handleKey(k)) {
				return true;
			}
		}

		switch (k) {
		// Both -6 and the star key toggle the menu. Pressing either while a menu or dialog is open
		// closes it instead.
		case -6:
		case Canvas.KEY_STAR:
			// Close existing menus or show the menu
			if (menu != null) {
				clearDialogs();
			} else {
				// Show the menu
				clearDialogs();
				FocusPanel panel = new FocusPanel();
				panel.setParent(AppConfig.getInstance());
				panel.setWidth(width - 40);
				// The panel leaves a 20 px margin on every side and also stays clear of the
				// footer.
				panel.setHeight(height - config.footerHeight - 40);
				panel.setX(20);
				panel.setY(20);

				menuList = new MenuScreen();
				menuList.addItem(loggingOption);
				menuList.addItem(new MenuItem("Upload Log",
						new Integer(4)));
				menuList.addItem(new MenuItem("Save to File",
						new Integer(5)));
				menuList.addItem(new MenuItem("Delete Log",
						new Integer(3)));
				menuList.addItem(new MenuItem("Cancel", new Integer(
						1)));
				// With this screen as owner, menu selections come back through onAction.
				menuList.setOwner(this);
				panel.addWidget(menuList);
				panel.layout();
				menu = panel;
			}
			return true;
		}

		return false;
	}

	/**
	 * Uses the forwarded value as the logger's log interval in ms.
	 * 
	 * @param intervalMs
	 *            The value passed to the logger.
	 */
	public void setLogInterval(int intervalMs) {
		// Any value passed here is taken as the interval in ms, with no range check.
		logger.setLogIntervalMs(intervalMs);
	}

	private void showSaveDialog() {
		System.out.println("ShowSaveDialog...");
		clearDialogs();
		FocusPanel panel = new FocusPanel();
		panel.setParent(AppConfig.getInstance());
		panel.setWidth(width - 40);
		panel.setHeight(height - config.footerHeight - 40);
		panel.setX(20);
		panel.setY(20);

		saveDialog = new FileBrowser(null, true);
		saveDialog.setOwner(this);
		saveDialog.addItem(new MenuItem("Test", "Test"));
		panel.addWidget(saveDialog);
		panel.layout();
		menu = panel;
	}

	public void onAction(Widget w, int action) {
		if (w == menuList) {
			if (action == 3) {
				// The logging checkbox was switched
				if (loggingOption.state == 1) {
					logger.setPaused(false);
				} else {
					logger.setPaused(true);
				}
				return;
			} else if (action == 1) {
				switch (((Integer) menuList.getSelected().data).intValue()) {
				case 5:
					// The menu references are cleared first, so the save dialog replaces the menu
					// rather than stacking on it.
					clearMenus();
					showSaveDialog();
					return;
				case 4:
					// Upload the log in background
					logger.uploadInBackground(
							config.uploadUrl,
							config.getUserName(), config.getPassword());
					break;
				case 3:
					// Request deletion of the store
					logger.requestDelete();

					// Force a reread of the store statistics
					lastStatsTime = 0L;
					break;
				case 1:
					break;
				default:
					System.out.println("Unknown Selection in Menu");
				}
			}
			// Every other menu action, including Cancel and unknown selections, closes the menu.
			clearMenus();
		} else if (w == saveDialog) {
			if (action == 2) {
				clearDialogs();
			} else if (action == 1) {
				// Build up the target Filename
				StringBuffer selPath = new StringBuffer(saveDialog.getCurrentPath());
				StringBuffer fn = new StringBuffer("/GPSLOG");
				long fileNo = -1;

				// The date and the time of day are both taken in UTC, as the log's timestamps are.
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				StringBuffer sb = new StringBuffer(50);
				final long millis = cal.getTime().getTime();

				// Append the date and the time of day
				GeoUtils
						.appendPadded(sb, cal.get(Calendar.YEAR), 4);
				sb.append("-");
				GeoUtils.appendPadded(sb,
						cal.get(Calendar.MONTH) + 1, 2);
				sb.append("-");
				GeoUtils.appendPadded(sb,
						cal.get(Calendar.DAY_OF_MONTH), 2);
				sb.append("_");
				// Time of day is taken from epoch millis modulo 86400 s, which gives UTC. For
				// example, millis 90061000 gives 3661 s.
				sb.append(GeoUtils.formatTime((int) ((millis / 1000L) % 86400L)));

				// The resulting name is the selected path followed by /GPSLOG, the date_time and
				// .log.
				selPath.append(fn.append(sb.toString()).append(".log").toString());
				
				logger.uploadInBackground(selPath.toString(),
						config.getUserName(), config.getPassword());
				clearDialogs();
			}
		}
	}
}
