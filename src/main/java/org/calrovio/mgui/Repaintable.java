/*
 * Implemented by MainCanvas, which forwards each request to its redraw thread's wake.
 */
package org.calrovio.mgui;

public interface Repaintable {
	public void requestRepaint();
}
