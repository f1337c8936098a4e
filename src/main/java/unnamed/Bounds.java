package unnamed;

import java.util.Vector;

/**
 * A rectangle whose edges are set one at a time; subclasses fill it from a coordinate list.
 */
public abstract class Bounds {
    int left;
    int top;
    int right;
    int bottom;

    public abstract void populate(Vector coords);

    public final void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public final void setLeft(int left) {
        this.left = left;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final void setRight(int right) {
        this.right = right;
    }
}
