/*
 * Logs GPS fixes into a record store on its own thread and uploads the stored records over HTTP or
 * to a file. The constructor registers the shared lock object with the GpsReader and creates the
 * thread; start runs it, and the loop waits on that lock, up to 60 s at a time, before each pass.
 * The logger starts paused, so nothing is stored until setPaused(false); a pass then stores at
 * most one 28-byte record per log interval. requestDelete and setPaused wake the loop through the
 * same lock, and only the loop opens, deletes or closes the store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DataLogger implements Runnable {

	/**
	 * Minimum gap between records; a record is written only when strictly more than this many ms
	 * have passed since the last one.
	 */
	private int logIntervalMs = 4800;
	private long lastLogTime = 0L;

	private GpsReader source;
	private RecordStore recordStore;
	private boolean running = true;
	private Object lock = new Object();
	private Thread thread;
	private boolean paused = true;
	/**
	 * Byte size of the last record written; 28 = 8 (time) + 8 + 8 (latitude, longitude) + 4
	 * (altitude).
	 */
	private int recordSize = 28;
	/**
	 * Incremented by the loop for each stored record and reset by each open or reopen of the
	 * store.
	 */
	private int recordCount = 0;
	/**
	 * Set by requestDelete and cleared by the loop before it recreates the store.
	 */
	private boolean deleteRequested = false;

	private AppConfig statusDisplay = AppConfig.getInstance();

	public final int getLogIntervalMs() {
		return logIntervalMs;
	}

	public final void setLogIntervalMs(int logIntervalMs) {
		this.logIntervalMs = logIntervalMs;
	}

	public final int getRecordCount() {
		return recordCount;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
		// Only unpausing wakes the loop waiting on the lock; pausing just stops the next pass from
		// logging.
		if (!this.paused) // unpausing
			GeoUtils.wakeAll(lock);
	}

	public DataLogger(GpsReader source) {
		super();
		this.source = source;
		this.source.addListener(lock);
		// The thread is only created here; start must be called exactly once for logging to begin,
		// because a Java thread cannot be started twice.
		this.thread = new Thread(this);
	}

	public final int[] getStoreStatistics() {
		// Slots 0 to 4 hold record count, used bytes, free bytes, version and last record size. If
		// the store is not open yet, the call fails and the unfilled slots stay 0.
		int[] stats = new int[5];
		try {
			stats[0] = recordStore.getNumRecords();
			stats[1] = recordStore.getSize();
			stats[2] = recordStore.getSizeAvailable();
			stats[3] = recordStore.getVersion();
			stats[4] = this.recordSize;
		} catch (Exception e) {
			System.out.println("Error getting Store Statistics: "
					+ e.getMessage());
			e.printStackTrace();
		}
		return stats;
	}

	private final void openStore(String storeName) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(storeName, true);
		// Counts the records kept from earlier runs too; a new store starts at 0.
		recordCount = recordStore.getNumRecords();
	}

	private final void closeStore() {
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
			else
				System.out.println("Unable to close Record Store: logger-store = null");
		} catch (Exception e) {
			System.out.println("Error: Unable to close Logger Store: " + e.getMessage());
		}
	}

	public final void requestDelete() {
		// Only flags the request and wakes the loop; the delete itself runs on the logger thread
		// between passes.
		deleteRequested = true;
		GeoUtils.wakeAll(lock);
	}

	public final void start() {
		running = true;
		thread.start();
	}

	public final void run() {
		try {
			try {
				// A failed open is only printed; later passes then fail when adding a record and
				// print that error instead.
				openStore("GPSLOG");
			} catch (Exception e) {
				System.out.println("Error Opening Record Store for logging: " + e.getMessage());
			}
			while (running) {
				GeoUtils.waitOn(lock, 60000L);
				// A delete pass closes, deletes and reopens the store under the same name, so the
				// record count restarts at 0. It then skips logging for that pass.
				if (deleteRequested) {
					deleteRequested = false;
					System.out.println("Deleting Store...");					
					this.closeStore();

					String storeName = "GPSLOG";
					try {
						RecordStore.deleteRecordStore(storeName);
					} catch (Exception e) {
						System.out.println("Unable to delete Record Store: " + e.getMessage());
					}

					try {
						this.openStore("GPSLOG");
					} catch (Exception e) {
						System.out.println("Error while (re-)opening Logging-Store:" + e.getMessage());
					}
					continue;
				} // deleteRequested

				if (!paused) {
					if ((System.currentTimeMillis() - this.lastLogTime) > this.logIntervalMs) {
						this.lastLogTime = System.currentTimeMillis();
						GpsFix gpsData = source.getPosition();
						if (gpsData == null) {
							System.out
									.println("Warning: Logger: gpsData == null - not logging");
						} else {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							try {
								baos.reset();

								// ------------ Write Record to Stream


								long epochDays = System.currentTimeMillis() / ( 1000*60*60*24);
								// The fix only carries a time of day, so it is added to the start
								// of the current day from the system clock. With epochDays 2 and a
								// fix at 12:30:15, fixSeconds is 172800 + 45015 = 217815, stored
								// as 217815000 ms.
								long midnightSeconds = epochDays * (60 * 60 * 24);								
								long fixSeconds =  midnightSeconds + (gpsData.hours * 60 * 60) + (gpsData.minutes * 60) + (gpsData.seconds);
								
								dos.writeLong( fixSeconds * 1000 );
								
								dos.writeDouble(gpsData.latitude);
								dos.writeDouble(gpsData.longitude);
								dos.writeFloat(gpsData.altitude);
								dos.flush();
								
								// ---------- Write to Record Store

								byte[] record = baos.toByteArray();
								recordSize = record.length;
								recordStore.addRecord(record, 0, record.length);
								recordCount++;
								
							} catch (Exception e) {
								System.out.println("Error Logging: " + e.getMessage());
							} finally {
								// Closing is best effort; errors here are ignored because the
								// record is already stored or its error already printed.
								try {
									dos.close();
								} catch (Exception e2) {									
								}
								try {
									baos.close();
								} catch (Exception e1) {									
								}
							}

						}
					} // if: delay seconds
					// Yields after each unpaused pass so other threads get the processor.
					Thread.yield();
				}
			} // while
		} finally {
			// Runs however the loop ends, so the store is closed on exit.
			this.closeStore();
		}

	} 

	/**
	 * Walks record IDs from 1 up to, but not including, the next ID to be assigned. An ID that
	 * cannot be read, such as a removed one, is printed and skipped. Records are written back to
	 * back with no length prefix.
	 */
	private void writeRecords(OutputStream os) throws RecordStoreException {
		int noOfRecords = recordStore.getNextRecordID();
		int i = 1;
		while (i < noOfRecords) {
			java.lang.Thread.yield();
			try {
				byte[] record = recordStore.getRecord(i);
				os.write(record);
			} catch (Exception e2) {
				System.out.println("Note: Error sending Record: " + i + " : " + e2.getMessage());
			}
			i++;
		} // while: all records
	} // writeRecords

	/**
	 * Opens the URL with Connector: an HTTP connection gets a POST with the headers below, a file
	 * connection has its file created, and any other kind raises IOException. Progress is reported
	 * to the status display at 10, 20, 30 and 40.
	 */
	protected final void upload(String urlStr, String user, String password) throws IOException, RecordStoreException {
		HttpConnection c = null;
		Connection c2 = null;
		DataOutputStream os = null;
		try {
			System.out.println("Uploading / Storing to: " + urlStr);
			statusDisplay.setProgress("Connecting...", 10);
			c2 = Connector.open(urlStr);
			if (c2 instanceof HttpConnection) {
				c = (HttpConnection) c2;
				c.setRequestMethod(HttpConnection.POST);
				c
						.setRequestProperty("User-Agent",
								"Profile/MIDP-1.0 Configuration/CLDC-1.0");
				c.setRequestProperty("Content-Language", "en-US");
				c.setRequestProperty("Accept", "application/octet-stream");
				c.setRequestProperty("Connection", "close");
				os = new DataOutputStream(c.openOutputStream());
			} else if (c2 instanceof javax.microedition.io.file.FileConnection) {
				FileConnection fc = (FileConnection) c2;
				fc.create();
				os = fc.openDataOutputStream();
			} else
				throw new IOException("Unknown Type");
			// Layout: version int, UTF user, UTF password, record count, then the raw records
			// back to back.
			os.writeInt(1); // magic: version
			os.writeUTF(user);
			os.writeUTF(password);

			os.writeInt(recordStore.getNumRecords());
			statusDisplay.setProgress("Uplading...", 20);
			writeRecords(os);

			os.flush();
			os.close();
			// Nulling the stream stops the finally block from closing it a second time.
			os = null;
			statusDisplay.setProgress("Waiting for OK",30);			
			
			// For a file target this code is never read; for HTTP, any response other than 200
			// raises IOException.
			int responseCode = -7777;
			if ( c != null ) {
			    responseCode = c.getResponseCode();
			    if (responseCode != HttpConnection.HTTP_OK)
				    throw new IOException("HTTP response code: " + responseCode);
			}
			statusDisplay.setProgress("Sending Completed", 40);
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("Not an HTTP URL");
		} finally {
		    if (os != null) os.close();
		    if (c2 != null) c2.close();
		}

	}

	public final void uploadInBackground(String urlStr, String user, String password) {
		// Each call starts a new Uploader thread and returns at once; the outcome reaches the user
		// only through the status display.
		Thread t = new Thread( new Uploader(this, urlStr, user, password) );
		t.start();
	}

	/**
	 * Package-level accessor that lets Uploader reach the private status display.
	 */
	static AppConfig getStatusDisplay(DataLogger logger) {
		return logger.statusDisplay;
	}

} // DataLogger
