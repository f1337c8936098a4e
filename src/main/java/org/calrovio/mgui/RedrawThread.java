/*
 * Runs a background loop that renders the canvas, then waits up to three seconds on a private
 * lock. wake notifies that lock so the next render comes sooner.
 */
package org.calrovio.mgui;

public final class RedrawThread implements Runnable {
	private Object lock = new Object();
	private MainCanvas canvas;
	private Thread thread;
	private boolean running = true;
	
	public RedrawThread(MainCanvas canvasIn) {
		canvas = canvasIn;
	}
	
	/**
	 * Throws if a thread exists and running is still true. running is never set false in this
	 * class, so a second start always throws.
	 */
	public final void start() {
		if (thread != null) {
			if (running) {
				// thread is already running
				throw new IllegalArgumentException("Already Running");
			}
		}
		running = true;
		thread = new Thread(this);
		thread.start();
	}
	
	public final void wake() {
		try {
			synchronized(lock) {
				lock.notifyAll();
			}
		} catch (Exception ex) {
			System.out.println("Error while waking up thread: " + ex.getMessage());			
		}
	}
	
	public final void run() {
		while (running) {
			try {
				canvas.render();
			} catch (Exception ex) {
				System.out.println("Error In Draw: " + ex.getMessage());
				ex.printStackTrace();
			}
			// sleep until woken up or timed out
			try {
				synchronized(lock) {
					// wait max 3000. that's 3 secs.
					lock.wait(3000);					
				}
			} catch (Exception ex) {
				// ignore
			}
		}
	}
}
