package unnamed;

import java.util.Vector;

/**
 * This simple layouter ignores all item's height and width and splits
 * them into N equally high, full width rows.
 * 
 */
public final class RowLayout extends Bounds {
	/**
	 * Places each item in its own row.
	 * 
	 * @param items The vector of objects to layout.
	 */
	public void populate(Vector items) {
		int i, n = items.size();
		if (n == 0) {
			return;
		}
		// Calculate the height of each row
		int h = height / n;

		int y = top;
		int x = left;
		Widget w;
		
		for (i = 0; i < n; i++) {
			w = (Widget) items.elementAt(i);
			w.setX(x);
			w.setY(y);
			w.setWidth(width);
			w.setHeight(h);
			
			// advance
			y += h;
		}
	}
}
