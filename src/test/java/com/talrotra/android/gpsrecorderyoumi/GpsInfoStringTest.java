/*
 * Checks the GpsInfoString formatters directly, with no Android runtime: degree, minute and second
 * angles, hemisphere prefixes, speed in km/h and numbers cut to five characters.
 */
package com.talrotra.android.gpsrecorderyoumi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GpsInfoStringTest {

	@Test
	public void anglesAreDegreesMinutesSecondsWithTwoDigitHundredths() {
		assertEquals("北纬：30°12'45.05''", GpsInfoString.getLatitude(30 + 12 / 60.0 + 45.055 / 3600));
		assertEquals("西经：116°30'7.03''", GpsInfoString.getLongtitude(-(116 + 30 / 60.0 + 7.035 / 3600)));
		assertEquals("航向：90°30'0.00''", GpsInfoString.getBearing(90.5f));
	}

	@Test
	public void hemisphereWords() {
		assertEquals("南纬：", GpsInfoString.getLatitude(-10.5).substring(0, 3));
		assertEquals("东经：", GpsInfoString.getLongtitude(10.5).substring(0, 3));
	}

	@Test
	public void speedIsConvertedFromMetresPerSecondToKilometresPerHour() {
		// 10 m/s × 3.6 = 36.0 km/h.
		assertEquals("速度：36.0 km/h", GpsInfoString.getSpeed(10f));
	}

	@Test
	public void numbersAreCutToFiveCharacters() {
		// Only the first five characters of the number's text are kept: 1234.567 gives "1234.",
		// 123456.0 gives "12345", and 5000 m/s × 3.6 = 18000.0 gives "18000".
		assertEquals("海拔：1234. 米", GpsInfoString.getAltitude(1234.567));
		assertEquals("海拔：12345 米", GpsInfoString.getAltitude(123456.0));
		assertEquals("速度：18000 km/h", GpsInfoString.getSpeed(5000f));
	}
}
