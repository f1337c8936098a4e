/*
 * Holds one map tile: four corner coordinates, pixel size, grid position, and an image kept as a
 * strong Image, as encoded bytes, or as a map-store record found by recordIndex. load rebuilds the
 * Image from whichever form is still available, and release drops the strong forms once the tile
 * has been idle. A weak reference lets an image the collector has not yet reclaimed come back
 * without decoding. read parses a tile with embedded image bytes, while write and readIndexed
 * share a shorter layout that carries the record index instead.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Image;

/**
 * Represents the data about a map tile. Maintains a reference to the tile
 * image, and the offline-storage record ID where the image can be retrieved
 * if required.
 */
public final class ChartSlice
{
	/**
	 * While set, load and getImage use it directly; release is the only place that clears it.
	 */
	private Image image; // have we loaded the image file into memory?
	private byte[] imageBytes;
	/**
	 * Negative means the tile has no store record, so release keeps imageBytes as the only way to
	 * rebuild the image.
	 */
	protected int recordIndex = -1; // Into Record Store
	/**
	 * Stamped by load and getImage; release spares a tile used within the last 8000 ms unless
	 * forced.
	 */
	private long lastAccessTime = 0;

	public double[] lats = new double[4], lons = new double[4];
	public int width, height, gridColumn, gridRow;
	private WeakReference imageRef;
	public boolean queued=false;

	/**
	 * Replaces the weak reference only when it is missing or cleared, and is called just before
	 * image is nulled.
	 */
	private void updateImageRef()
	{
		if ((imageRef == null) || (imageRef.get() == null))
		{
			if (image != null)
			{
				imageRef = new WeakReference(image);
			}
			else
			{
				imageRef = null;
			}
		}
	}

	public final void release(boolean force)
	{
		// Unless forced, leave the image alone while it was accessed within the last 8 seconds
		if (!force && (System.currentTimeMillis() - lastAccessTime) <= 8000)
			return;
		// Keep a weak reference to the image before dropping it
		if (recordIndex >= 0)
		{
			updateImageRef();
			image = null;
			imageBytes = null;
		} else
		{
			if (imageBytes != null)
			{
				updateImageRef();
				image = null;
			}
		}
	}

	/**
	 * Tries the strong image, then the weak reference, then bytes fetched from the store; a failed
	 * store read is logged and leaves image null.
	 */
	public final void load()
	{
		lastAccessTime = System.currentTimeMillis();
		if (image != null)
			return;
		if (imageRef != null)
		{
			image = (Image) imageRef.get();
			if (image != null)
				return;
		}
		if (imageBytes == null)
		{
			if (recordIndex >= 0)
			{
				try
				{
					try
					{
						// Cached in imageBytes, so later loads decode again without touching the
						// store until release clears the bytes.
						imageBytes = AppConfig.getInstance().openMapStore().getRecord(recordIndex);
					} catch (Throwable t)
					{
						throw new IOException("Error: " + t.getMessage());
					}

				} catch (Exception e)
				{
					System.out.println("Error getting image from Store: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		if (imageBytes != null)
		{
			image = Image.createImage(imageBytes, 0, imageBytes.length);
		}
	}

	public final Image getImage()
	{
		lastAccessTime = System.currentTimeMillis();
		return image;
	}

	public static ChartSlice read(DataInputStream dis) throws IOException
	{
		ChartSlice slice = new ChartSlice();

		// Layout: image length, image bytes, width, height, column, row, then four interleaved
		// lat/lon pairs.
		int imageLen = dis.readInt();
		if (imageLen < 0)
			throw new IOException("Invalid image length: " + imageLen);
		byte[] imageData = readBytes(dis, imageLen);

		slice.width = dis.readInt();
		slice.height = dis.readInt();
		slice.gridColumn = dis.readInt();
		slice.gridRow = dis.readInt();
		for (int i = 0; i < 4; i++)
		{
			slice.lats[i] = dis.readDouble();
			slice.lons[i] = dis.readDouble();
		}
		slice.imageBytes = imageData;

		return slice;
	}
	private static byte[] readBytes(DataInputStream dis, int len) throws IOException
	{
		// Copies in chunks of at most 8192 bytes; e.g. len 20000 reads 8192, 8192, then 3616, and
		// len 0 gives an empty array.
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		while (remaining > 0)
		{
			int n = Math.min(remaining, buf.length);
			dis.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public static ChartSlice readIndexed(DataInputStream dis) throws IOException
	{
		ChartSlice slice = new ChartSlice();

		for (int i = 0; i < 4; i++)
		{
			slice.lats[i] = dis.readDouble();
			slice.lons[i] = dis.readDouble();
		}
		slice.gridColumn = dis.readInt();
		slice.gridRow = dis.readInt();
		slice.width = dis.readInt();
		slice.height = dis.readInt();
		slice.recordIndex = dis.readInt();

		return slice;
	}

	/**
	 * Same field order as readIndexed, so a written slice reads back there, without its image
	 * bytes.
	 */
	public final void write(DataOutputStream dos) throws IOException
	{
		for(int i=0; i<4; i++)
		{
			dos.writeDouble(lats[i]);
			dos.writeDouble(lons[i]);
		}
		dos.writeInt(gridColumn);
		dos.writeInt(gridRow);
		dos.writeInt(width);
		dos.writeInt(height);
		dos.writeInt(recordIndex);
	}

	public final byte[] getImageBytes()
	{
		return imageBytes;
	}

	/**
	 * Treats lats[0] as the northern edge, lats[2] as the southern, lons[0] as the western and
	 * lons[1] as the eastern; a point outside gives -1.
	 */
	public final float distanceTo(double lat, double lon)
	{
		// Outside the slice bounds
		if ((lats[0] < lat) || (lats[2] > lat) || (lons[0] > lon) || (lons[1] < lon))
			return -1.0F;
		// Distance in degrees from the corners' average; e.g. corner lats 10,10,9,9 and lons
		// 20,21,20,21 give centre (9.5, 20.5), so point (9.5, 20.0) returns 0.5.
		double cLat = 0;
		for (int i = 0; i < 4; i++)
			cLat += lats[i];
		cLat /= 4.0;
		double cLon = 0;
		for (int i = 0; i < 4; i++)
			cLon += lons[i];
		cLon /= 4.0;
		double dLat = cLat - lat, dLon = cLon - lon;
		return (float) Math.sqrt((dLat * dLat) + (dLon * dLon));
	}

	public final String toString()
	{
		return "Slice TLLAT: " + lats[0] + " TLLONG: " + lons[0];
	}
}
