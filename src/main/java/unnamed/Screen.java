/*
 * Base for a screen drawn on a Graphics: subclasses supply paintContent and may override the input
 * and lifecycle hooks, whose defaults do nothing and return false to mean unhandled. setSize
 * stores the screen size and sets ready.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {

	protected int width;
	protected int height;
	protected boolean ready = false;	

	public Screen() {
		super();
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		ready = true;
	}

	public boolean handleKey(int keyCode) {
		return false;
	}

	public final void paint(Graphics g) {
		paintContent(g);
	}

	protected abstract void paintContent(Graphics g);

	public void start() {		
	}

	public void stop() {		
	}

	public boolean pointerPressed(int x, int y) {
		return false;
	}

	public boolean pointerReleased(int x, int y) {
		return false;
	}

	public boolean isBusy() {
		return false;
	}
	
	/**
	 * Undoes any translation (translate(5, 10) is reversed by translate(-5, -10)), then clips to
	 * the full stored size; setSize must have run for the clip to be nonzero.
	 */
	protected void resetClip(Graphics g) {
		int originX = -g.getTranslateX();
		int originY = -g.getTranslateY();
		g.translate(originX, originY);
		g.setClip(0, 0, width, height);		
	}	

}
