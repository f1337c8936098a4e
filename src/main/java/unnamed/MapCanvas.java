/*
 * Draws a chart built from grid-indexed slices around the current GPS fix or around a manually
 * panned position, and turns keys, drags and popup menu choices into view changes or imports.
 * paintContent reads the fix and calls locateView, which finds the slice that holds it and
 * interpolates a pixel offset inside that slice. drawTiles then lays out the grid cells around
 * that slice and hands cells without an image to painter. Keys and drags move a separate viewport
 * through panView, which replaces GPS following until '#' or -5 clears it. start loads the slices
 * into tileStore once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.calrovio.mgui.FocusPanel;
import org.calrovio.mgui.ItemListener;

public final class MapCanvas extends Screen implements ItemListener
{
	private SliceMap tileStore;
	private ChartSlice slice;
	private TaskQueue painter;
	private GpsReader gpsReader;

	private MenuScreen menuItems;
	private FileBrowser fileListMenu;

	private FocusPanel popupMenu = null; // popup panel currently shown
	private AppConfig config;

	private GpsFix gpsPosition = null;
	private boolean initialized = false;
	/**
	 * Forces the next locateView to fix the position again, whatever time has passed since the
	 * last one.
	 */
	private boolean refreshPending = true;

	private final static int REFRESH_INTERVAL = 15; // seconds
	private long lastFetchTime = 0;

	private int pointerX = -1;
	private int pointerY = -1;
	private long pointerTime = 0;
	/**
	 * Null while following GPS; once set by panView, paintContent draws this position instead of
	 * the fix and shows no crosshair.
	 */
	private SliceIndex viewport;
	/**
	 * Counts fixes since the last slice lookup; at 30 the slice is searched for again even if the
	 * fix still lies inside it.
	 */
	private int fetchCount = 0;
	/**
	 * Fallback cell size in pixels, replaced by the slice height whenever drawTiles sees a slice;
	 * panView also uses it for wrapping.
	 */
	private int tileSize = 100;
	/**
	 * Reused by every GPS-following paint so locateView fills the same object instead of
	 * allocating a new one.
	 */
	private SliceIndex lastView;

	public MapCanvas(GpsReader gpsReader)
	{
		this.viewport = null;
		this.lastView = new SliceIndex();
		this.gpsReader = gpsReader;
		this.config = AppConfig.getInstance();
		this.tileStore = new SliceMap();
		this.painter = new TaskQueue();
		painter.setListener(this);
	}

	private static void drawCircle(Graphics g, int x, int y, int size)
	{
		g.drawArc(x - size, y - size, 2 * size, 2 * size, 0, 360);
	}

	/**
	 * Works out how many cells fit left, right, above and below the origin cell and draws each one
	 * the store holds. Example: width 240, posX 30, tile 100 gives curX 90, so one step left (x
	 * becomes -10) and one step right (x 190 < 240). That covers columns origin-1 to origin+1,
	 * drawn at -10, 90 and 190.
	 */
	private void drawTiles(Graphics g, SliceIndex o)
	{
		int originTileX = o.indexX;
		int maxTileX = originTileX;
		int minTileX = originTileX;
		int originTileY = o.indexY;
		int maxTileY = originTileY;
		int minTileY = originTileY;

		if (o.slice != null) {
			tileSize = o.slice.height;
		}

		int tw = tileSize;
		int th = tileSize;

		// Top-left pixel of the origin cell, chosen so that the point (posX, posY) inside it lands
		// at the screen centre.
		int curX = width / 2 - o.posX;
		int curY = height / 2 - o.posY;

		int x = curX;

		while (x > 0)
		{
			minTileX--;
			x -= tw;
		}

		x = curX + tw;

		while (x < width)
		{
			maxTileX++;
			x += tw;
		}

		int y = curY;

		while (y > 0)
		{
			minTileY--;
			y -= th;
		}

		y = curY + th;

		while (y < height)
		{
			maxTileY++;
			y += th;
		}

		SliceMap tiles = tileStore;

		for (int xi = minTileX; xi <= maxTileX; xi++)
		{
			for (int yi = minTileY; yi <= maxTileY; yi++)
			{
				ChartSlice cs;

				if ((cs = tiles.getCell(xi, yi)) != null)
				{
					Image i;

					if ((i = cs.getImage()) != null)
					{
						g.drawImage(i, curX + (xi - originTileX) * tw, curY
								+ (yi - originTileY) * th, Graphics.TOP
								| Graphics.LEFT);
					}
					else
					{
						int gy;
						int gx;

						// A cell with no image yet is queued on painter, so it is queued again on
						// each paint until its image exists.
						painter.enqueue(cs);

						gx = curX + (xi - originTileX) * tw;
						gy = curY + (yi - originTileY) * th;

						// placeholder cross until the image is loaded
						g.drawLine(gx, gy, gx + tw, gy + th);
						g.drawLine(gx, gy + th, gx + tw, gy);
					}
				}
			}
		}
	}

	/**
	 * Locates the view on the screen.
	 *
	 * @param gps The gps fix.
	 * @param index The slice index.
	 *
	 * @return The index obtained.
	 */
	private SliceIndex locateView(GpsFix gps, SliceIndex index)
	{
		if (index == null)
		{
			index = new SliceIndex();
		}

		// The slice is re-fixed at most once per 15000 ms unless refreshPending is set; between
		// fixes the old slice is still used with the newer GPS coordinates.
		if (refreshPending ||
			(System.currentTimeMillis() - lastFetchTime) >= REFRESH_INTERVAL * 1000)
		{
			if (gps != null)
			{
				lastFetchTime = System.currentTimeMillis();

				if (refreshPending)
				{
					refreshPending = false;
				}

				fetchCount++;

				// look the slice up again when the position is no longer inside it
				if (this.slice == null || fetchCount >= 30 || (!(this.slice.distanceTo(gps.latitude, gps.longitude) >= 0.0f)))
				{
					fetchCount = 0;

					if (slice == null)
					{
						this.slice = this.tileStore.fastFind(gps.latitude,
								gps.longitude);
					}
					else
					{
						slice = perimeterFind(gps.latitude, gps.longitude,
								slice);
					}

					// Runs after every slice lookup, whichever search produced it.
					tileStore.updateBounds();
				}
			}
		}

		// Without a fix there is no position to place in the held slice.
		if (slice == null || gps == null)
		{
			return null;
		}

		ChartSlice c = this.slice;

		// horizontal position: interpolate between the two latitude edges
		double lonCoef = (gps.longitude - c.lons[0])
				/ (c.lons[1] - c.lons[0]);
		double firstX = lonCoef * c.width;
		double firstLat = lonCoef * c.lats[1] + (1.0 - lonCoef) * c.lats[0];
		double lonCoef2 = (gps.longitude - c.lons[2])
				/ (c.lons[3] - c.lons[2]);
		double secondX = lonCoef2 * c.width;
		double mixCoef = (gps.latitude - firstLat)
				/ (lonCoef2 * c.lats[3] + (1.0 - lonCoef2) * c.lats[2] - firstLat);
		index.posX = (int) (mixCoef * secondX + (1.0 - mixCoef) * firstX);

		// vertical position: interpolate between the two longitude edges
		double latCoef = (gps.latitude - c.lats[0]) / (c.lats[2] - c.lats[0]);
		double firstY = latCoef * c.height;
		double firstLon = latCoef * c.lons[2] + (1.0 - latCoef) * c.lons[0];
		double latCoef2 = (gps.latitude - c.lats[1]) / (c.lats[3] - c.lats[1]);
		double secondY = latCoef2 * c.height;
		mixCoef = (gps.longitude - firstLon)
				/ (latCoef2 * c.lons[3] + (1.0 - latCoef2) * c.lons[1] - firstLon);
		index.posY = (int) (mixCoef * secondY + (1.0 - mixCoef) * firstY);

		index.slice = this.slice;

		if (index.slice != null)
		{
			// The grid cell of the slice becomes the origin cell that drawTiles draws around.
			index.indexX = index.slice.gridColumn;
			index.indexY = index.slice.gridRow;
		}

		return index;
	}

	/**
	 * Searches growing perimeters around the old slice before falling back
	 * to a search of the whole area.
	 */
	private ChartSlice perimeterFind(double lat, double lon, ChartSlice oldSlice)
	{
		if (oldSlice == null)
		{
			System.out.println("Warning: No old slice specified, reverting to Slow version");

			return tileStore.findNearest(lat, lon);
		}

		// Tests square rings of radius 1 to 19 around the old cell and returns the first slice
		// that contains the point. The whole store is searched only when every ring fails.
		for (int radius = 1; radius < 20; radius++)
		{
			ChartSlice found = searchPerimeter(oldSlice, lat, lon, radius);

			if (found != null)
			{
				return found;
			}
		}

		System.out.println("Perimeter Slice Search unsuccessful - using slow method");

		return tileStore.findNearest(lat, lon);
	}

	/**
	 * A ring of radius r has 2(2r+1) cells in its top and bottom rows and 2(2r-1) in its side
	 * columns. Radius 1 therefore tests 6 + 2 = 8 cells.
	 */
	private ChartSlice searchPerimeter(ChartSlice center, double lat,
			double lon, int radius)
	{
		// upper and lower rows, corners included
		int y = center.gridRow - radius;

		for (int side = 0; side < 2; side++)
		{
			for (int x = center.gridColumn - radius; x <= center.gridColumn + radius; x++)
			{
				ChartSlice cs;

				if ((cs = tileStore.getCell(x, y)) != null
						&& cs.distanceTo(lat, lon) >= 0.0f)
				{
					return cs;
				}
			}

			y = center.gridRow + radius;
		}

		// left and right columns, corners excluded
		int x = center.gridColumn - radius;

		for (int side = 0; side < 2; side++)
		{
			// Runs from gridRow - radius + 1 to gridRow + radius - 1, leaving out the corners
			// already tested.
			for (y = 1 + center.gridRow - radius; y < center.gridRow + radius; y++)
			{
				ChartSlice cs;

				if ((cs = tileStore.getCell(x, y)) != null
						&& cs.distanceTo(lat, lon) >= 0.0f)
				{
					return cs;
				}
			}

			x = center.gridColumn + radius;
		}

		return null;
	}

	protected final void paintContent(Graphics g)
	{
		// The fix is read again on every paint, so the position shown follows the reader without
		// separate notification.
		gpsPosition = gpsReader.getPosition();

		g.setColor(this.config.colors.background);
		g.setFont(this.config.colors.font);
		g.fillRect(0, 0, width, height);
		g.setColor(this.config.colors.foreground);
		// The diagonal cross is drawn under the tiles and stays visible only where no image covers
		// it.
		g.drawLine(0, 0, width, height);
		g.drawLine(width, 0, 0, height);

		SliceIndex o;

		if (this.viewport != null)
		{
			o = this.viewport;
			drawTiles(g, o);
		}
		else if (this.gpsPosition == null)
		{
			g.setColor(this.config.colors.background);
			g.setFont(this.config.colors.font);
			g.fillRect(0, 0, width, height);
			g.setColor(this.config.colors.foreground);
			g.drawString("No GPS DATA", 10, 10, 0);

			return;
		}
		else
		{
			// A null result, for a fix with no slice found, skips the tiles, but the crosshair is
			// still drawn.
			lastView = locateView(gpsPosition, lastView);

			if (lastView != null)
			{
				o = lastView;
				drawTiles(g, o);
			}

			int cx = width / 2;
			int cy = height / 2;

			g.setColor(0x5050ff);
			g.fillRect(cx - 2, cy - 10, 5, 20);
			g.fillRect(cx - 10, cy - 2, 20, 5);
			g.setColor(0xffffff);
			drawCircle(g, cx, cy, 10);
			g.setColor(0x000000);
			drawCircle(g, cx, cy, 11);
			g.setColor(0xffffff);
			drawCircle(g, cx, cy, 12);
		}

		// paint the popup
		if (this.popupMenu != null)
		{
			this.popupMenu.paint(g);
			resetClip(g);
		}
	}

	private void dismissMenu()
	{
		this.clearMenus();
		this.menuItems = null;
	}

	private void clearMenus()
	{
		this.popupMenu = null;
		this.menuItems = null;
		this.fileListMenu = null;
	}

	public final void start()
	{
		super.start();

		// Slices are loaded only on the first start. refreshPending is set even when loading
		// throws, so the next paint still attempts a fix.
		if (initialized == false)
		{
			initialized = true;

			try
			{
				this.tileStore.setSlices(SliceMap.loadSlices("mapmeta"));
				this.refreshPending = true;
			}
			catch (Exception e)
			{
				System.out.println("Error while reading from storage: "
						+ e.getMessage());
				e.printStackTrace();
			}

			this.refreshPending = true;
		}
	}

	/**
	 * Moves the viewport by a pixel delta and carries the offset into a neighbouring cell when it
	 * leaves the range 0 to tileSize. It carries at most one cell per call. Example: tile 100,
	 * posX 90, incX 60 gives 150, so indexX goes up by one and posX becomes 50. The first pan
	 * starts from the GPS position; with no fix it does nothing.
	 */
	private void panView(int incX, int incY)
	{
		if (viewport == null)
		{
			viewport = locateView(gpsReader.getPosition(), null);

			if (viewport == null)
			{
				return;
			}
		}

		viewport.posX += incX;
		viewport.posY += incY;

		SliceIndex o = viewport;

		int tw = this.tileSize;
		int th = this.tileSize;

		// Carries the pixel offset into the neighbouring tile when it leaves the 0..tileSize
		// range; the index is clamped at 0 and at the store's last column or row.
		if (o.posX < 0)
		{
			o.indexX--;
			o.posX += tw;

			if (o.indexX < 0)
			{
				o.indexX = 0;
				o.posX = 0;
			}
		}
		else if (o.posX > tw)
		{
			o.indexX++;
			o.posX -= tw;

			if (o.indexX >= tileStore.getLastColumn())
			{
				o.indexX = tileStore.getLastColumn();
				o.posX = tw;
			}
		}

		if (o.posY < 0)
		{
			o.indexY--;
			o.posY += th;

			if (o.indexY < 0)
			{
				o.indexY = 0;
				o.posY = 0;
			}
		}
		else if (o.posY > th)
		{
			o.indexY++;
			o.posY -= th;

			if (o.indexY >= tileStore.getLastRow())
			{
				o.indexY = tileStore.getLastRow();
				o.posY = th;
			}
		}

		// The slice reference is refreshed only when the cell index changed, so drawTiles uses the
		// new cell's height.
		if (o.slice == null || o.slice.gridColumn != o.indexX
				|| o.slice.gridRow != o.indexY)
		{
			o.slice = tileStore.getCell(o.indexX, o.indexY);
		}

		this.refreshPending = true;
	}

	public final boolean handleKey(int keyCode)
	{
		FocusPanel d;

		// An open popup sees each key first and keeps any key it consumes.
		if (this.popupMenu != null && this.popupMenu.handleKey(keyCode))
		{
			return true;
		}

		switch (keyCode)
		{
		// Codes -3 and -4 pan horizontally by a quarter of the screen width, -1 and -2 vertically
		// by a quarter of the height.
		case -3:

			panView(-width / 4, 0);

			return true;
		case -4:
			panView(width / 4, 0);

			return true;
		case -1:
			panView(0, -height / 4);

			return true;
		case -2:
			panView(0, height / 4);

			return true;
		case -5:
		// Drops the panned viewport and returns to following the GPS fix.
		case '#':
			viewport = null;
			this.refreshPending = true;

			return true;
		case -6:
		// Toggles the popup: it closes if one is open, otherwise a new menu is built. The Integer
		// data on each item is the command that onAction switches on.
		case '*':
		{
			if (this.popupMenu != null)
			{
				this.clearMenus();
			}
			else
			{
				this.clearMenus();
				d = new FocusPanel();
				d.setParent(AppConfig.getInstance());
				d.setWidth(width - 40);
				d.setHeight(height - this.config.footerHeight - 40);
				d.setX(20);
				d.setY(20);
				menuItems = new MenuScreen();
				menuItems.addItem(new MenuItem("Update", new Integer(0)));
				menuItems.addItem(new MenuItem("Download", new Integer(1)));
				menuItems.addItem(new MenuItem("Load File", new Integer(2)));
				menuItems.addItem(new MenuItem("Cancel", new Integer(100)));
				menuItems.setOwner(this);
				d.addWidget(menuItems);
				d.layout();
				popupMenu = d;
			}

			return true;
		}
		case -42:
		{
			this.refreshPending = true;

			return true;
		}
		}

		return false;
	}

	public final void onAction(Widget w, int eventType)
	{
		if (w == this.menuItems)
		{
			if (eventType == 2)
			{
				this.dismissMenu();

				return;
			}

			// Menu item data is assumed to be an Integer command. Cancel (100) matches no case, so
			// it only dismisses the menu.
			Object data = this.menuItems.getSelected().data;
			int cmd = ((Integer) data).intValue();

			this.dismissMenu();

			switch (cmd)
			{
			case 0:
				// refresh

				this.refreshPending = true;

				return;
			case 1:
			{
				this.tileStore.startImport(this.config.downloadUrl,
						this.config.getUserName(), this.config.getPassword());

				return;
			}
			case 2:
			{
				System.out.println("ShowMapListFile...");

				this.clearMenus();

				FocusPanel d = new FocusPanel();
				d.setParent(AppConfig.getInstance());
				d.setWidth(width - 40);
				d.setHeight(height - this.config.footerHeight - 40);
				d.setX(20);
				d.setY(20);
				// The file list is a popup of its own; choosing an entry imports from its path
				// without credentials.
				fileListMenu = new FileBrowser(null, false);
				fileListMenu.setOwner(this);
				fileListMenu.addItem(new MenuItem("Test", "Test"));

				d.addWidget(fileListMenu);
				d.layout();
				this.popupMenu = d;
				break;
			}
			}

			return;
		}

		if (w == fileListMenu)
		{
			if (eventType == 2)
			{
				this.clearMenus();

				return;
			}

			if (eventType == 1)
			{
				String curFile = this.fileListMenu.getCurrentPath();

				this.tileStore.startImport(curFile, null, null);

				this.clearMenus();

				return;
			}

			return;
		}
	}

	public final boolean pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;

		return false;
	}

	public final boolean pointerReleased(int x, int y)
	{
		if (pointerX >= 0 && pointerY >= 0)
		{
			// The view moves by the press point minus the release point, so a drag shifts the map
			// offset opposite to the finger's movement. The new point becomes the start of the
			// next step.
			panView(pointerX - x, pointerY - y);
			pointerX = x;
			pointerY = y;

			// Returns true at most once per 300 ms, so pans in between are not reported.
			if (System.currentTimeMillis() - pointerTime > 300)
			{
				pointerTime = System.currentTimeMillis();

				return true;
			}
		}

		return false;
	}

	public final boolean isBusy()
	{
		// Forgets the press point, so the next release does not pan until a new press is recorded.
		pointerX = pointerY = -1;

		return true;
	}

	public final void onSliceLoaded()
	{
		// Asks for a repaint through the shared config, so the next paint draws whatever images
		// are now loaded.
		this.config.requestRepaint();
	}
}
