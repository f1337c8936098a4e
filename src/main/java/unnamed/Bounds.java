package unnamed;

import java.util.Vector;

/**
 * A rectangle whose edges and size are set one at a time; subclasses lay out a list of items in it.
 */
public abstract class Bounds {
    int left;
    int top;
    int width;
    int height;

    public abstract void populate(Vector items);

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setLeft(int left) {
        this.left = left;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final void setWidth(int width) {
        this.width = width;
    }
}
