/*
 * Keeps the app's layers in one shared instance, a Hashtable keyed by Integer layer id, and moves
 * them between memory, two record stores and an import stream. Layer headers go in MARKLIST, one
 * record each. Polygons go in MARKDATA, one record each prefixed by its layer id, so loadStore
 * must read the list before the features attached to it. downloadLayers builds a fresh table from
 * a file or an HTTP POST. Every store and stream helper passes any failure on unchecked through
 * rethrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The LayerStore gives access to the Layers within the app, and maintains them
 * by writing them to RMS when required.
 * Instance variable {@link #changed} indicates that the layer data should be
 * refreshed when possible.
 */
public final class LayerStore
{
	Hashtable layers = new Hashtable();
	private static LayerStore instance;

	public boolean changed = false;

	/**
	 * Test-and-clear: returns true once for each time changed was set, then false until it is set
	 * again.
	 */
	public final boolean consumeChanged()
	{
		if (changed)
		{
			changed = false;
			return true;
		}
		return false;
	}

	public static LayerStore getInstance()
	{
		if (instance == null)
			instance = new LayerStore();
		return instance;
	}

	/**
	 * Fills record count, size, space available and version in that order; the store is not
	 * created if absent, so a missing store or any failure leaves the remaining slots 0.
	 */
	public static int[] getStoreStats(String name)
	{
		RecordStore ms = null;
		int[] out = new int[4];
		try
		{
			ms = RecordStore.openRecordStore(name, false);
			out[0] = ms.getNumRecords();
			out[1] = ms.getSize();
			out[2] = ms.getSizeAvailable();
			out[3] = ms.getVersion();
		} catch (Exception e)
		{
		} finally
		{
			if (ms != null)
			{
				try
				{
					ms.closeRecordStore();
				} catch (Exception e)
				{
				}
			}
		}
		return out;
	}

	public final void loadStore() throws IOException
	{
		AppConfig cfg = AppConfig.getInstance();
		// Only store format 10 is accepted, and the check comes before any read, so a mismatch
		// leaves layers untouched.
		if (cfg.getMarkStoreVersion() != 10)
			throw new IOException("Storeformat version Different - unable to import");
		Thread.yield();
		// Layers come first because readFeatures looks up each polygon's layer by id in this
		// table.
		layers = readLayers(layerList);
		readFeatures(layers, layerData);
		// Tells consumers, through consumeChanged, that the table has been replaced.
		changed = true;
	}

	public final void saveStore()
	{
		// Writes only the layer headers, not their polygons.
		writeLayers(layers, layerList);
	}

	private static final String layerData = "MARKDATA";
	private static final String layerList = "MARKLIST";

	public static Hashtable getLayers()
	{
		return getInstance().layers;
	}

	public final Vector getRunways()
	{
		// Returns the live feature vector of the first layer named Runways in any case; with
		// several, Hashtable order decides, and with none a new empty vector is returned.
		Enumeration en = layers.elements();
		while (en.hasMoreElements())
		{
			Layer l = (Layer) en.nextElement();
			if (l.name.equalsIgnoreCase("Runways"))
				return l.features;
		}
		return new Vector();
	}

	public final Polygon findRunway(String name)
	{
		Vector runways = getRunways();
		Enumeration en = runways.elements();
		while (en.hasMoreElements())
		{
			Polygon rwyp = (Polygon) en.nextElement();
			// name must not be null, since equalsIgnoreCase is called on it; the first match wins.
			if (name.equalsIgnoreCase(rwyp.name))
				return rwyp;
		}
		return null;
	}

	public final void importInBackground(String address, String user, String password)
	{
		// Returns at once; the import runs on its own thread.
		MarkImportTask task = new MarkImportTask(this, address, user, password);
		Thread thread = new Thread(task);
		thread.start();
	}

	private static Hashtable readLayers(String storeName)
	{
		try
		{
			Hashtable layers = new Hashtable();
			RecordStore ms = null;
			DataInputStream dis = null;
			try
			{
				ms = RecordStore.openRecordStore(storeName, false);
				RecordEnumeration re = ms.enumerateRecords(null, null, false);
				while (re.hasNextElement())
				{
					byte[] d = re.nextRecord();
					dis = new DataInputStream(new ByteArrayInputStream(d));
					Layer layer = new Layer(dis);
					// A later record with the same id replaces an earlier one.
					layers.put(new Integer(layer.layerId), layer);
					dis.close();
					dis = null;
				}
			} finally
			{
				try
				{
					if (dis != null)
						dis.close();
				} catch (Throwable t)
				{
				}
				if (ms != null)
					ms.closeRecordStore();
			}
			return layers;
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public static void writeLayers(Hashtable layers, String storeName)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			RecordStore ms = null;
			try
			{
				// Starting from an empty store keeps old records from piling up; a failed delete,
				// e.g. when the store does not exist yet, is only logged.
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e)
			{
				System.out.println("Note: Unable to delete record store " + storeName + ": " + e.getMessage());
			}
			try
			{
				ms = RecordStore.openRecordStore(storeName, true);
				Enumeration ls = layers.elements();
				while (ls.hasMoreElements())
				{
					Layer layer = (Layer) ls.nextElement();
					// Reset per layer so each record holds one layer: int id, UTF name, boolean
					// visible, the order Layer(DataInputStream) reads.
					baos.reset();

					dos.writeInt(layer.layerId);
					dos.writeUTF(layer.name);
					dos.writeBoolean(layer.visible);

					dos.flush();
					byte[] b = baos.toByteArray();
					ms.addRecord(b, 0, b.length);
				}
			} finally
			{
				dos.close();
				baos.close();
				if (ms != null)
					ms.closeRecordStore();
			}
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Recreates the store with one record per polygon of each layer: the layer id, then the
	 * polygon as readFeatures reads it back.
	 */
	public final void writeWaypoints(Hashtable layers, String storeName)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			RecordStore ms = null;
			try
			{
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e)
			{
				System.out.println("Note: Unable to delete record store " + storeName + ": " + e.getMessage());
			}
			try
			{
				ms = RecordStore.openRecordStore(storeName, true);
				Enumeration ls = layers.elements();
				while (ls.hasMoreElements())
				{
					Layer layer = (Layer) ls.nextElement();
					Enumeration fs = layer.features.elements();
					while (fs.hasMoreElements())
					{
						baos.reset();
						// The layer id prefix is what lets readFeatures attach each polygon to its
						// layer.
						dos.writeInt(layer.layerId);
						((Polygon) fs.nextElement()).write(dos);
						dos.flush();
						byte[] b = baos.toByteArray();
						ms.addRecord(b, 0, b.length);
					}
				}
			} finally
			{
				dos.close();
				baos.close();
				if (ms != null)
					ms.closeRecordStore();
			}
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	private static Hashtable readFeatures(Hashtable layers, String storeName)
	{
		try
		{
			RecordStore ms = null;
			DataInputStream dis = null;
			if (layers == null)
				layers = new Hashtable();

			try
			{
				ms = RecordStore.openRecordStore(storeName, false);
				RecordEnumeration re = ms.enumerateRecords(null, null, false);

				while (re.hasNextElement())
				{
					byte[] d = re.nextRecord();
					dis = new DataInputStream(new ByteArrayInputStream(d));
					int layerId = dis.readInt();
					// The layer must already be in the table; for an unknown id, layer is null,
					// addFeature throws, and the load fails through rethrow.
					Layer layer = (Layer) layers.get(new Integer(layerId));
					layer.addFeature(new Polygon(dis));
					dis.close();
					dis = null;
				}
			} finally
			{
				try
				{
					if (dis != null)
						dis.close();
				} catch (Throwable t)
				{
				}
				if (ms != null)
					ms.closeRecordStore();
			}
			return layers;
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Drops every layer whose feature vector is empty, removing it by its id key.
	 */
	public static void removeEmptyLayers(Hashtable layers)
	{
		Enumeration ls = layers.elements();
		while (ls.hasMoreElements())
		{
			Layer layer = (Layer) ls.nextElement();
			if (layer.features.size() <= 0)
				layers.remove(new Integer(layer.layerId));
		}
	}

	public static Hashtable downloadLayers(String addressToReadFrom, String user, String password)
	{
		try
		{
			Hashtable layers = new Hashtable();
			DataInputStream dis = null;
			DataOutputStream dos = null;
			Connection connection = null;
			final AppConfig cfg = AppConfig.getInstance();

			try
			{
				// Progress climbs by 10 per stage: over HTTP it reports 10 opening, 20 connecting,
				// 30 connected, 40 layers, 50 points, then 60 and 70; a file skips the connecting
				// stage, so each later step reports 10 less.
				int prog = 10;
				System.out.println("Opening Stream2: " + addressToReadFrom);
				cfg.setProgress("Opening...", prog);
				prog += 10;
				connection = Connector.open(addressToReadFrom);

				int midCheck = 0, endCheck = 0;

				if (connection instanceof FileConnection)
				{
					FileConnection fc = (FileConnection) connection;
					dis = fc.openDataInputStream();
				}
				else
				{
					HttpConnection fc = (HttpConnection) connection;

					// Send connection parameters
					fc.setRequestMethod(HttpConnection.POST);
					fc.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
					fc.setRequestProperty("Content-Language", "en-US");
					fc.setRequestProperty("Accept", "application/octet-stream");
					fc.setRequestProperty("Connection", "close");

					// Request body: int 2, user, password, int 1; it is closed before
					// getResponseCode so the whole request is sent first.
					dos = new DataOutputStream(fc.openOutputStream());

					dos.writeInt(2);
					dos.writeUTF(user);
					dos.writeUTF(password);
					dos.writeInt(1);
					dos.flush();
					dos.close();
					dos = null;

					cfg.setProgress("Connecting...", prog);
					prog += 10;

					// Any status other than 200 aborts the import, with the code in the message.
					if (fc.getResponseCode() == HttpConnection.HTTP_OK)
					{
						dis = new DataInputStream(fc.openInputStream());
					}
					else
					{
						throw new IOException("Unable to import, got Response Code: " + fc.getResponseCode());
					}
				}

				cfg.setProgress("Connected..", prog);
				prog += 10;
				// Response layout: version 1, layer count, that many layer headers, check value
				// 4660, polygon blocks, then check value 22136.
				int theVersion = dis.readInt();
				if (theVersion != 1)
				{
					throw new IOException("Version Missmatch in import: " + theVersion);
				}

				cfg.setProgress("Downloading Layers...", prog);
				prog += 10;

				int layerCount = dis.readInt();
				for (int i = 0; i < layerCount; i++)
				{
					Layer l = new Layer(dis);
					layers.put(new Integer(l.layerId), l);
				}

				// Now read polygons
				cfg.setProgress("Downloading Points...", prog);
				prog += 10;
				midCheck = dis.readInt();
				if (midCheck != 4660)
					throw new IOException("Mid Check failed in import");

				cfg.setProgress(null, prog);
				prog += 10;

				// Each block is a layer id and a polygon count followed by that many polygons; a
				// block for a layer not listed earlier aborts the import.
				while (true)
				{
					int layerId = dis.readInt(); // Cease processing if
					// not positive
					if (layerId <= 0)
						break;

					int polyCount = dis.readInt();
					Layer l = (Layer) layers.get(new Integer(layerId));
					if (l == null)
					{
						throw new IOException("Corresponding Marklist not found for polys");
					}
					for (int i = 0; i < polyCount; i++)
					{
						Polygon poly = new Polygon(dis);
						l.addFeature(poly);
					}
				}

				cfg.setProgress(null, prog);

				endCheck = dis.readInt();
				if (endCheck != 22136)
					throw new IOException("End Check failed on import");
			} finally
			{
				// Runs on success and failure; on the HTTP path dos is already null once the
				// request was sent.
				if (dos != null)
					dos.close();
				if (dis != null)
					dis.close();
				if (connection != null)
					connection.close();
			}

			return layers;
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	// Rethrows any exception unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		// The generic cast is erased, so the same Throwable leaves unchanged, checked ones
		// included; the RuntimeException return type lets callers write throw rethrow(t) even
		// though it never returns.
		throw (T) t;
	}
}
