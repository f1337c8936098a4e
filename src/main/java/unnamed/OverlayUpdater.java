package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class filters the polygons of all visible layers to those with at
 * least one point near the visible screen area and passes them to the
 * MapScreen.
 * 
 * This thread will do the update in the background.
 */
public final class OverlayUpdater implements Runnable {
	// From where do we get the actual view parameters:
	private MapScreen mapView;
	// The reference position used to project the polygons
	private GpsFix polygonRoot;
	// Thread operates until running gets set to false
	boolean running = true;
	// The Thread reference
	Thread thread;
	

	public OverlayUpdater(MapScreen mapView, GpsFix polygonRoot) {
		this.mapView = mapView;
		this.polygonRoot = polygonRoot;
		
		thread = new Thread(this);
		// Low priority, so other threads get enough time
		thread.setPriority(Thread.MIN_PRIORITY);
	}
	
	private void collectPolygons(GpsFix polygonRoot, Vector polygons,
			Vector waypoints, Vector routes, Vector paths) throws InterruptedException {
		if (polygonRoot == null) {
			return;
		}

		// Polygons that have no point within 100 pixels of the screen
		// are skipped.
		int right = mapView.width + 100;
		int bottom = mapView.height + 100;
		
		int x;
		Polygon poly;

		// Yield regularly, so only a small amount of the processing power
		// is consumed.
		Thread.yield();
		for (int i = 0; i < polygons.size(); i++) {
			// Setting running to false aborts the whole pass by throwing. In that case run leaves
			// the previous overlay lists in the MapScreen unchanged.
			if (!running) {
				// Already been set to end... exit
				throw new InterruptedException("Interrupted");
			}
			poly = (Polygon) polygons.elementAt(i);

			// Only keep it, if at least some of its points are visible...
			for (x = 0; x < poly.latitudes.length; x++) {
				if ((x % 4) == 0) {
					// Yield on every 4th point
					Thread.yield();
					if (!running) { 
						throw new InterruptedException("Interrupted");
					}
				}
				
				int[] coords = mapView.pointToScreen(poly, x, polygonRoot);
				if ((coords[0] >= -100) && (coords[0] <= right)
						&& (coords[1] >= -100) && (coords[1] <= bottom)) {
					// Is in valid region
					break;
				}
			}
			
			// x only stays below the length when the scan broke out early on a point inside the
			// window. Polygons with no points are therefore skipped.
			if (x < poly.latitudes.length) {
				// It contains a visible point, so sort it by its type
				switch (poly.type) {
				case 1:
					waypoints.addElement(poly);
					break;
				case 2:
					paths.addElement(poly);
					break;
				case 3:
					routes.addElement(poly);
					break;
				default:
					System.out.println("Error: Invalid polygon type: " + poly.type);
					
				}
			}
			
			if ((i % 2) == 0) {
				// Give other threads time
				Thread.yield();
			}
		}
	}


	public void run() {
		try {
			Vector waypoints = new Vector();
			Vector paths = new Vector();
			Vector routes = new Vector();
			
			Hashtable layers = LayerStore.getLayers();
			Enumeration layerList = layers.elements();
			while (layerList.hasMoreElements()) {
				Layer layer = (Layer) layerList.nextElement();
				// Check if we should abort...
				if (!running) {
					return;
				}
				if (layer.visible) {
					// Argument order matters: the method takes waypoints, routes, paths in that
					// order, so routes are passed in the routes slot and paths in the paths slot.
					collectPolygons(polygonRoot, layer.getFeatures(), waypoints, routes, paths);
				}
			}
			
			// Now update the Waypoints and paths into the MapScreen, where
			// they will then get rendered.
			mapView.setWaypoints(waypoints);
			mapView.setTracks(paths);
			mapView.setRoutes(routes);
		} catch (InterruptedException ix) {
			System.out.println("Note: Interrupted");
		} catch (Throwable t) {
			System.out.println("Error while updating ViewMarks, Paths and Polygons: " + t);
			t.printStackTrace();
		}
		
		// Reset the flags and be done.
		running = false;
	}
}
