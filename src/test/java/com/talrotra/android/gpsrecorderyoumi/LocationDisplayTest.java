/*
 * Feeds positions and satellite status through Robolectric's LocationManager shadow and checks
 * what the main screen and notification 1 show. It covers a good fix, the progress spinner while
 * waiting, GPS turned off while running, and GPS off at launch with its settings dialog. The app's
 * location thread polls in real time, so tests wait with AppHarness.waitUntil instead of asserting
 * at once.
 */
package com.talrotra.android.gpsrecorderyoumi;

import static com.talrotra.android.gpsrecorderyoumi.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ProgressBar;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationDisplayTest {

	@After
	public void finishApp() throws Exception {
		AppHarness.finishAll();
	}

	static Location location(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}

	/**
	 * Adds count GPS satellites with ids 1 to count and identical signal values; the app's
	 * satellite line then shows count, as in "星数：7" below.
	 */
	static GnssStatus satellites(int count) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 1; i <= count; i++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
		}
		return builder.build();
	}

	/**
	 * Counts ProgressBar views anywhere under the main view, found by MenuTest.views.
	 */
	static int spinners(GpsRecorderYoumi activity) {
		return MenuTest.views(activity.mainView, ProgressBar.class, new ArrayList<>()).size();
	}

	@Test
	public void newFixShowsFormattedPositionSatellitesAndTime() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();
		LocationManager lm = activity.locationManager;
		// The first location has time 1000; the status is cleared and rewritten twice, so the
		// thread has polled at least twice with this fix set before the later fix replaces it.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.9, 116.4, 1000L));
		for (int polls = 0; polls < 2; polls++) {
			activity.statusView.setText("");
			AppHarness.waitUntil(() -> text(activity.statusView).equals("正在获取数据……"));
		}
		// A negative longitude exercises the western hemisphere, and time 61000 ms is checked
		// against GpsInfoString.getTime.
		Location fix = location(39.91, -116.41, 61000L);
		fix.setAltitude(52.3);
		fix.setSpeed(10f);
		fix.setBearing(45.5f);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(lm).simulateGnssStatus(satellites(7));

		AppHarness.waitUntil(() -> text(activity.statusView).equals("定位成功"));
		// The expected text uses the same formatters, so this checks the order of lines and the
		// satellite count, not the formatting itself.
		assertEquals(GpsInfoString.getLatitude(39.91) + "\n" + GpsInfoString.getLongtitude(-116.41) + "\n"
				+ GpsInfoString.getAltitude(52.3) + "\n" + GpsInfoString.getSpeed(10f) + "\n"
				+ GpsInfoString.getBearing(45.5f) + "\n星数：7", text(activity.infoView));
		assertEquals(GpsInfoString.getTime(61000L), text(activity.gpsTimeView));
		assertEquals(0, spinners(activity));
		assertEquals("定位成功", AppHarness.notificationText().toString());
	}

	@Test
	public void waitingShowsOneSpinnerThenGpsOffShowsUnknownValues() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();
		AppHarness.waitUntil(() -> text(activity.statusView).equals("正在获取数据……"));
		// After the waiting text appears, 1.2 s more of polling still leaves exactly one spinner.
		AppHarness.idleFor(1200);
		assertEquals(1, spinners(activity));

		shadowOf(activity.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppHarness.waitUntil(() -> text(activity.statusView).startsWith("GPS卫星未开启"));
		assertTrue(text(activity.infoView).endsWith("航向：未知\n星数：未知"));
		assertEquals("卫星时间：未知", text(activity.gpsTimeView));
		assertEquals(0, spinners(activity));
		assertEquals("GPS卫星未开启,暂时无法获取数据", AppHarness.notificationText().toString());
	}

	@Test
	public void gpsOffAtLaunchShowsDialogThatOpensSettings() throws Exception {
		// GPS is turned off before launch, because the dialog comes from the check made as the
		// activity starts.
		LocationManager lm = (LocationManager) AppHarness.context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		GpsRecorderYoumi activity = AppHarness.launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未开启使用GPS卫星", shadowOf(dialog).getMessage().toString());
		assertTrue(text(activity.statusView).startsWith("GPS卫星未开启"));
		AppHarness.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
