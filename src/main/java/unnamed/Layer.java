package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A Layer maintains a list of features, that are drawn together
 * on the map giving the user ability to separate marks based on
 * criteria meaningful to them.
 */
public final class Layer
{
	public String name = "none";

	/**
	 * Holds Polygon elements; LayerStore casts each one.
	 */
	Vector features = new Vector(); // Polygon

	public boolean visible = true;

	// Layer Id
	public int layerId = 0;

	public final Vector getFeatures()
	{
		return features;
	}

	public final void addFeature(Object o)
	{
		features.addElement(o);
	}

	/**
	 * Reads id, name and visibility in the order writeLayers writes them. Features start empty and
	 * are filled separately.
	 */
	public Layer(DataInputStream dis) throws IOException
	{
		layerId = dis.readInt();
		name = dis.readUTF();
		visible = dis.readBoolean();
	}
}
