/*
 * Static helpers for distance and bearing between longitude/latitude points, flight level from
 * altitude and pressure, text formatting of coordinates and times, and waiting on or waking an
 * object's monitor. Distance and bearing work on a flat plane in degrees, with the longitude
 * difference scaled by a cosine of latitude.
 */
package unnamed;

import org.calrovio.aero.ArcTangent;

public
final
class
GeoUtils
{
	
	public static float flightLevel(final float altitude,
	                                final float pressure)
	{
		// Meters become feet (1000 m gives 3280.84), the pressure term from Atmosphere is added,
		// and the sum is divided by 100; with a zero term the result is 32.8.
		float alt = altitude * 3.28084F;
		alt += Atmosphere.pressureToAltitude(pressure);
		return alt / 100;
	}
	
   public static double distanceDeg(final double startLng,
                                    final double startLat,
                                    final double endLng,
                                    final double endLat)
   {
   	double latMid;
		double m_lat;
		double m_lng;
		double dist;
		
      latMid = (startLat + endLat)  / 2.0;
      m_lat  = Math.abs(endLat - startLat);
      // Longitude degrees are scaled by the cosine of the mean latitude, so at 60 degrees one
      // degree of longitude counts as 0.5. The two parts are then combined by Pythagoras.
      m_lng  = Math.abs(endLng - startLng) * Math.cos(latMid / 180.0 * Math.PI);
      
      dist   = Math.sqrt(m_lat * m_lat + m_lng * m_lng);

      return dist;
   }
   
   public static double distanceMeters(final double startLng,
                                       final double startLat,
                                       final double endLng,
                                       final double endLat)
   {
   	double degrees = GeoUtils.distanceDeg(startLng,startLat,endLng,endLat);
   	// One degree is taken as 60 nautical miles of 1852 m each, so 1 degree gives 111120 m.
   	return (degrees * 60.0 * 1852.0);
   }

   public static double bearing(final double lng1,
                                final double lat1,
                                final double lng2,
                                double lat2)
   {
   	double dist;
   	double ang;
   	
   	// The east-west part, scaled by the cosine of the start latitude in radians; east is positive.
   	dist = (lng2 - lng1) * Math.cos(Math.toRadians(lat1));
      lat2 -= lat1;
      
      // Due east or west is handled separately to avoid dividing by zero; identical points give
      // 90.
      if (lat2 == 0.0)
      {
         if (dist >= 0.0)
           return 90.0;
         else
           return 270.0;
      }
      
      ang = ArcTangent.atan(dist/lat2);
      
      ang = Math.toDegrees(ang);
      
      // The quadrant is fixed from the signs. East 1, north 1 gives 45. East 1, north -1 gives
      // -45+180=135. East -1, north 1 gives -45+360=315.
      if (lat2 < 0.0)
         ang += 180.0;
      else if (dist < 0.0)
         ang += 360.0;
      
      return ang;
   }
   
   /**
    * simple formatting for latlon values to display as degrees
    */
   public static String formatCoord(final double val, 
                                    final int  decimal)
   {
        long l;
        StringBuffer buf = new StringBuffer(4);
        float p = 0.0F;
        boolean LZN = false;  // leading zero needed
        final String out;

        for (int d = 0; d < 1; d++)
            p = 1.0F * 10.0F;

        // get rid of the sign for now
        l = (long)(Math.abs(val) * p);

        // Below magnitude 1 a leading 1 is added so the digit string keeps two characters, and it
        // is stripped below: 0.5 gives l = 5+10 = 15, printed as "0.5".
        if (Math.abs(val) < 1)
        {
            LZN = true;
            l += p;  // add leading 1
        }

        // strip long value down to object then swap decimal point in string
        out = Long.toString(l);
        // p scales by 10, so the last digit becomes the single decimal: 12.34 gives 123, then "12"
        // + "." + "3".
        int dp = out.length() -1;

        if (val < 0.0)
            buf.append('-');

        if (LZN) //leading zero
            buf.append('0');

        if (LZN) // this is stripping the one
            buf.append(out.substring(1, dp));
        else
            buf.append(out.substring(0, dp));

        if (dp < out.length())
            buf.append('.');
        buf.append(out.substring(dp));

        return buf.toString();
    }

    public static void appendPadded(final StringBuffer sb, 
                                    final int ms, 
                                    final int minL)
    {
        final String out = Integer.toString(ms);
        // Shorter numbers are zero-padded on the left to minL and longer ones are appended whole,
        // so 5 with minL 2 gives "05".
        int pad = minL - out.length();

        while(pad > 0)
        {
            sb.append("0");
            pad--;
        }
        
        sb.append(out);
    }

    public static String formatTime(final int seconds)
    {
        int min;
        int hrs;
        int sec;

        hrs = seconds / 3600;

        // At 360000 seconds or more a fixed placeholder is returned; 3725 seconds gives
        // "01:02:05".
        if (hrs > 99)  // max two digit hours
            return("99:99:99");

        int r  = seconds % 3600;
        min = r / 60;
        sec = r % 60;

        StringBuffer sb = new StringBuffer(10);
        appendPadded(sb, hrs, 2);
        sb.append(':');
        appendPadded(sb, min, 2);
        sb.append(':');
        appendPadded(sb, sec, 2);

        return sb.toString();
    }
    
	 ////////// NON SPECIFIC METHODS ////////////////////////////////////////////// 

    public static void wakeAll(final Object source)
    {
    	 try
    	 {
    	 	 // wait and notifyAll need the caller to hold the monitor, hence the synchronized
    	 	 // blocks.
    	 	 synchronized(source)
    	 	 {
    	 	 	 source.notifyAll();
    	 	 }
    	 }
    	 catch(Exception e)
    	 {
    		 System.out.println("Error while waking up thread: " + e.getMessage());
    	 }
    }
    
    public static void waitOn(final Object source, final long millis)
    {
    	 try
    	 {
    	 	 synchronized(source)
    	 	 {
    	 	 	 // Returns after millis, a notify, an interrupt or a spurious wakeup; millis of 0
    	 	 	 // waits until notified.
    	 	 	 source.wait(millis);
    	 	 }
    	 }
    	 catch(Exception e)
    	 {
    	 	 // No matter what problem is, continue...
    	 }
    }
    
}
