/*
 * Static helpers turn raw location readings into display strings, each starting with a Chinese
 * label. Latitude, longitude and bearing print as degrees, minutes and seconds with two digits of
 * hundredths. Altitude and speed print as numbers cut to five characters, and a fix time prints as
 * a local date and time. The methods share no state; each builds its own StringBuffer, so any of
 * them can be called alone and in any order. Every fractional part is truncated with Math.floor,
 * never rounded.
 */
package com.talrotra.android.gpsrecorderyoumi;

import java.util.Calendar;
import java.util.TimeZone;

public class GpsInfoString {

	public static String getLongtitude(final double longtitude){
		
		StringBuffer longStr = new StringBuffer();
        
        // Only a strictly positive value takes the first label, so exactly 0 gets the second one.
        // After this the sign is dropped by Math.abs, and only the label carries it.
        if (longtitude > 0 ) longStr.append("东经：");
        else longStr.append("西经：");

        double temp1 = Math.abs(longtitude);
        double temp2 = Math.floor(temp1);
        longStr.append((int)temp2);
        longStr.append("°");
                               
        // The fraction of a degree times 60 gives minutes; for example 116.5125 gives
        // 116°30'45.00''.
        temp1 = (temp1 - temp2) * 60;
        temp2 = Math.floor(temp1);
        longStr.append((int)temp2);
        longStr.append("'");
                               
        // The leftover fraction of a minute times 60 gives seconds. The whole seconds print before
        // the point, and the remaining fraction becomes the two digits of hundredths.
        temp1 = (temp1 - temp2) * 60;
        temp2 = Math.floor(temp1);
        longStr.append((int)temp2);
        longStr.append('.');
        // Hundredths of a second are truncated and zero-padded, so 5 hundredths prints as ".05".
        longStr.append(String.format("%02d", (int)(Math.floor((temp1-temp2)*100))));
        longStr.append("''");        
                              
        return longStr.toString();
	}

	 /**
	  * Same steps as getLongtitude, with the north and south labels; 39.75 gives 45 minutes and
	  * prints 39°45'0.00''.
	  */
	 public static String getLatitude(final double latitude) {
	        
	        StringBuffer latStr = new StringBuffer();
	        
	        if (latitude > 0 ) latStr.append("北纬：");
	        else latStr.append("南纬：");

	        double temp1 = Math.abs(latitude);        
	        double temp2 = Math.floor(temp1);
	        latStr.append((int)temp2);
	        latStr.append("°");
	                               
	        temp1 = (temp1-temp2)*60;
	        temp2 = Math.floor(temp1);
	        latStr.append((int)temp2);
	        latStr.append("'");
	                               
	        temp1 = (temp1-temp2)*60;
	        temp2 = Math.floor(temp1);
	        latStr.append((int)temp2);
	        latStr.append('.');
	        latStr.append(String.format("%02d", (int)(Math.floor((temp1-temp2)*100))));
	        latStr.append("''");        
	                               
	        return latStr.toString();
	    }
	 
	 	public static String getAltitude(final double altitude){
	 		
	 		String temp = String.valueOf(altitude);
	 		StringBuffer altStr = new StringBuffer();
	 		
	        altStr.append("海拔："); 		
	        // String.valueOf may give more digits than fit the display, so the text is cut to its
	        // first five characters without rounding; 123.456 becomes 123.4.
	        if (temp.length() > 5){
	        	temp = temp.substring( 0, 5 );
	        }
		    altStr.append(temp);            
	        altStr.append(' ');
	        altStr.append('米');
	        
	        return altStr.toString();
	    }
		 
		 	public static String getSpeed(final float speed){
	 			
	 			StringBuffer spdStr = new StringBuffer();
	            spdStr.append("速度："); 
	            // Location.getSpeed() gives metres per second; multiplying by 3.6 gives km/h.
	            float tempFloat = speed * 3.6f;
	            String tempStr = String.valueOf(tempFloat);
	            // The same five-character cut applies to the converted speed, so a result such as
	            // 45.123 keeps only 45.12.
	            if (tempStr.length() > 5) {
	            	tempStr = tempStr.substring( 0, 5 );
	            }
	            spdStr.append(tempStr);
	            spdStr.append(' ');
	            spdStr.append("km/h");
	            return spdStr.toString();            
	    }
		 
			 public static String getBearing(final float bearing){
				 
				 	StringBuffer bearStr = new StringBuffer(); 
				 	bearStr.append("航向：");
				 	// Unlike the coordinate methods, there is no sign label or Math.abs here, and
				 	// the arithmetic runs in float; 90.5 gives 90°30'0.00''.
				 	float temp1 = bearing;
				 	double temp2 = Math.floor(temp1);
				 	bearStr.append((int)temp2);
				 	bearStr.append("°");
				 	temp1 = (float)(temp1 - temp2) * 60.0f;
				 	temp2 = Math.floor(temp1);
				 	bearStr.append((int)temp2);
				 	bearStr.append("'");
				 	temp1 = (float)(temp1 - temp2) * 60.0f;
		            temp2 = Math.floor(temp1);
		            bearStr.append((int)temp2);
		            bearStr.append('.');
		            bearStr.append(String.format("%02d", (int)(Math.floor((float)(temp1 - temp2) * 100))));
		            bearStr.append("''");            
		            return bearStr.toString();
		    }
			 
			 	public static String getTime(final long time){
			 		
			 			StringBuffer tStr = new StringBuffer(); 
			            // The calendar uses the device's default time zone, so this text shows
			            // local time, while NMEA0183 formats the fix time in UTC.
			            Calendar calendar
                        = Calendar.getInstance(TimeZone.getDefault());
					    calendar.setTimeInMillis(time);
					    tStr.append("卫星时间：\n");

					    int temp;
					    
					    temp = calendar.get(Calendar.YEAR);
					    tStr.append(String.valueOf(temp));
					    tStr.append('-');
					    
					    // Calendar.MONTH counts from 0, so 1 is added. Each part below 10 gets a
					    // leading zero, giving yyyy-MM-dd HH:mm:ss after the label and newline.
					    temp = calendar.get(Calendar.MONTH) + 1;
					    if (temp < 10) tStr.append('0');
					    tStr.append(String.valueOf(temp));
					    tStr.append('-');
					    
					    temp = calendar.get(Calendar.DAY_OF_MONTH);
					    if (temp < 10) tStr.append('0');
					    tStr.append(String.valueOf(temp));
					    tStr.append(' ');
					    
					    temp = calendar.get(Calendar.HOUR_OF_DAY);
					    if (temp < 10) tStr.append('0');
					    tStr.append(String.valueOf(temp));
					    tStr.append(':');
					    
					    temp = calendar.get(Calendar.MINUTE);
					    if (temp < 10) tStr.append('0');
					    tStr.append(String.valueOf(temp));
					    tStr.append(':');
					    
					    temp = calendar.get(Calendar.SECOND);
					    if (temp < 10) tStr.append('0');			    
					    tStr.append(String.valueOf(temp));
					    
					    return tStr.toString();
			    }
}
