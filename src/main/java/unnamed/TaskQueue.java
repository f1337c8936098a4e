package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class implements a queue of slices to load in a background thread.
 * The most recently queued slice is loaded first.
 */
public final class TaskQueue implements Runnable {
	private MapCanvas listener;

	private Vector pending = new Vector();
	private Object lock = new Object();
	
	// This is the Thread used to actually read the slices from memory
	private Thread worker;
	
	public TaskQueue() {
		// Start the worker thread
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * Set the listener to notify after each loaded slice.
	 * @param imageListener The Listener to call.
	 */
	public void setListener(MapCanvas imageListener) {
		this.listener = imageListener;
	}
	
	/**
	 * Queue a slice for loading, unless it is already queued.
	 * @param slice The reference of the slice to load.
	 */
	public void enqueue(ChartSlice slice) {
		// The queued flag makes sure a slice is queued at most once until it has been loaded.
		if (slice.queued) {
			// Already queued for loading...
			return;
		}
		// Else: Enqueue and mark...
		slice.queued = true;
		// The Vector is synchronized by itself, so the producer needs no lock here. The lock only
		// serves to wake the worker.
		pending.addElement(slice);
		
		// Finally notify all possibly waiting threads that we
		// have work.
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	/**
	 * Waits for work (or at most 3 seconds) and then loads all queued
	 * slices, last queued first.
	 */
	public void run() {
		while (true) {
			ChartSlice slice;
			
			synchronized (lock) {
				try {
					// The 3 s timeout means a notification that arrives before the worker waits
					// costs at most one delay.
					lock.wait(3000);
				} catch (InterruptedException ex) {
					// Act as wakening was OK
				}
			}
			
			try {
				// lastElement throws NoSuchElementException on an empty Vector, and that exception
				// is what ends the inner loop. Slices are taken last in, first out.
				while ((slice = (ChartSlice) pending.lastElement()) != null) {
					pending.removeElement(slice);
					try {
						slice.load();
					} finally {
						// Cleared even when load throws, so the slice can be queued again.
						slice.queued = false;
					}
					if (listener != null) {
						listener.onSliceLoaded();
					}
				}
			} catch (NoSuchElementException ne) {
				// The queue is empty, so we are done...
				continue;
			} catch (Throwable t) {
				System.out.println("Error loading slice: " + t.getMessage());
			}
		}
	}
}
