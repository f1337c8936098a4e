/*
 * Paints a diagnostic page for a GPS reader: the connection URL, status lines that depend on the
 * source, then fix time, speed, position, two storage statistics rows and the satellite count.
 * Each paint queries the reader again. The two statistics arrays are refreshed from LayerStore at
 * most once every ten seconds and are reused between refreshes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public
final
class
DebugScreen
extends
Screen
{
	private AppConfig   app;
	private GpsReader   gps;
	/**
	 * Overwritten with gps.getUrl() on every paint, so the constructor value matters only until
	 * the first paint.
	 */
	private String      source = "";
	/**
	 * Grows by one on each paint made without a fix, so a climbing number shows that repaints
	 * continue while no data arrives.
	 */
	private int         noDataCount;	
	private int[]       markData = new int[3];
	private int[]       markList = new int[3];
	/**
	 * Starting at zero makes the first paint with a fix load the statistics, because the elapsed
	 * time then exceeds ten seconds.
	 */
	private long        lastMarkTime = 0;
		         
	public DebugScreen(final GpsReader gps,
	                   final String    source)
	{
		app         = AppConfig.getInstance();
		this.gps    = gps;
		this.source = source;
	}


	public final void paintContent(final Graphics g)
	{
		GpsFix    fix   = gps.getPosition();
		ScreenPoint p   = gps.getLast();
		int       yStep = g.getFont().getHeight();
		source          = gps.getUrl();
					
		g.setColor(app.colors.background);
		g.setFont(app.colors.font);
		g.fillRect(0,0,width,height);
		
		g.setColor(app.colors.foreground);
		
		g.drawString("URL: "+source,0,yStep,0);


		if ("JSR179".equals(source))
		{
			final GpsReader2 gps2 = gps.getDevice();
			
			g.drawString("LS0: " + gps2.getStatusText(0),0,yStep*2,0);
			g.drawString("LS1: " + gps2.getStatusText(1),0,yStep*3,0);
			g.drawString("LS2: " + gps2.getStatusText(2),0,yStep*4,0);
		}
		else
			if ("dummy".equals(source))
			{
				g.drawString("Dummy...",0,yStep*2,0);
			}
			else
			{
				g.drawString("LI:"+gps.lastChar,0,yStep*2,0);
				g.drawString("LIC: "  + gps.charCount,100,yStep*2,0);
				g.drawString("EXC: "+ gps.status,0,yStep*3,0);
				
				// Status text longer than 22 characters also has its tail, from index 22 on, drawn
				// on its own row.
				if (gps.status.length()>22)
				{
					g.drawString("EXC2: " + gps.status.substring(22),0,yStep*4,0);
				}
			}
		
		if (fix == null)
		{
			// Returning here skips every row that needs a fix, while the URL and status rows above
			// are still drawn.
			g.drawString("NO DATA... "+(noDataCount++),0,0,0);
			return;
		}
		
		g.drawString("GPSTime: " + fix.hours + ":" + fix.minutes + ":" + fix.seconds,0,0,0);
		
		if (p!=null)
		{
			g.drawString("Knots: " + p.speed,0,yStep*5,0);
		}
		
		g.drawString("LAT: "      + fix.latitude,0,yStep*6,0);
		g.drawString("LON: "      + fix.longitude,0,yStep*7,0);
		
		if ( (System.currentTimeMillis()-lastMarkTime) >10000)
		{
			markData = LayerStore.getInstance().getStoreStats("MARKDATA");
			markList = LayerStore.getInstance().getStoreStats("MARKLIST");
			lastMarkTime = System.currentTimeMillis();
		}
		
		g.drawString("RSS1: "     + markData[0] + "," + markData[1] + "," + markData[2],0,yStep*8,0);
		g.drawString("RSS2: "     + markList[0] + "," + markList[1] + "," + markList[2],0,yStep*9,0);
		g.drawString("Sats : " + fix.satellites,width/2,height,Graphics.BOTTOM | Graphics.LEFT);
		
	}

}
