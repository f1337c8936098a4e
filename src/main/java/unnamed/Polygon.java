/*
 * Holds a named shape with a description, type, color and parallel latitude, longitude and
 * altitude arrays. It moves the shape through Data streams, with the constructor reading exactly
 * what write writes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class is used to store and read polygons from a Stream
 */

public final class Polygon {
    public String name;
    public String description;

    public int type;
    public int color;

    public double[] latitudes;
    public double[] longitudes;
    public float[] altitudes;

    public Polygon() {
        // Default constructor
    }

    public Polygon(DataInputStream is) throws IOException {
        name = is.readUTF();
        description = is.readUTF();
        type = is.readInt();
        color = is.readInt();
        
        // The 0xFFFFFF marker is read as color 0.
        if (color == 0xFFFFFF)
        	color = 0;

        // The point count comes first, then that many triples of double latitude, double longitude
        // and float altitude; a negative count throws NegativeArraySizeException.
        int ssize = is.readInt();
        latitudes = new double[ssize];
        longitudes = new double[ssize];
        altitudes = new float[ssize];
        for (int xx=0; xx<ssize; xx++) {
            latitudes[xx] = is.readDouble();
            longitudes[xx] = is.readDouble();
            altitudes[xx] = is.readFloat();
        }
    }

    public final void write(DataOutputStream dos) throws IOException {
    	dos.writeUTF(name);
		dos.writeUTF(description);
		dos.writeInt(type);
		dos.writeInt(color);
		// The count comes from latitudes, so longitudes and altitudes must be at least as long.
		dos.writeInt(latitudes.length);
		for (int xx=0; xx<latitudes.length; xx++) {
			dos.writeDouble(latitudes[xx]);
			dos.writeDouble(longitudes[xx]);
			dos.writeFloat(altitudes[xx]);
		}
	}

}
