/*
 * Builds NMEA0183 sentences from a last known location on the LocationManager shadow and an
 * optional GnssStatus, then checks fields of $GPGGA and $GPRMC by splitting on commas. It covers
 * coordinate padding and hemisphere letters, the two-digit satellite count, UTC time and date, and
 * the checksum. The @After hook restores the time zone saved when the test instance was built,
 * because one test changes it.
 */
package com.talrotra.android.gpsrecorderyoumi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import java.util.Arrays;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMEA0183Test {

	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * A negative count passes no status at all; every location shares time 1000, altitude −3.27
	 * and accuracy 12.37.
	 */
	static NMEA0183 nmeaAt(double latitude, double longitude, int satellites) {
		LocationManager lm = (LocationManager) AppHarness.context().getSystemService(Context.LOCATION_SERVICE);
		Location location = LocationDisplayTest.location(latitude, longitude, 1000);
		location.setAltitude(-3.27);
		location.setAccuracy(12.37f);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		return new NMEA0183(lm, satellites < 0 ? null : LocationDisplayTest.satellites(satellites));
	}

	@Test
	public void positionsArePaddedWithHemisphereLetters() {
		String[] gga = nmeaAt(5.5, 5.5, 7).getGPGGA().split(",");
		// 5.5° is 5° 30′, giving "0530.0000" and "00530.0000" with three degree digits; 7
		// satellites give "07"; 12.37 gives "12.3" and −3.27 gives "-3.2", so both are cut rather
		// than rounded.
		assertEquals("0530.0000,N,00530.0000,E,1,07,12.3,-3.2,M", String.join(",", Arrays.copyOfRange(gga, 2, 11)));
		String[] rmc = nmeaAt(-45.25, -120.125, 0).getGPRMC().split(",");
		// −45.25 is 45° 15′ S, and −120.125 is 120° 7.5′ W, giving "12007.5000".
		assertEquals("4515.0000,S,12007.5000,W", String.join(",", Arrays.copyOfRange(rmc, 3, 7)));
	}

	@Test
	public void satelliteCountHasTwoDigitsAndIsZeroWithoutStatus() {
		assertEquals("12", nmeaAt(1, 1, 12).getGPGGA().split(",")[7]);
		assertEquals("00", nmeaAt(1, 1, -1).getGPGGA().split(",")[7]);
	}

	@Test
	public void timeAndDateAreTheFixTimeInUtc() {
		// Fix time 1000 ms is 00:00:01 on 1 Jan 1970 in UTC but the previous evening in GMT−8, so
		// "000001.000" and "010170" prove UTC is used.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-08:00"));
		NMEA0183 nmea = nmeaAt(1, 1, 1);
		String[] rmc = nmea.getGPRMC().split(",");
		assertEquals("000001.000,010170", rmc[1] + "," + rmc[9]);
		assertEquals("000001.000", nmea.getGPGGA().split(",")[1]);
	}

	@Test
	public void checksumIsUpperCaseHexOfTheXorBetweenDollarAndStar() {
		for (String sentence : new String[] {nmeaAt(39.9, 116.4, 8).getGPGGA(), nmeaAt(39.9, 116.4, 8).getGPRMC()}) {
			RecordingTest.assertChecksum(sentence);
		}
		// With no manager and no status there is no position, and getGPGGA returns null.
		assertEquals(null, new NMEA0183(null, null).getGPGGA());
	}
}
