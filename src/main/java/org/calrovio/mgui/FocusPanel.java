/*
 * Holds a row of child widgets, lays them out through a RowLayout bounds, and paints each one
 * translated to its own origin and clipped to its own size. Focus is an index into the widget
 * list. It is given to the first ready widget as children are added, and next/previous keys move
 * it when the focused child declines a key. After a child accepts a key, the next paint draws only
 * that child.
 */
package org.calrovio.mgui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Bounds;
import unnamed.RowLayout;
import unnamed.Widget;

public final class FocusPanel extends Widget {
    private Vector widgets = new Vector();

    /**
     * -1 means no widget has focus; otherwise it indexes widgets.
     */
    private int focusIndex = -1;

    private Bounds bounds = new RowLayout();

    private Widget repaintTarget = null;

    public FocusPanel(MainCanvas canvas) {
        setParent(canvas);
    }

    public FocusPanel() {
    }

    /**
     * Focus is only assigned while none is held, so later ready widgets do not take it. If no
     * widget is ready yet, the index stays -1.
     */
    public final void addWidget(Widget widget) {
        widgets.addElement(widget);
        widget.setParent(this);
        // if focus has not been assigned yet
        if (focusIndex < 0) {
            // then assign it to first available focusable component
            setFocus(findNext(focusIndex, true));
        }
    }

    public final void layout() {
        bounds.setLeft(x);
        bounds.setTop(y);
        bounds.setHeight(height);
        bounds.setWidth(width);
        bounds.populate(widgets);
        // do further layout
        for (int i = 0; i < widgets.size(); i++) {
            Object obj = widgets.elementAt(i);
            if (obj instanceof FocusPanel) {
                ((FocusPanel) obj).layout();
            }
        }
    }

    private static void paintChild(Graphics g, Widget widget) {
        // translate graphics to new target
        g.translate(widget.getX(), widget.getY());
        g.setClip(0, 0, widget.getWidth(), widget.getHeight());
        // paint widget at target
        widget.paint(g);
        // reset translation
        g.translate(-widget.getX(), -widget.getY());
    }

    public final void paint(Graphics g) {
        // if target set to smaller component... only draw that one
        if (repaintTarget != null) {
            paintChild(g, repaintTarget);
            // Cleared after one use, so the next paint, such as the redraw thread's timed one,
            // draws all widgets again.
            repaintTarget = null;
        } else {
            // repaint all widgets
            for (int i = 0; i < widgets.size(); i++) {
                Widget widget = (Widget) widgets.elementAt(i);
                paintChild(g, widget);
            }
        }
    }

    /**
     * Returns the index of the nearest ready widget after ix in the given direction, or ix itself
     * when none exists. With ix -1 the search starts at the first widget going forward or the last
     * going backward. Example: with three widgets, only index 0 ready and focus at 0, a forward
     * search checks 1 and 2 and then returns 0.
     */
    private int findNext(int ix, boolean forward) {
        int start = ix;
        System.out.println("Find Next Input Item: " + ix + " Forward: " + forward);
        if (ix < 0) {
            ix = (forward) ? 0 : widgets.size() - 1;
        } else {
            // step from the current index
            ix += (forward) ? 1 : -1;
        }
        // Stepping backward from index 0 lands here and keeps the start. So does an empty list
        // searched backward, where size - 1 is -1.
        if (ix < 0) {
            return start;
        }
        // find first available focusable component
        while (ix >= 0 && ix < widgets.size()) {
            Widget widget = (Widget) widgets.elementAt(ix);
            if (widget.isReady()) {
                return ix;
            }
            ix += (forward) ? 1 : -1;
        }
        return start;
    }

    private void setFocus(int focus) {
        System.out.println("New Focus: " + focus);
        if (focusIndex >= 0) {
            Widget widget = (Widget) widgets.elementAt(focusIndex);
            widget.setFocused(false);
        }
        if (focus >= 0) {
            Widget widget = (Widget) widgets.elementAt(focus);
            widget.setFocused(true);
        }
        focusIndex = focus;
    }

    /**
     * Next and previous keys return true even when focus does not move, so MainCanvas still
     * re-renders after them.
     */
    public final boolean handleKey(int key) {
        // check if focused component accepts key event
        if ((focusIndex >= 0) && (focusIndex < widgets.size())) {
            Widget widget = (Widget) widgets.elementAt(focusIndex);
            if (widget.handleKey(key)) {
                repaintTarget = widget;
                return true;
            }
        }

        // not accepted by component... continue checking
        switch (key) {
            case -39:       // next
            case -2:        // next
                setFocus(findNext(focusIndex, true));
                return true;

            case -38:       // previous
            case -1:        // previous
                setFocus(findNext(focusIndex, false));
                return true;

            default:
                // for any other key...
                return false;
        }
    }
}
