package org.calrovio.mgui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Widget;

/**
 * Full-screen canvas whose drawing runs on a RedrawThread. Key presses render synchronously
 * instead.
 */
public final class MainCanvas extends GameCanvas implements Repaintable {
   // all panels
   private Vector panels = new Vector();

   // current panel
   private int current = 0;
   private RedrawThread redrawer;
   // held while a panel paints, so the redraw thread and the key handler take turns
   private final Object paintLock = new Object();
   
   // create main canvas
   public MainCanvas() {
      super(false);
      setFullScreenMode(true);
      // The thread starts inside the constructor and may call render before any panel exists.
      redrawer = new RedrawThread(this);
      redrawer.start();
   }
   
   public final int addPanel() {
      // create and configure panel
      Widget panel = new FocusPanel(this);
      panel.setWidth(this.getWidth());
      panel.setHeight(this.getHeight());
      // The panel sits at the origin.
      panel.setX(0);
      panel.setY(0);
      panel.setParent(this);
      panels.addElement(panel);
      return panels.size() - 1;
   }

   /**
    * The argument is ignored, and panel 0 is always returned.
    */
   public final FocusPanel getPanel(int ix) {
      return (FocusPanel) panels.elementAt(0);
   }

   public final void showPanel(int ix) {
      // show current panel
      current = 0;
      FocusPanel panel = (FocusPanel) panels.elementAt(current);
      // Layout must run before the first paint so children have their bounds.
      panel.layout();
      render();
      this.requestRepaint();
   }

   public final void requestRepaint() {
      redrawer.wake();
   }

   /**
    * Paints into the off-screen buffer and flushes it. Called from both the redraw thread and the
    * key handler, which paint one at a time; the flush waits for the event thread, so it stays
    * outside the lock.
    */
   public final void render() {
      // repaint current panel
      Graphics g = this.getGraphics();
      FocusPanel panel = (FocusPanel) panels.elementAt(current);
      synchronized (paintLock) {
         panel.paint(g);
      }
      this.flushGraphics();
   }

   // handle key presses
   public final void keyPressed(int key) {
      // send key to panel
      if (current < panels.size()) {
         FocusPanel panel = (FocusPanel) panels.elementAt(current);
         if (panel.handleKey(key)) {
            // repaint because some widget accepted something new
            render();
         }
      }
   }
}
