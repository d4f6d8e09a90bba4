/*
 * Turns one fix into two checksummed NMEA sentences. The constructor reads the GPS provider's last
 * known location once, keeps the supplied GNSS status and loads the fix time into a UTC calendar.
 * getGPGGA and getGPRMC then read only these fields, so a later fix needs a new instance. Each
 * public method joins comma-separated fields from the private formatters and wraps the body as
 * $body*XX, where XX is getCheckSum over the body alone. If the LocationManager is null or no
 * location is known, location stays null and both methods return null.
 */
package com.talrotra.android.gpsrecorderyoumi;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds NMEA $GPGGA and $GPRMC sentences from one snapshot taken in the constructor: the last
 * known GPS location, the latest GNSS status and that location's fix time.
 */
public class NMEA0183 {
	
	/**
	 * State is set once by the constructor and read by every formatter. Whenever location is
	 * non-null, calendar is non-null too and holds that location's fix time.
	 */
	LocationManager locationManager=null;
	Location location = null;
	GnssStatus gnssStatus = null;
	Calendar calendar = null;
	
	//constructor
	public NMEA0183( LocationManager lm, GnssStatus status ) {
		
		locationManager = lm;
		
		if( locationManager != null ) {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			gnssStatus = status;
			calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Without a location the calendar keeps the current time, but both public methods
			// return null before reading it.
			if( location != null ) calendar.setTimeInMillis(location.getTime());
		}
	} 
	
	public String getGPGGA(){
	
		 if( location == null ) return null; 
		 
		 StringBuffer tempStr = new StringBuffer();
		 tempStr.append("GPGGA");
		 tempStr.append(',');
		 tempStr.append(this.getHHMMSSsss());
		 tempStr.append(',');
		 tempStr.append(this.getLatitude());
		 tempStr.append(',');
		 tempStr.append(this.getLatitudeHemisphere());
		 tempStr.append(',');
		 tempStr.append(this.getLongitude());
		 tempStr.append(',');
		 tempStr.append(this.getLongitudeHemisphere());
		 tempStr.append(',');
		 tempStr.append('1'); //定位质量为1
		 tempStr.append(',');
		 tempStr.append(this.getSatelliteNum());
		 tempStr.append(',');
		 tempStr.append(this.getHorizontalAccuracy());
		 tempStr.append(',');
		 tempStr.append(this.getAltitude());
		 tempStr.append(',');
		 // After the altitude and its unit M, the three single-space fields leave geoid
		 // separation, its unit and the differential age empty. 0000 fills the station id field.
		 tempStr.append('M');
		 tempStr.append(',');
		 tempStr.append(' ');
		 tempStr.append(',');
		 tempStr.append(' ');
		 tempStr.append(',');
		 tempStr.append(' ');
		 tempStr.append(',');
		 tempStr.append("0000");
		  
		 // The body is finished before the $ is added, so the checksum covers exactly the
		 // characters between $ and *.
		 String outputStr = tempStr.toString();
		 tempStr = new StringBuffer();
		 tempStr.append('$');
		 tempStr.append(outputStr);
		 tempStr.append('*');
		 tempStr.append(this.getCheckSum(outputStr));
		 return tempStr.toString();
	}

	public String getGPRMC(){
		
		if( location == null ) return null; 
		
		 StringBuffer tempStr = new StringBuffer();
		 tempStr.append("GPRMC");
		 tempStr.append(',');
		 tempStr.append(this.getHHMMSSsss());
		 tempStr.append(',');
		 tempStr.append("A");//数据有效
		 tempStr.append(',');
		 tempStr.append(this.getLatitude());
		 tempStr.append(',');
		 tempStr.append(this.getLatitudeHemisphere());
		 tempStr.append(',');
		 tempStr.append(this.getLongitude());
		 tempStr.append(',');
		 tempStr.append(this.getLongitudeHemisphere());
		 tempStr.append(',');	 
		 // Speed over ground is always written as 000.0 and the course field is left blank; the
		 // location's own speed and bearing are not read.
		 tempStr.append("000.0");
		 tempStr.append(',');
		 tempStr.append(' ');
		 tempStr.append(',');
		 // The date field is followed by a blank magnetic-variation value and a blank direction.
		 tempStr.append(getDDMMYY());
		 tempStr.append(',');
		 tempStr.append(' ');
		 tempStr.append(',');
		 tempStr.append(' ');
		  
		 String outputStr = tempStr.toString();
		 tempStr = new StringBuffer();
		 tempStr.append('$');
		 tempStr.append(outputStr);
		 tempStr.append('*');
		 tempStr.append(this.getCheckSum(outputStr));
		 return tempStr.toString();
	}
	
	/**
	 * Uses the fix time, location.getTime(), in UTC as NMEA 0183 requires.
	 */
	private String getHHMMSSsss(){
		
		// This null check is not reached through the public methods, because calendar is set
		// whenever location is.
		if( calendar == null ) return null;
		
		int temp;
		StringBuffer tempStr = new StringBuffer();
		
		temp = calendar.get(Calendar.HOUR_OF_DAY);
		if (temp < 10) {
			tempStr.append('0');
			tempStr.append(String.valueOf(temp));
			}else{
			tempStr.append(String.valueOf(temp));
			}
			
		temp = calendar.get(Calendar.MINUTE);
		if (temp < 10) {
			tempStr.append('0');
			tempStr.append(String.valueOf(temp));
			}else{
			tempStr.append(String.valueOf(temp));
			}
					    
		temp = calendar.get(Calendar.SECOND);
		if (temp < 10) {
			tempStr.append('0');
			tempStr.append(String.valueOf(temp));
			}else{
			tempStr.append(String.valueOf(temp));
			}
		        
		tempStr.append(".000");//用.000代替毫秒
		
		return tempStr.toString();
	}
	
	/**
	 * Each part is zero-padded to two digits and the year keeps only its last two, so the field is
	 * always six characters; MONTH is 0-based, hence the + 1.
	 */
	private String getDDMMYY(){
		
		int temp;
		StringBuffer sDDMMYY = new StringBuffer();
                              
		temp = calendar.get(Calendar.DAY_OF_MONTH);
		if (temp < 10) sDDMMYY.append('0');
		sDDMMYY.append(String.valueOf(temp));
					    
		temp = calendar.get(Calendar.MONTH) + 1;
		if (temp < 10) sDDMMYY.append('0');
		sDDMMYY.append(String.valueOf(temp));
		                      
		temp = calendar.get(Calendar.YEAR) % 100;
		if (temp < 10) sDDMMYY.append('0');
		sDDMMYY.append(String.valueOf(temp));

		return sDDMMYY.toString();
	}
	
	//得到纬度字符串，格式为llll.llll
	private String  getLatitude(){
		
		// Builds ddmm.mmmm: two degree digits, two minute digits and four digits of truncated
		// minute fraction, so 5.25 becomes 0515.0000. The sign is carried by the hemisphere
		// letter.
		StringBuffer sLatitude = new StringBuffer();
		
	    double doubleTemp_1 = Math.abs(location.getLatitude());        
        double doubleTemp_2;
           
        if(doubleTemp_1<10){sLatitude.append('0');}//对纬度，格式为"00.0000";
        
        doubleTemp_2 = Math.floor(doubleTemp_1);
        sLatitude.append(String.valueOf((int)doubleTemp_2));                     
        doubleTemp_1 = (doubleTemp_1-doubleTemp_2)*60;
        doubleTemp_2 = Math.floor(doubleTemp_1);
        if(doubleTemp_2<10){sLatitude.append('0');}               
        sLatitude.append(String.valueOf((int)doubleTemp_2));
        sLatitude.append('.');
        doubleTemp_2 = Math.floor((doubleTemp_1-doubleTemp_2)*10000);
        if(doubleTemp_2<1000){sLatitude.append('0');}//格式统计
        if(doubleTemp_2<100){sLatitude.append('0');}
        if(doubleTemp_2<10){sLatitude.append('0');}
        sLatitude.append(String.valueOf((int)doubleTemp_2));
              
        return sLatitude.toString();	
	}
	
	//纬度半球，北纬为"N"
	private String getLatitudeHemisphere(){
		
		// Only a value above 0 is N, so exactly 0 gives S; getLongitudeHemisphere likewise gives W
		// at longitude 0.
		return (location.getLatitude()>0)?"N":"S";
	}
	
	//经度
	private String getLongitude(){
		
		StringBuffer sLongitude = new StringBuffer();
		
	    double doubleTemp_1 = Math.abs(location.getLongitude());        
        double doubleTemp_2;
           
        // Longitude gets three degree digits, so 8.5 becomes 00830.0000.
        if(doubleTemp_1<100){sLongitude.append('0');}//对经度，格式为"000.0000"
        if(doubleTemp_1<10){sLongitude.append('0');}
        doubleTemp_2 = Math.floor(doubleTemp_1);
        sLongitude.append(String.valueOf((int)doubleTemp_2));                     
        doubleTemp_1 = (doubleTemp_1-doubleTemp_2)*60;
        doubleTemp_2 = Math.floor(doubleTemp_1);
        if(doubleTemp_2<10){sLongitude.append('0');}               
        sLongitude.append(String.valueOf((int)doubleTemp_2));
        sLongitude.append('.');
        doubleTemp_2 = Math.floor((doubleTemp_1-doubleTemp_2)*10000);
        if(doubleTemp_2<1000){sLongitude.append('0');}//格式统计
        if(doubleTemp_2<100){sLongitude.append('0');}
        if(doubleTemp_2<10){sLongitude.append('0');}
        sLongitude.append(String.valueOf((int)doubleTemp_2));
             
        return sLongitude.toString();
	}
	
	//经度半球，东经为"E"
	private String  getLongitudeHemisphere(){
		                               
		return (location.getLongitude()>0)?"E":"W";
	}
	
	//水平定位精度
	private String getHorizontalAccuracy(){
		  
		// Writes the accuracy radius in metres truncated to one decimal, so 12.75 becomes 12.7;
		// exactly 0 gives 0.0.
		float fTemp = location.getAccuracy();
		
		String tempString;
		
		if( fTemp == 0 ) tempString = "0.0";
		else {
			double doubleTemp = Math.floor(fTemp);
			tempString = String.valueOf( (int)doubleTemp );
			tempString += ".";
			doubleTemp = Math.floor( ( fTemp - doubleTemp ) * 10 );
			tempString += String.valueOf((int)doubleTemp);
		}
		return tempString ;
		
	}
	
	//海拔，精度为小数点一位
	private String getAltitude(){
		
		StringBuffer sAltitude = new StringBuffer();
		
		double doubleTemp = location.getAltitude();
		// The sign is written first and the digits come from the absolute value, so truncation
		// moves toward zero: -12.25 becomes -12.2, not -12.3.
		if( doubleTemp < 0) sAltitude.append('-');
         
        doubleTemp = Math.abs(doubleTemp);
        double intPart = Math.floor(doubleTemp);
        sAltitude.append(String.valueOf((int)intPart));
        
        doubleTemp = Math.floor((doubleTemp-intPart)*10);  
        sAltitude.append('.');
        sAltitude.append(String.valueOf((int)doubleTemp));                       
             
        return sAltitude.toString();
	}
	
	//取得收到的卫星颗数,两位字符表示
	private String getSatelliteNum(){
		
		String nStr;
		
		if (gnssStatus == null) nStr = "00";
		else {
		// Counts the satellites the status lists; this is not the number used in the fix.
        int i = gnssStatus.getSatelliteCount();
      	 StringBuffer tempStr = new StringBuffer();
          // Counts below 10 are padded to two digits, while counts of 100 or more come out three
          // digits wide.
          if ( i < 10) tempStr.append('0');
          tempStr.append( String.valueOf(i) );
        
          nStr = tempStr.toString();
      	}
		
	    return nStr;
	}

	//得到NMEA的检验码，为字符串语句异或，然后转成16进制
	private String getCheckSum(final String singleStr){
		
		StringBuffer tempStr = new StringBuffer();
		int x,y=0;
	 	// XOR of every character code, starting from the first. The string must be non-empty, or
	 	// charAt(0) throws; callers pass the body without $ and *.
	 	char c= singleStr.charAt(0);
	 	x = c;
	    for( int i=1 ;i<singleStr.length() ;i++){
	 		c = singleStr.charAt(i);
	 		y = c;
	 		x = x^y;
	 	}
	    // Values below 0x10 get a leading 0, and the letters a-f from toHexString are shifted down
	    // by 0x20 to A-F, so 0x4a prints as 4A. For an ASCII body x stays below 0x80, so the
	    // result is two characters.
	    if( x< 0x10) tempStr.append('0');
	    String outputStr = Integer.toHexString( x );
	    for( int i=0 ;i<outputStr.length() ;i++){
	        c = outputStr.charAt(i);
	      	if( c> 0x60 ) c=(char)(c-0x20);
	 	    tempStr.append(c);
	 	} 
	    return  tempStr.toString(); 
	}	
}
