/*
 * Keeps chart slices both as a list and as a grid indexed by column and row, finds the slice for a
 * latitude and longitude, and imports slices from a URL into record stores. setSlices builds the
 * grid that fastFind and getCell read. fastFind binary-searches the grid and falls back to the
 * linear findNearest when the search fails or the found cell does not contain the point.
 * downloadMap reads a versioned stream, and readSlices stores each image in "mapimg" and the
 * metadata in "mapmeta". loadSlices reads slices back from a named store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public
final
class
SliceMap
{
	private Vector slices = new Vector();
	private int lastColumn;
	private int lastRow;
	/**
	 * Null until setSlices runs, and until then getCell returns null for every cell.
	 */
	private ChartSlice[][] grid;
	
	////////// SETUP ///////////////////////////////////////////////////////////////////////
	
	public final void setSlices(final Vector slices)
	{
		this.slices = slices;
		
		updateBounds();
		
		// The grid is indexed [gridColumn][gridRow] and sized one past the largest of each, so
		// every slice has a cell; two slices with the same pair keep only the later one.
		grid = new ChartSlice[this.lastColumn+1][this.lastRow+1];
		
		int n = slices.size();
		
		for(int i=0;i<n;i++)
		{
			ChartSlice slice = (ChartSlice) this.slices.elementAt(i);
			
			grid[slice.gridColumn][slice.gridRow] = slice;
		}
	}
	
	public final int getSliceCount()
	{
		return slices.size();
	}
	
	public final int getLastColumn()
	{
		return lastColumn;
	}
	
	public final int getLastRow()
	{
		return lastRow;
	}
	
	public final void updateBounds()
	{
		// Maximums start at 0, so an empty vector gives bounds of 0 and 0 and a 1 by 1 grid of
		// nulls. Each slice also gets release(false) during the scan.
		int lastColumn = 0;
		int lastRow = 0;
		int n    = slices.size();
		
		for(int i=0;i<n;i++)
		{
			ChartSlice slice = (ChartSlice) slices.elementAt(i);
			
			slice.release(false);
					
			if (slice.gridColumn > lastColumn) lastColumn = slice.gridColumn;
			if (slice.gridRow> lastRow) lastRow = slice.gridRow;
		}
		
		this.lastColumn = lastColumn;
		this.lastRow = lastRow;
	}
	
	////////// FINDERS /////////////////////////////////////////////////////////////////////
		
	public final ChartSlice findNearest(final double lat,
	                                    final double lng)
	{
		float       shortest = Float.MAX_VALUE;
		ChartSlice  slice    = null;
		ChartSlice  temp     = null;
		float       dist     = 0;
		
		int n = slices.size();
		
		for(int i=0;i<n;i++)
		{
			temp = (ChartSlice) slices.elementAt(i);
			dist = temp.distanceTo(lat,lng);
			
			// Slices with a negative distance are skipped. Only a strictly smaller distance
			// replaces the best, so on ties the earliest slice wins, and null is returned when no
			// slice qualifies.
			if (dist>=0 && shortest>dist)
			{
				slice    = temp;
				shortest = dist;
			}
		}
		
		return slice;
	}
	
	// Binary search for the row along the middle column of the grid
	private int searchRow(final double lat, int row)
	{
		int start;
		int last;
		int end;
		int center;
		int mid;
		int step;
		
		try
		{
			start  = 0;
			last   = -1;
			// The search runs along the middle column and expects lats[0] to fall as the row index
			// rises, because a smaller lats[0] moves the upper bound down.
			end    = grid[0].length;
			center = (grid.length)/2;
			
			while(true)
			{	
				if ((step = (end-start)) ==0) return end;
				
				mid = start + (step / 2);
				
				ChartSlice slice = getCell(center,mid);
				
				if (slice.lats[0]<lat)
				{
					end = mid;
					
					// The loop ends when a midpoint repeats. Take 4 rows where row 2 has lats[0]
					// >= lat and row 3 is lower: mid 2 sets start to 2, mid 3 sets end to 3, then
					// mid 2 comes up twice and the repeat returns 2.
					if (mid == last)
					{
						return end;
					}
				}
				else
				{
					start = mid;
					
					if (mid == last)
					{
						return start;
					}
				}
				
				last = mid;
			}
		}
		catch(Exception e)
		{
			// A null cell on the path throws NullPointerException, which yields -1.
			return -1;
		}
		catch(Throwable t)
		{
			return -1;
		}
	}
	
	// Binary search for the column along the given row, or the middle one if none is given
	private int searchColumn(final double lng, final int row)
	{
		int start;
		int last;
		int end;
		int searchedRow;
		int mid;
		
		try
		{
			start = 0;
			last  = -1;
			end   = grid.length;
			// A negative row, which searchRow returns on failure, falls back to the middle row.
			// Columns are expected in rising lons[0] order.
			searchedRow = (row>=0) ? row : ((grid[0].length)/2);
			
			while(true)
			{	
				final int step;
				if ((step = (end-start)) ==0) return end;
				
				mid = start + (step / 2);
				
				final ChartSlice slice = getCell(mid,searchedRow);
				
				if (slice.lons[0]>lng)
				{
					end = mid;
					
					if (mid == last)
					{
						return end;
					}
				}
				else
				{
					start = mid;
					
					if (mid == last)
					{
						return start;
					}
				}
				
				last = mid;
			}
		}
		catch(Throwable t)
		{
			return -1;
		}
	}
	
	public final ChartSlice fastFind(final double lat, 
	                                 final double lng)
	{
		try
		{
			// When row is -1, the column is still searched on the middle row, but getCell(col,-1)
			// returns null. The distance check then throws, and the catch falls back to
			// findNearest.
			final int row  = searchRow(lat,-1);
			final int col  = searchColumn(lng,row);
			final ChartSlice slice = getCell(col,row);
			
			// Make sure the found slice really contains the point
			if (slice.distanceTo(lat,lng)<0)
			{
				System.out.println("Warning: IsInside Check Failed, reverting to slow find");
				return findNearest(lat,lng);
			}
			
			System.out.println("FastFindSlice Found..");
			return slice;
		}
		catch(Throwable t)
		{
			System.out.println("Exception during FastSlice: " + t.getMessage() + " reverting to slow find");
			return findNearest(lat,lng);
		}
	}
	
	public final ChartSlice getCell(final int col, final int row)
	{
		try
		{
			// An index out of range, or a grid not yet built, gives null instead of an exception.
			return grid[col][row];
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	////////// IMPORT + PERSISTANCE //////////////////////////////////////////////////////
	
	public final void startImport(final String url,
	                              final String user,
	                              final String password)
	{
		// The import runs on its own thread, so this method returns at once.
		MapImporter importer = new MapImporter(this,url,user,password,this);
		
		Thread importThread = new Thread(importer);
		
		importThread.start();
	}
	
	private static void saveSlices(final Vector slices,
	                               final String resourceName) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream      dos  = new DataOutputStream(baos);
		ChartSlice            slice;
		byte[]                data;
		RecordStore           store = null;
		int                   n     = slices.size();
		
		try
		{
			// Remove the previous store before writing
			try
			{
				// Deleting first stops old records from piling up beside the new ones. A failure,
				// such as when no store exists yet, is only logged.
				RecordStore.deleteRecordStore(resourceName);
			}
			catch(Exception e)
			{
				System.out.println("Note: Unable to delete record store " + resourceName + ": " + e.getMessage());
			}
			
			store = RecordStore.openRecordStore(resourceName,true);
			
			for(int i=0;i<n;i++)
			{
				slice = (ChartSlice) slices.elementAt(i);
			
				// One stream pair is reused, and resetting it before each write makes every record
				// hold exactly one slice.
				baos.reset();
			
				slice.write(dos);
			
				dos.flush();
				data = baos.toByteArray();
                       
                       store.addRecord(data,0,data.length);
			}
		}
		finally
		{
			// Fail safes..
			dos.close();
                  baos.close();
                  if (store!=null) store.closeRecordStore();
		}
	}
	
	public static Vector loadSlices(final String resourceName)
	{
		try
		{
			Vector result = new Vector();
			RecordStore store = null;
			DataInputStream dis = null;
			
			try
			{
				// With create set to false, a missing store is an error, and it reaches the caller
				// unchecked through rethrow.
				store = RecordStore.openRecordStore(resourceName,false);
				
				RecordEnumeration i  = store.enumerateRecords(null,null,false);
			
				while(i.hasNextElement())
				{
					byte[] data = i.nextRecord();
				
					dis = new DataInputStream(new ByteArrayInputStream(data));
				
					result.addElement(ChartSlice.readIndexed(dis));
					
					// The stream is closed after each record, so the finally only has to close one
					// left open by a failure.
					dis.close();
					dis = null;
			    }
			}
			finally
			{
				// Fail safes..
				try { if (dis!=null) dis.close();  }catch(Throwable t) {};
				if (store!=null) store.closeRecordStore();
			}
			
			return result;
		}
		catch(Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	private Vector readSlices(final DataInputStream dis, int progress, final int max) throws Exception
	{
		float fProgress = progress;
		ChartSlice slice;
		byte[]     buffer;
		AppConfig  ac = AppConfig.getInstance();
		int                   n     = 0;
		RecordStore           store = null;
		Vector slices = new Vector();
		
		try
		{
			try
			{
				// The map store is disabled and closed before "mapimg" is deleted, and the finally
				// below enables it again once the new images are in.
				ac.setStoreDisabled(true);
				ac.closeMapStore();
				RecordStore.deleteRecordStore("mapimg");
			}
			catch(Exception e)
			{
				System.out.println("Note: Unable to delete record store mapimg: " + e.getMessage());
			}
			
			n = dis.readInt();
                  
                  // With zero slices no image is written: the store is enabled again and the empty
                  // metadata replaces the old, whose images are gone.
                  if (n==0)
                  {
                  	ac.setStoreDisabled(false);
                  	saveSlices(slices,"mapmeta");
                  	return slices;
                  }
                  
			// Progress is spread evenly from the starting value up to max: from 18 to 80 with 31
			// slices, each slice adds 2.
			final float avgInc = (float) (max-progress) / (float) n;
			
			try
			{
				store = RecordStore.openRecordStore("mapimg",true);
			
				for(int i=0;i<n;i++)
				{
					slice  = ChartSlice.read(dis);
					
					ac.setProgress("Slice: "+(i+1) + "/" + n, (int) fProgress);
					
					fProgress += avgInc;
					
					slices.addElement(slice);
			
					slice.recordIndex = -1;
					buffer = slice.getImageBytes();
					slice.recordIndex = store.addRecord(buffer,0,buffer.length);
					slice.release(true);
				}
			}
			finally
			{
				if (store!=null) store.closeRecordStore();
				ac.setStoreDisabled(false);
			}
		
			// Metadata is written only after every image record has been added and its recordIndex
			// set.
			saveSlices(slices,"mapmeta");
		}
		catch(Throwable t)
		{
			throw t;
		}
		
		return slices;
	}
	
	public final Vector downloadMap(final String url,
	                                final String user,
	                                final String password)
	{
		try
		{
			int                   version   = 0;
			int                   checkCode = 0;
			HttpConnection        hc     = null;
			Connection            conn   = null;
			DataInputStream       dis    = null;
			DataOutputStream      dos    = null;
			AppConfig             ac     = AppConfig.getInstance();
			int                   progress  = 10;
			Vector                slices = new Vector();
			
			try
			{
				System.out.println("Opening Stream2: " + url);
				
				ac.setProgress("Opening...",progress);
				progress+=2;
			
				conn = Connector.open(url);
			
				if (conn instanceof HttpConnection)
				{
					hc     = (HttpConnection) conn;
					hc.setRequestMethod(HttpConnection.POST);
					hc.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
					hc.setRequestProperty("Content-Language","en-US");
					hc.setRequestProperty("Accept","application/octet-stream");
					hc.setRequestProperty("Connection","close");
					
					dos = new DataOutputStream(hc.openOutputStream());
					// The request body is an int 2, the user, the password, then int 2 again; the
					// server reads these in this exact order.
					dos.writeInt(2);
					dos.writeUTF(user);
					dos.writeUTF(password);
					dos.writeInt(2);
					dos.flush();
					dos.close();
					dos = null;
					
					ac.setProgress("Connecting...",progress);
					progress+=2;
			
					// The response code is read only after the request body is written and closed;
					// any code other than 200 aborts the import.
					if (hc.getResponseCode()!=200)
					{
						throw new IOException("Unable to import, got Response Code: " + hc.getResponseCode());
					}
			
					dis  = new DataInputStream(hc.openInputStream());
				}
				else
					if (conn instanceof FileConnection)
					{
						FileConnection fc = (FileConnection) conn;
						dis = fc.openDataInputStream();
					}
			
				ac.setProgress("Connected..",progress);
				// readSlices starts at 18 for HTTP and at 16 for files, because only HTTP counts
				// the connecting step.
				progress+=2;
			
				version = dis.readInt();
			
				// The stream must start with the int 0x1002. readSlices then reads the count and
				// the slices, and the int 0x5678 must follow them.
				if (version != 0x1002)
				{
					throw new IOException("Version Missmatch in import: " + version);
				}
			
				ac.setProgress("Downloading Map...",progress);
				progress+=2;
			
				slices = readSlices(dis,progress,80);
				
				checkCode = dis.readInt();
	                  
	                  if (checkCode!=0x5678)
	                  {
	                  	throw new IOException("End Check failed on import");
	                  }
			}
			finally
			{
				if (dos!=null) dos.close();
				if (dis!=null) dis.close();
				if (conn!=null) conn.close();
			}
			
			return slices;
		}
		catch(Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	// Rethrows any throwable without having to declare checked exceptions
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
	{
		// At each call T is inferred as RuntimeException and the cast is erased, so any throwable,
		// checked or not, is thrown without a throws clause. The return type lets callers write
		// throw rethrow(t).
		throw (T) t;
	}
	
}
